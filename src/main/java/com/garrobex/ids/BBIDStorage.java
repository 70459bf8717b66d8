/*
 * Persists identity-service state in one private SharedPreferences file: user properties with an
 * expiry, RP token records keyed by resource URI, challenge and nonce data, token block lists and
 * request backoff settings. Sensitive strings go through encrypt and decrypt, which build an
 * Encrypter from the in-memory session key and the stored app guid on every call. The session key
 * must therefore be set, and an app guid stored, before any encrypted value is read or written.
 * sanityCheck keeps an encrypted known phrase so a changed key can be detected, while block lists,
 * backoff entries, the challenge code and the boot time are stored in cleartext.
 */
package com.garrobex.ids;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.SystemClock;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class BBIDStorage {

    private final static String APPLICATION_GUID_KEY = "app_guid";

    private final static String MAGIC_WORD_KEY = "magic_word";
    /**
     * Embedded in the plaintext that sanityCheck encrypts and later expects to read back.
     */
    private final static String MAG1C_W0RD = "Mag1cW@rd";

    /**
     * Holds the user-property expiry as an absolute count of seconds on the
     * SystemClock.elapsedRealtime clock.
     */
    private final static String IDS_PROPERTY_EXPIRY = "ids_property_expiry";

    /**
     * IDS_REQ_BACKOFF_CONFIG holds the request backoff length in seconds as a long, and
     * IDS_REQUEST_BACKOFF holds the current request backoff entry string built by
     * BlockedTokenList.
     */
    private final static String IDS_REQ_BACKOFF_CONFIG = "ids_req_backoff_config";
    private final static String IDS_REQUEST_BACKOFF = "ids_request_backoff";

    private final static String LAST_BOOT_TIME = "LAST_BOOT_TIME";

    static final String IDS_TOKEN_BLACK_LIST = "ids_token__black_list";
    static final String IDS_TOKEN_BACKOFF_LIST = "ids_token_backoff_list";

    /**
     * Only read by the constructor, which deletes any value found under this key.
     */
    private final static String CLIENT_ID_2_BEREMOVED = "client_id";

    private final static String REQ_TOKEN_KEY = "req_token";
    /**
     * Appended to a resource URI to form the keys for its RP token's expiry and secret, while the
     * URI itself is the key for the token.
     */
    private final static String LOCAL_EXPIRY_SUFFIX = "_LOCAL_EXPIRY";
    private final static String SECRET_SUFFIX = "_SECRET";

    /**
     * Key for the challenge code, the only challenge value written without encryption.
     */
    private final static String CHALLANGE_CODE = "challenge_code";

    // Property names are stored Base64 encoded to make them compatible with Android keys
    private final static String[] PROPERTY_URNS = {
            "urn:bbid:username",
            "urn:bbid:email",
            "urn:bbid:screenname",
            "urn:bbid:firstname",
            "urn:bbid:lastname",
            "urn:bbid:uid",
            "urn:bbid:swguid",
            "urn:bbid:dob",
            "urn:bbid:cc"
    };

    private final static String REQUEST_NONCE = "nonce";
    private final static String SERVER_ENTROPY = "server_entropy";

    /** BBID shared preferences file name */
    private final static String BBID_PREFERENCES_FILE_NAME = "com.garrobex.ids.PREFERENCES";

    /**
     * Handles encryption and decryption in Storage
     * */
    private static class Encrypter {

        /**
         * One generator shared by all Encrypter instances, used only for IVs.
         */
        private static final SecureRandom secureRandom = new SecureRandom();

        private final String sessionKey;
        private final String appGuid;
        private final String androidIdName;

        Encrypter(String sessionKey, String appGuid) {
            this.sessionKey = sessionKey;
            this.appGuid = appGuid;
            this.androidIdName = "android_id";
        }

        /**
         * Re-derives the key on every call from the same three strings, so any Encrypter built
         * with an equal session key and app guid reproduces the same AES-128 key; 16 bytes are
         * requested from CryptoUtils.pSha256.
         */
        private Key deriveKey() throws CryptoException {

            // Derive a 16-byte AES key from the android id name, app guid and session key
            byte[] keyBytes = CryptoUtils.pSha256(
                    StringUtils.encodeUtf8(androidIdName + appGuid),
                    StringUtils.encodeUtf8(sessionKey),
                    16);

            return new SecretKeySpec(keyBytes, "AES");
        }

        /**
         * Returns Base64 of the IV followed by the ciphertext; PKCS7 pads to the next multiple of
         * 16 (a full extra block when already aligned), so a 5-byte UTF-8 value yields 16 + 16 =
         * 32 bytes before Base64.
         */
        String encrypt(String value) throws CryptoException {

            byte[] cleartext = StringUtils.encodeUtf8(value);
            Key key = deriveKey();

            // Generate random IV
            byte[] iv = new byte[16];
            // A fresh IV per call means the same value stored twice gives different strings, so
            // stored ciphertexts cannot be compared to find equal values.
            secureRandom.nextBytes(iv);

            // Encrypt data
            byte[] ciphertext;
            try {
                Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                aesCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                ciphertext = aesCipher.doFinal(cleartext);
            } catch (GeneralSecurityException e) {
                throw new CryptoException(e);
            }

            // Add IV to ciphertext
            byte[] result = new byte[iv.length + ciphertext.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(ciphertext, 0, result, iv.length, ciphertext.length);

            // Return base64 result
            return StringUtils.encodeBase64(result);
        }

        /**
         * Reverses encrypt: the first 16 decoded bytes are the IV and the rest is ciphertext, and
         * every failure is reported as CryptoException.
         */
        String decrypt(String value) throws CryptoException {

            // Decode base64
            byte[] data;
            try {
                data = StringUtils.decodeBase64(value);
            } catch (IllegalArgumentException e) {
                // Can be thrown for bad (corrupted) base64 string.
                // Means the stored string wasn't formatted for decryption.
                throw new CryptoException("base64 failed to decode.", e);
            }

            // First 16-bytes belong to the IV
            if (data.length < 16) {
                // Shorter input cannot even hold the IV, so it is rejected before any cipher work.
                throw new CryptoException("Value to decrypt is too short.");
            }

            Key key = deriveKey();

            // Decrypt message
            try {
                Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                aesCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
                // A key derived from a different session key or app guid than at encryption time
                // makes this step fail or return other text.
                byte[] cleartext = aesCipher.doFinal(data, 16, data.length - 16);
                return StringUtils.decodeUtf8(cleartext);
            } catch (GeneralSecurityException e) {
                throw new CryptoException(e);
            }
        }
    }

    /**
     * Held only in memory and null until setSessionKey, so each new instance must be given it
     * again before encrypted values can be read or written.
     */
    private String sessionKey;

    private final SharedPreferences sharedPreferences;

    /**
     * Constructor.
     * @param ctx The application context used to access the Shared Preferences.
     */
    BBIDStorage(Context ctx) {
        this.sessionKey = null;

        sharedPreferences = ctx.getSharedPreferences(BBID_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        // Remove a client id left over in storage
        if (sharedPreferences.getString(CLIENT_ID_2_BEREMOVED, null) != null ) {
            Ln.t("BBIDStorage() found client id in storage, removing it now!");

            sharedPreferences.edit()
                        .remove(CLIENT_ID_2_BEREMOVED)
                        .commit();
        }
    }

    /**
     * Maps null to null, which callers pass to putString so that the key is removed; a crypto
     * failure here is raised as a RuntimeException, unlike decrypt.
     */
    private String encrypt(final String value) {
        String result = null;
        if (value != null) {
            try {
                Encrypter encrypter = new Encrypter(getSessionKey(), getAppGuid());
                result = encrypter.encrypt(value);
            } catch (CryptoException e) {
                throw new RuntimeException("Unexpected CryptoException in encrypt", e);
            }
        }
        return result;
    }

    /**
     * Returns null both for an absent value and for one that cannot be decrypted, so callers
     * cannot tell the two apart.
     */
    private String decrypt(final String value) {
        String result = null;
        if (value != null) {
            try {
                Encrypter encrypter = new Encrypter(getSessionKey(), getAppGuid());
                result = encrypter.decrypt(value);
            } catch (CryptoException e) {
                Ln.e(e, "Unexpected CryptoException in decrypt, returning null");
            }
        }
        return result;
    }

    /**
     * Encrypt and decrypt read this on every call; values written under one session key only
     * decrypt under the same key.
     */
    void setSessionKey(final String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Persisted and fed into key derivation, so changing it leaves earlier encrypted values
     * unreadable.
     */
    void setAppGuid(final String appGuid) {
        sharedPreferences.edit().putString(APPLICATION_GUID_KEY, appGuid).commit();
    }

    void setLastBootTime(final long lastBootTime) {
        sharedPreferences.edit().putLong(LAST_BOOT_TIME, lastBootTime).commit();
    }

    /**
     * Removing and committing first means the following put is always seen as a new value, even
     * when list is the very Set instance the preferences already hold in memory.
     */
    void setBlackList(final Set list){
        sharedPreferences.edit().remove(IDS_TOKEN_BLACK_LIST).commit();
        sharedPreferences.edit().putStringSet(IDS_TOKEN_BLACK_LIST, list).commit();
    }

    /**
     * Same remove-then-put sequence as setBlackList, for the backoff list.
     */
    void setBackOffList(final Set list){
        sharedPreferences.edit().remove(IDS_TOKEN_BACKOFF_LIST).commit();
        sharedPreferences.edit().putStringSet(IDS_TOKEN_BACKOFF_LIST, list).commit();
    }

    /**
     * Written by BlockedTokenList.setRequestBackoffConfig with the parsed length in seconds.
     */
    public void setReqBackOffConfig(long requestBackOffConfig){
        sharedPreferences.edit().putLong(IDS_REQ_BACKOFF_CONFIG, requestBackOffConfig).commit();
    }

    /**
     * Replaces the single request backoff entry, whose format is set by
     * BlockedTokenList.addRequestBackoff.
     */
    public void setRequestBackOff(final String backOffEntry){
        sharedPreferences.edit().remove(IDS_REQUEST_BACKOFF).commit();
        sharedPreferences.edit().putString(IDS_REQUEST_BACKOFF, backOffEntry).commit();
    }

    public void clearRequestBackOff(){
        sharedPreferences.edit().remove(IDS_REQUEST_BACKOFF).commit();
    }

    /**
     * Removes the config, after which getReqBackOffConfig returns -1.
     */
    public void clearReqBackOffConfig(final long requestBackOffConfig){
        sharedPreferences.edit().remove(IDS_REQ_BACKOFF_CONFIG).commit();
    }

    /**
     * A value of another type under this key throws ClassCastException; the key is then deleted
     * and null returned, as for an absent entry.
     */
    public String getRequestBackOff(){

        String backoff = null;

        try {
            backoff = sharedPreferences.getString(IDS_REQUEST_BACKOFF, null);
        } catch (ClassCastException cce) {
            Ln.w(cce, "Class Cast Exception while retrieving request backoff, cleaning the backoff");
            sharedPreferences.edit().remove(IDS_REQUEST_BACKOFF).commit();
        }
        return backoff;
    }

    /**
     * -1 marks an unset config, which BlockedTokenList turns into its 300-second default.
     */
    public final long getReqBackOffConfig(){
        return sharedPreferences.getLong(IDS_REQ_BACKOFF_CONFIG, -1);
    }

    /**
     * Returns the stored set, or null when it is absent or of another type; a wrong-typed value is
     * removed.
     */
    Set getBlackList(){

        Set ret = null;

        try {
            ret = sharedPreferences.getStringSet(IDS_TOKEN_BLACK_LIST, null);
        } catch (ClassCastException cce) {
            Ln.w(cce, "Class Cast Exception while retrieving blacklist, hence cleaning list");
            sharedPreferences.edit().remove(IDS_TOKEN_BLACK_LIST).commit();
        }
        return ret;
    }

    void clearBlackList() {
        sharedPreferences.edit().remove(IDS_TOKEN_BLACK_LIST).commit();
    }

    Set getBackOffList(){

        Set ret = null;

        try {
            ret = sharedPreferences.getStringSet(IDS_TOKEN_BACKOFF_LIST, null);
        } catch (ClassCastException cce) {
            Ln.w(cce, "Class Cast Exception while retrieving backoff list, hence cleaning the list");
            sharedPreferences.edit().remove(IDS_TOKEN_BACKOFF_LIST).commit();
        }
        return ret;
    }

    void clearBackOffList() {
        sharedPreferences.edit().remove(IDS_TOKEN_BACKOFF_LIST).commit();
    }


    /*
     * RP Token related sub-routines
     */

    void clearRpTokenInfo(final String resourceUri) {
        // Passing null for the token fields takes the removal branch of setRpTokenInfo.
        setRpTokenInfo(resourceUri, null, null, null);
    }

    /**
     * All three values must be non-null to store; if any is null, all three keys for the URI are
     * removed together, so this method never writes a partial record.
     */
    void setRpTokenInfo(final String resourceUri, final String token, final String secret, final String localExpiry) {
        String secretKey = resourceUri.concat(SECRET_SUFFIX);
        String localExpiryKey = resourceUri.concat(LOCAL_EXPIRY_SUFFIX);

        if (token != null && secret != null && localExpiry != null) {
            Ln.t("BBIDStorage - setRpTokenInfo - Storing RPtoken info for %s", resourceUri);

            sharedPreferences.edit()
                    .putString(resourceUri, encrypt(token))
                    .putString(secretKey, encrypt(secret))
                    .putString(localExpiryKey, encrypt(localExpiry))
                    .commit();
        } else {
            Ln.t("BBIDStorage - setRpTokenInfo - Clearing all RPtoken info for %s", resourceUri);

            sharedPreferences.edit()
                    .remove(resourceUri)
                    .remove(secretKey)
                    .remove(localExpiryKey)
                    .commit();
        }
    }

    /**
     * Null when the secret is absent or cannot be decrypted.
     */
    String getRpTokenSecret(final String resourceUri) {
        return decrypt(sharedPreferences.getString(resourceUri.concat(SECRET_SUFFIX), null));
    }

    String getRpTokenLocalExpiry(final String resourceUri) {
        return decrypt(sharedPreferences.getString(resourceUri.concat(LOCAL_EXPIRY_SUFFIX), null));
    }

    /*
     * Challenge and nonce functions
     */

    void clearChallengeCode() {
        Ln.t("clearChallengeCode -- going to remove chalenge code from storage!");
        sharedPreferences.edit().remove(CHALLANGE_CODE).commit();
    }

    String getChallengeCode() {
        String ccode = null;
        Ln.t("getChallengeCode -- reading chalenge code from storage!");
        ccode = sharedPreferences.getString(CHALLANGE_CODE, null);
        return ccode;
    }

    // Store the idstore request info
    void saveChallengeInfo(final String nonce, final String serverEntropy, final String reqToken, String challengeCode) {
        // One commit writes all four values; a null nonce, entropy or request token removes that
        // key, because putString with null acts as remove, and the challenge code is stored
        // unencrypted.
        sharedPreferences.edit()
                  .putString(REQUEST_NONCE, encrypt(nonce))
                  .putString(SERVER_ENTROPY, encrypt(serverEntropy))
                  .putString(REQ_TOKEN_KEY, encrypt(reqToken))
                  .putString(CHALLANGE_CODE, challengeCode)
                  .commit();
    }

    // Store the nonce, server entropy and request token
    void saveNonceInfo(final String nonce, final String serverEntropy, final String reqToken) {
        sharedPreferences.edit()
                .putString(REQUEST_NONCE, encrypt(nonce))
                .putString(SERVER_ENTROPY, encrypt(serverEntropy))
                .putString(REQ_TOKEN_KEY, encrypt(reqToken))
                .commit();
    }

    // Clear nonce data
    void clearNonceInfo() {
        // Null arguments make encrypt return null, and putString with null removes each of the
        // three keys.
        saveNonceInfo(null, null, null);
    }

    String getNonce() {
        return decrypt(sharedPreferences.getString(REQUEST_NONCE, null));
    }

    String getServerEntropy() {
        return decrypt(sharedPreferences.getString(SERVER_ENTROPY, null));
    }

    String getReqToken() {
        return decrypt(sharedPreferences.getString(REQ_TOKEN_KEY, null));
    }

    /*
     * User Property functions
     */

    void clearUserProperties() {

        Ln.i("BBIDStorage - Clearing user properties !");

        // All removals go into one Editor and one commit.
        Editor ed = sharedPreferences.edit();

        ed.remove(IDS_PROPERTY_EXPIRY);

        for (int i = 0; i < PROPERTY_URNS.length; ++i) {
            // Keys must be encoded exactly as in setUserProperties; properties stored under names
            // outside PROPERTY_URNS are left in place.
            ed.remove(StringUtils.encodeBase64(PROPERTY_URNS[i].getBytes()));
        }

        ed.commit();

        Ln.i("BBIDStorage - user properties CLEARED!");
    }

    boolean isPropertyValid() {
        boolean ret = true;
        // Remaining lifetime in seconds: a stored expiry of 8600 at an uptime of 8000 s gives 600,
        // so valid; an unset expiry reads as 0 and is always invalid.
        long propValidFor = sharedPreferences.getLong(IDS_PROPERTY_EXPIRY, 0) - SystemClock.elapsedRealtime()/1000;
        if (propValidFor > 0) {
            Ln.d("BBIDStorage isPropertyValid - VALID for %d sec", propValidFor);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * All or nothing: the first URI without a decryptable value stops the loop and the whole
     * result becomes null, while an empty uris array yields an empty array.
     */
    Property[] getUserProperties(final String[] uris) {
        Property[] props = new Property[uris.length];
        String value;
        boolean valid = true;

        for (int i = 0; valid && i < uris.length; ++i) {
            String key = uris[i];

            // encode the URI as base64 to get Android acceptable characters
            String base64Key= StringUtils.encodeBase64(key.getBytes());
            value = decrypt(sharedPreferences.getString(base64Key, null));
            if (value == null) {
                Ln.i("BBIDStorage - One of the requested user properties not found in storage");
                Ln.d("BBIDStorage - Missing %s property in Storage", key);
                props = null;
                valid = false;
            } else {
                props[i] = new Property(key, value);
            }
        }
        return props;
    }


    void setUserProperties(final Property[] properties, long validity) {

        Editor ed = sharedPreferences.edit();

        // A negative validity falls back to 320600 seconds; zero is kept and makes the properties
        // expire at once.
        if (validity < 0) {

            Ln.w("BBIDStorage - setUserProperties - not a valid expiry (%d), using default value", validity);
            // use the default storage expiry in seconds
            validity = 320600;
        }
        // Converts the relative validity to an absolute uptime: 3600 s requested at an uptime of
        // 5000 s stores 8600, the value isPropertyValid compares against.
        validity = validity + SystemClock.elapsedRealtime()/1000;
        ed.putLong(IDS_PROPERTY_EXPIRY, validity);

        for (int i = 0; i < properties.length; i++) {
            String key = properties[i].name;
            // encode the URI as base64 to get Android acceptable characters
            String base64Key= StringUtils.encodeBase64(key.getBytes());
            ed.putString(base64Key, encrypt(properties[i].value));
        }

        // The expiry and every property go into the same atomic commit, so they are updated
        // together.
        ed.commit();

        Ln.i("BBIDStorage - Stored user properties [%d] !", properties.length);
    }

    /**
     * Returns false only when a stored check value exists but does not decrypt to the expected
     * phrase; an absent value counts as sane on first use. In both of those paths the phrase is
     * re-encrypted under the current key, so a following call passes while the key stays the same.
     */
    boolean sanityCheck() {
        boolean result = true;
        final String encMagicWord = "Integerity test - " + MAG1C_W0RD;
        final String magicWord = sharedPreferences.getString(MAGIC_WORD_KEY, null);

        if (magicWord != null) {

            final String decrypted = decrypt(magicWord);

            if (decrypted != null) {

                if (decrypted.equals(encMagicWord)) {
                    Ln.t("BBIDStorage.sanityCheck() -- seems to be Sane!");
                    return true;
                } else {
                    Ln.w("BBIDStorage.sanityCheck() -- Decrypted value didn't match the expected value!");
                }
            }

            Ln.w("BBIDStorage.sanityCheck() -- Decryption Failed hence Storage content may not be sane!");
            result = false;
            sharedPreferences.edit().putString(MAGIC_WORD_KEY, encrypt(encMagicWord)).commit();
        } else {
            sharedPreferences.edit().putString(MAGIC_WORD_KEY, encrypt(encMagicWord)).commit();
            Ln.t("BBIDStorage.sanityCheck() - first time -- writing the value into storage");
        }
        return result;
    }

    /**
     * Null until setAppGuid has been called on this preferences file.
     */
    String getAppGuid() {
        return sharedPreferences.getString(APPLICATION_GUID_KEY, null);
    }

    String getSessionKey() {
        return sessionKey;
    }

    long getLastBootTime() {
        return sharedPreferences.getLong(LAST_BOOT_TIME, 0);
    }

    /**
     * Decrypts whatever is stored under an arbitrary key, giving null when it is absent or
     * undecryptable; a non-String value there makes getString throw ClassCastException.
     */
    String getDecryptedValue(final String key) {
        return decrypt(sharedPreferences.getString(key, null));
    }
}
