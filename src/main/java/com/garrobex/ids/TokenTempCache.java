/*
 * Caches relying-party tokens in memory, each with its secret and an expiry, and mirrors them in
 * IDS storage. An appliesTo URN maps to one of seven fixed TokenInfo slots. Unknown URNs yield
 * null, so saveToken and clearToken do nothing, isTokenValid returns false, and the getters return
 * null. Expiries are absolute seconds on the SystemClock.elapsedRealtime clock, set by saveToken.
 * isTokenValid and getTokenParams compare against that clock.
 */
package com.garrobex.ids;

import android.os.SystemClock;

class TokenTempCache {

	public static final String SIP_TOKEN_NAME = "SIP_TOKEN";
	public static final String BBM_TOKEN_NAME = "BBM_TOKEN";
	public static final String CHANNEL_TOK_NAME = "CHANNELS_TOKEN";
	public static final String DREAMS_ADS_TOK_NAME = "DREAMS_ADS_TOKEN";
	public static final String DREAMS_TAG_TOK_NAME = "DREAMS_TAG_TOKEN";
	public static final String ICRS_XPLAT_TOK_NAME = "ICRS_XPLAT_TOKEN";
	public static final String GIST_XPLAT_TOK_NAME = "GIST_XPLAT_TOKEN";

	/**
	 * The empty state (token "", tokenSecret "", expiry 0) means no usable token; every clearing
	 * path restores exactly this state.
	 */
	static class TokenInfo {
		final String name;
		String token;
		String tokenSecret;
		long expiry; // In seconds
		
		/**
		 * The secret is read only when a decrypted token exists, and the expiry only when both
		 * exist. An unparsable expiry also deletes the stored entry. Any missing piece leaves the
		 * slot empty.
		 */
		public TokenInfo(String n) {	
			name = n;
			
			// Try to Load up the token Info
			final String tok  = IDS.getStorage().getDecryptedValue(n);
			final String secret = (tok != null) ? IDS.getStorage().getRpTokenSecret(n) : null;
			long expiryTS = 0;
			if ((tok != null) && (secret != null)) {
				String expStr = IDS.getStorage().getRpTokenLocalExpiry(n);
				try {
					expiryTS = Long.parseLong(expStr);
				} catch(NumberFormatException e) {
					Ln.t("TokenTempCache - TokenInfo [%s]- Invalid time stamp in Storage", n);
					IDS.getStorage().clearRpTokenInfo(n);
					expiryTS = 0;
				}
			}
			
			// If we could not access it or it does
			// not exists ... just initialize with empty strings
			if ((tok == null) || (secret == null) || (expiryTS == 0)) {
				Ln.t("TokenTempCache - TokenInfo [%s] NOT Found in Storage", n);
				token = "";
				tokenSecret = "";
				expiry = 0;
				return;
			}
			
			Ln.t("TokenTempCache - TokenInfo [%s] Found in Storage -- Loading up", n);
			token =  tok;
			tokenSecret = secret;
			expiry = expiryTS;
		}
	}

	/**
	 * These slots are created during class initialization, so the first use of TokenTempCache
	 * reads storage for all seven names.
	 */
	private static final TokenInfo sipToken = new TokenInfo(SIP_TOKEN_NAME);
	private static final TokenInfo bbmToken = new TokenInfo(BBM_TOKEN_NAME);
	private static final TokenInfo channelsToken = new TokenInfo(CHANNEL_TOK_NAME);
	private static final TokenInfo dreamsAdsToken = new TokenInfo(DREAMS_ADS_TOK_NAME);
	private static final TokenInfo dreamsTagToken = new TokenInfo(DREAMS_TAG_TOK_NAME);
	private static final TokenInfo icrsToken = new TokenInfo(ICRS_XPLAT_TOK_NAME);
	private static final TokenInfo gistToken = new TokenInfo(GIST_XPLAT_TOK_NAME);


	static final String getTokenName(String appliesTo) {
		final TokenInfo r = getTokenInfo(appliesTo);
		return (r != null) ? r.name : "Unknown_TOKEN";
	}

	/**
	 * Exact, case-sensitive string match; a null appliesTo throws NullPointerException at the
	 * first equals call.
	 */
	private static final TokenInfo getTokenInfo(String appliesTo) {
		TokenInfo r = null;
		
		if (appliesTo.equals("urn:bbid:v1:sipalaska")) //ALASKA
			r = sipToken;
		else if (appliesTo.equals("urn:bbid:v1:bbmalaska")) //ALASKA
			r = bbmToken;
		else if (appliesTo.equals("urn:bbid:v1:bbmchannels-alaska")) //ALASKA
			r = channelsToken;
		else if (appliesTo.equals("urn:bbid:v1:dreams-ad-alaska")) //ALASKA
			r = dreamsAdsToken;
		else if (appliesTo.equals("urn:bbid:v1:dreams-tag-alaska")) //ALASKA
			r = dreamsTagToken;
		else if (appliesTo.equals("urn:bbid:v1:icrs-xplatform"))
			r = icrsToken;
		else if (appliesTo.equals("urn:bbid:v1:gist-xplatform"))
			r = gistToken;
		else {
			Ln.w("TokenTempCache - getTokenInfo - Could not get reference! - Unknown AppliesTo");
			r = null;
		}
		return r;
	}
	

	void saveToken(String appliesTo, String token, String secretToken, String expiryIn) {
		//Check and get reference appropriate persistent storage
		final TokenInfo tokenInfo = getTokenInfo(appliesTo); 
		if (tokenInfo == null) {
			Ln.w("TokenTempCache - saveToken - %s : No reference found !", getTokenName(appliesTo));
			return;
		}

		long expiryLong = 0;
		try {
			expiryLong = Long.parseLong(expiryIn);
		} catch (NumberFormatException e) {
			Ln.w(
							"TokenTempCache - saveToken - %s : exception during int conversion for expiry - %s",tokenInfo.name , expiryIn);
			expiryLong = 0;
		}

		// A zero or unparsable expiry empties the in-memory slot but leaves whatever is in storage
		// untouched.
		if (expiryLong == 0) {
			Ln.w("TokenTempCache - saveToken - %s : Expiry time is still 0, weird",tokenInfo.name);
			tokenInfo.token = "";
			tokenInfo.tokenSecret = "";
			tokenInfo.expiry = 0;
			return ;
		}

		//Setup the time in seconds for when the token expires, with a safety margin
		long expirySecBefore = (expiryLong > 100000) ?
			expiryLong - 25000 :
		    expiryLong - (expiryLong / 4);
		// Milliseconds since boot divided by 1000, so expiry is an absolute second on the same
		// clock the validity checks read.
		final long creationTime = SystemClock.elapsedRealtime() / 1000;
		final long expSec = expirySecBefore + creationTime ;

		tokenInfo.expiry = expSec;
		tokenInfo.token = token;
		tokenInfo.tokenSecret = secretToken;

		//We also update the persistent storage
		IDS.getStorage().setRpTokenInfo(tokenInfo.name, token, secretToken, Long.toString(expSec));
		return ;
	}

	boolean isTokenValid(String appliesTo) {
		
		//Check and get reference appropriate persistent storage
		final TokenInfo tokenInfo = getTokenInfo(appliesTo); 
		if (tokenInfo == null) {
			Ln.w("TokenTempCache - isTokenValid - No token reference found for - %s", appliesTo);
			return false;
		}

		// Checked before the clock, so an empty slot returns false without touching its fields.
		if ((tokenInfo.token.isEmpty()) || (tokenInfo.tokenSecret.isEmpty())) {
			Ln.d("TokenTempCache - isTokenValid - %s not found",tokenInfo.name);
			return false;
		}

		final long current = SystemClock.elapsedRealtime() / 1000;
		long expInSec = (tokenInfo.expiry) - current;
		// An expired slot is emptied in memory only; its stored copy stays until clearToken or a
		// later saveToken overwrites it.
		if (expInSec <= 0) {
			Ln.t("TokenTempCache - isTokenValid - %s expired!", tokenInfo.name);
			tokenInfo.token = "";
			tokenInfo.tokenSecret =  "";
			tokenInfo.expiry = 0;
			return false;
		}

		Ln.d("TokenTempCache - isTokenValid - TOK : %s is Valid for %d", appliesTo,expInSec);
		return true; // token is valid
	}
	
	String getToken(String appliesTo) {
		final TokenInfo r = getTokenInfo(appliesTo);
		return (r!= null) ? r.token : null;
	}
	
	/**
	 * Returns null for an unknown URN or a lapsed expiry. An empty slot has expiry 0, so it also
	 * yields null. With expiry 5000 and current 4000, EXPIRES_IN is "1000".
	 */
	TokenParam[] getTokenParams(String appliesTo) {
		final TokenInfo tokenInfo = getTokenInfo(appliesTo);
		if (tokenInfo == null)
			return null;

		final long current = SystemClock.elapsedRealtime() / 1000;
		long expInSec = (tokenInfo.expiry) - current;
		if (expInSec <= 0)
			return null;

		TokenParam[] params = {
				new TokenParam("TOKEN_SECRET",	tokenInfo.tokenSecret),
				new TokenParam("EXPIRES_IN", Long.toString(expInSec)) };

		return params;
	}

	/**
	 * Empties both the in-memory slot and its stored copy, unlike the expiry path in isTokenValid.
	 */
	void clearToken(String appliesTo) {
		//Check and get reference appropriate persistent storage
		final TokenInfo tokenInfo = getTokenInfo(appliesTo); 
		if (tokenInfo == null) 
			return;

		tokenInfo.expiry = 0;
		tokenInfo.token = "";
		tokenInfo.tokenSecret =  "";
		IDS.getStorage().clearRpTokenInfo(tokenInfo.name);	
		Ln.t("TokenTempCache - clearRPToken - %s CLEARED!",tokenInfo.name);
	}
}
