/*
 * Serves a sign-in and token service through static methods: it sets up local state, picks an
 * authorization server and client id, and handles challenge, account-management, token, property,
 * e-mail confirmation and ping requests. Most public ids_* methods only trace and queue a task on
 * one worker thread. The do* methods then check local caches, the blacklist and the back-off
 * lists, and otherwise send a signed POST over a TLS connection that trusts only a bundled CA
 * file. The shared static state (storage, token cache, block lists, server URI, redirect URI, user
 * agent and trust manager factory) is built by init or init_with_ecosystem, so the calls that use
 * it need one of those first. Results reach callers through callback objects or holder objects;
 * most return values only say whether a request was accepted.
 */
package com.garrobex.ids;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

/**
 * Has only static members, and the private constructor keeps it from being instantiated, so all
 * state is shared by every caller in the process.
 */
public class IDS {

    /**
     * Ecosystem names handled by IDS_OPT_ECOSYSTEM. setOption picks a client id and server for
     * each one and rejects any other string, which initEcosystem then replaces with production.
     */
    public static final String IDS_ECOSYSTEM_STR = "str";
    public static final String IDS_ECOSYSTEM_DEV = "dev";
    public static final String IDS_ECOSYSTEM_PRODUCTION = "production";
    public static final String IDS_ECOSYSTEM_STAGING = "staging";
    public static final String IDS_CLIENT_TEST = "ids_client_test";
    public static final String IDS_CLIENT_TEST2 = "ids_client_test2";
    public static final String IDS_CLIENT_PLATFORM = "ids_client_platform";
    public static final String IDS_CLIENT_BBM_UI = "ids_client_bbmui";
    public static final String IDS_CLIENT_BBM_CORE = "ids_client_bbmcore";
    public static final String IDS_CLIENT_ICEBERG = "ids_client_iceberg";
    
    public static final String IDS_INTENT_EXTRA_INFO_S = "IDS_ACTIVTY_INFO";
    public static final String IDS_INTENT_EXTRA_RESULT_I = "IDS_ACTIVTY_RESULT";
    public static final String IDS_INTENT_EXTRA_NEXT_INTENT = "IDS_NEXT_INTENT";
    
    /**
     * Notification type that clearIdentity passes to NotificationManager.notify after it wipes the
     * stored identity.
     */
    public static final int IDS_IDENTITY_CHANGE_NOTIFY = 0;
    	
    /**
     * Values of notification_id in ids_register_notifier: 0 adds a notifier and 1 removes it. That
     * method compares the literals rather than these constants, so the two must stay in step.
     */
    public static final int IDS_NOTIFY_START = 0;
    public static final int IDS_NOTIFY_STOP = 1;
    
    public static final int IDS_BBID_LEVEL_AUTH_OFFLINE = 0;

    public static final int IDS_BBID_LEVEL_AUTH_ONLINE = 1;

    /**
     * Option codes for ids_set_option. Each code needs its own case in setOption, or the call
     * returns -1.
     */
    public static final int IDS_OPT_GUI_ALLOWED = 0;

    public static final int IDS_OPT_GROUP_ID = 1;

    /**
     * Accepted by ids_set_option, but has no effect.
     */
    public static final int IDS_OPT_VERBOSITY = 2;

    /** 
     * The client id submitted to the server on behalf of the encompassing application.
     */
    public static final int IDS_OPT_CLIENT_ID = 3;

    /**
     * Overrides the URL of the authorization server.
     */
    public static final int IDS_OPT_SERVER_URL = 4;

    /**
     * Selects the ecosystem: "production", "staging", "dev" or "str".
     */
    public static final int IDS_OPT_ECOSYSTEM = 5;
        
    /**
     * Manage identity type: launch the account editing flow
     */
    public static final int IDS_BBID_LAUNCH_EDIT = 0;
    
    /**
     * Challenge type: request the e-mail confirmation, without UI
     */
    public static final int IDS_BBID_TRIGGER_EMAIL_CONF = 1;    
    
    /**
     * Challenge type: authenticate the user
     */
    public static final int IDS_BBID_AUTH_USER = 0;

    /** User-Agent header sent with every request */
    static String userAgent;

    /** Set this to Android's application context, so that we have access to the local file system */
    static Context appContext;
    
    /** Context handed over by setActivityContext */
    static Context activityContext;

    /** Start flags handed over by setActivityContext */
    static int activityFlags;
     
    /** Base URI of the authorization server */
    static Uri serverUri;

    /**
     * Redirect URI sent with every request; it is derived from the client id.
     */
    static String redirectUri;

    /**
     * Persistent store for the session key, app GUID, nonce, server entropy, request token, user
     * properties and the block lists. It is created once in initEcosystem and also serves as the
     * lock object for reads that must see several of these values together.
     */
    private static BBIDStorage storage;
    
    /**
     * One thread runs every queued task in the order it was submitted, so worker-side requests
     * never overlap. A task that blocks, for example while waiting on UI, delays every task queued
     * behind it.
     */
    private static final ExecutorService workerExecutor = Executors
            .newSingleThreadExecutor(new NamedThreadFactory("IDS-worker"));
    
    /** Allow one thread into the challenge method */
    static final Semaphore challengeLock = new Semaphore(1);
    /**
     * Set only as the last step of initEcosystem, so a repeated init returns early. If setup
     * throws before that step, a later call runs the whole setup again.
     */
    private static boolean initialized = false;
    
    /**
     * Null until initEcosystem creates it. flushCachedUserData therefore checks it and falls back
     * to clearing storage, and doGetToken and clearIdentity also use it as a lock.
     */
    static TokenTempCache tokenCache = null;
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds (60000). pingServer
     * waits this long plus 2000 ms for its thread, 62000 ms in all.
     */
    private static int requestTimeoutMillis = 60 * 1000;
    /**
     * Built in initEcosystem from the blacklist, back-off and request back-off data held in
     * storage. Server replies with a 5xx or 408 status add to it, and the token, property and
     * e-mail paths consult it before they contact the server.
     */
    private static BlockedTokenList blockedTokens = null;
    
    /**
     * Stays null unless setupCaPinning verified and loaded the CA file. Every network method then
     * ends up with no TLS context and fails its request; the ping returns -2.
     */
    private static TrustManagerFactory trustManagerFactory = null;
    
    /**
     * Matches a whole Content-Type value and captures its charset. For example "text/plain;
     * charset=UTF-8" gives group 1 "UTF-8", but the pattern does not match when another parameter
     * follows the charset, because matches() needs the whole string.
     */
    private static final Pattern charsetPattern = Pattern
    		.compile(".*;\\s*charset\\s*=\\s*([^\\s;]*)");
    
    /** MD5 digest of the bundled CA file */
    private static final byte[] expectedCaHashBytes = { -81, 28, -49, -76, 62,
    	-35, 94, -66, 127, 46, -101, 74, -24, 93, 48, 67 };

    /**
     * Reference value for setupCaPinning, built from the signed byte array. The computed digest is
     * turned into a BigInteger the same way, and since both inputs have the same fixed length the
     * values are equal only when every byte matches.
     */
    private static final BigInteger expectedCaHash = new BigInteger(
    		expectedCaHashBytes);
    
    private IDS() {
    }

    /**
     * Returns 0 for an option it handles and -1 for an unknown option or ecosystem. The ecosystem
     * case goes back in through configureClient to the client-id and server-URL cases, so one call
     * can replace the session key, redirect URI and server URI together.
     */
    private static int setOption(int option, String valueSet) {

        try {
            // The client id is not logged
            if (option != IDS_OPT_CLIENT_ID) {
                Ln.d("enter IDS.ids_set_option option=%d value=%s", option, valueSet);
            }
       
            switch (option) {
	            case IDS_OPT_VERBOSITY:
	                return 0;
	
	            case IDS_OPT_SERVER_URL:
	            	
	            	// Every later request URL is built on this base by appending a path, such as
	            	// "version" for the ping or "confirmEmail" for e-mail confirmation. A request
	            	// made before any base is set therefore fails when it builds its URL.
	            	serverUri = Uri.parse(valueSet);
	
	            	return 0;
	
	            case IDS_OPT_CLIENT_ID:
	                
	            	// valueSet must not be null. Unless it is exactly 44 characters long it must
	            	// also have at least 10 characters, or substring below throws
	            	// StringIndexOutOfBoundsException after the session key has already been
	            	// stored.
	            	storage.setSessionKey(valueSet);                  	                
	            	// Whenever the client id is updated, the validity of the stored encrypted 
	            	// Refresh and Access tokens must be checked.
	            		
	            	// redirectUri depends on the client id 
	            	if( valueSet.length() == 44 )
	            		redirectUri = "https://authorize/";
	            	else
	            		redirectUri = "ids" + valueSet.substring(0, 10) + "://localhost/authorize/";
	            		
	            	// Runs after the session key and redirect URI are updated, so a failed check
	            	// still leaves the new client id in place. Only the nonce data and cached user
	            	// data are flushed.
	            	if(false == storage.sanityCheck()) {
	            			
	            		// Refresh token cannot be verified/decrypted, clear them
	            		storage.clearNonceInfo();
	            		// Clear all user related stored properties
	            		flushCachedUserData();
	            			
	            		Ln.w("ids_set_option:clientid - Encryption looked insane - flushed Refresh token, all RP Tokens and user prop");
	            	}
	            		
	            	return 0;

	            // dev and str share the dev client string, and staging and production share the
	            // production one; only the server host differs. An unrecognized name returns -1
	            // and leaves the current client id and server untouched.
	            case IDS_OPT_ECOSYSTEM:
	            	
	            	if (IDS_ECOSYSTEM_DEV.equals(valueSet)) {
	            		
	            		return configureClient(getDevClientString(),
	            				"https://auth-dev.example/authzservice/B");
	            	}
	                else if (IDS_ECOSYSTEM_STR.equals(valueSet)) {
	                	
	                	return configureClient(getDevClientString(),
	                			"https://auth-str.example/authzservice/B");
	                }
	                else if (IDS_ECOSYSTEM_STAGING.equals(valueSet)) {
	                	
	                	return configureClient(getProdClientString(),
	                			"https://auth-staging.example/authzservice/B");
	                }
	                else if (IDS_ECOSYSTEM_PRODUCTION.equals(valueSet)){
	                	
	                	return configureClient(getProdClientString(),
	                			"https://auth.example/authzservice/B");
	                }
	                else 
	                	return -1;
	               
	            // Unknown option codes end here, including IDS_OPT_GUI_ALLOWED and
	            // IDS_OPT_GROUP_ID, which have no case of their own.
	            default:
	                return -1;
            }
        } finally {
            Ln.t("exit IDS.ids_set_option");
        }
    }

    /**
     * Returns IDS_BUSY when another challenge holds challengeLock and 0 otherwise, even for an
     * unknown type; the real outcome arrives later through the callbacks. The permit taken for
     * IDS_BBID_AUTH_USER is not released in this method, so the submitted task must release it. If
     * it does not, every later challenge and manage-identity call returns IDS_BUSY.
     */
    private static int doChallenge(Object owner, int challengeType, IChallengeCallback callback, final IFailureCallback failureCallback,
            RequestId requestId) {
        // Re-posts to the caller's failure callback on the main thread, so the early failures
        // below reach the same callback, on the same thread, as the asynchronous ones.
        IFailureCallback challengeFailureCallback = new UiThreadFailureCallback(failureCallback);

        try {

            switch (challengeType) {
            // The login challenge and doManageIdentity draw on the same single permit, so a login
            // and an account-edit flow cannot run at once while the permit is held.
            case IDS.IDS_BBID_AUTH_USER:
                //One challenge can be active at one time
                if (!challengeLock.tryAcquire()) {
                    Ln.i("Already a challenge pending request_id=%s", requestId);
                    // The caller gets IDS_BUSY as the return value and also, through the UI-thread
                    // wrapper, a failure callback with the same code.
                    challengeFailureCallback.call(requestId.getRequestId(), IdsResult.IDS_BUSY, "There is already a challenge pending.");
                    return IdsResult.IDS_BUSY;
                }
                // Both the wrapped failure callback and the caller's raw one go to the task, which
                // runs after any tasks already queued on the worker thread.
                workerExecutor.submit(new AuthenticateUser(requestId, challengeFailureCallback,
                        owner, callback, failureCallback));

                return 0;

            // E-mail confirmation takes no permit, so it can run while a challenge is pending. It
            // returns 0 even when the request later fails.
            case IDS.IDS_BBID_TRIGGER_EMAIL_CONF:
                // no UI
                verifyEmail(owner, callback, failureCallback, requestId);
                return 0;

            default:
                Ln.e("IDS.do_challenge challenge_type is set to unsupported value");
                // An unknown type is reported through the failure callback, yet the method still
                // returns 0, unlike the busy case.
                challengeFailureCallback.call(requestId.getRequestId(), IdsResult.IDS_INVALID_REQUEST, "Invalid challenge_type value");
                return 0;
            }
        } finally {
            Ln.t("exit IDS.ids_challenge request_id=%s", requestId);
        }
    }

    /**
     * Needs both a stored request token and the challengeLock permit; with both in hand,
     * TriggerManageIdentityFlow is queued on the worker thread and the permit is not released
     * here. Unlike doChallenge, failures here call failureCallback directly on the caller's thread
     * instead of going through the UI-thread wrapper.
     */
    private static int doManageIdentity( Object owner,
            int manageIdentityType,
            IManageIdentityCallback callback, 
            IFailureCallback failureCallback,
            RequestId requestId) {
      
        int ret = -1;
        Ln.t("enter IDS.ids_manage_identity request_id=%s manage_identity_type=%s",
                requestId, manageIdentityType);
        try {

            switch (manageIdentityType) {
            case IDS.IDS_BBID_LAUNCH_EDIT:
                  
            	// First check if we can find the request token in storage
            	// If no request token is found then failure is sent back to 
            	// the sponsor
            	if(false == (storage.getReqToken()!=null)) {
            		
            		Ln.e("IDS.ids_manage_identity request_id=%s,  No request token to initiate manage account flow",requestId );
            		failureCallback.call(requestId.getRequestId(), IdsResult.IDS_USER_IS_NOT_AUTHENTICATED, "Request token not found, cannot proceed with manage account.");
            		ret =  IdsResult.IDS_USER_IS_NOT_AUTHENTICATED;
            	} else {
            		
            		//One challenge can be active at one time
            		if(false == challengeLock.tryAcquire() ) {

                        Ln.i("Already a challenge pending, request_id=%s", requestId);
                        // A busy refusal returns IDS_BUSY and also reports it through the
                        // callback, as in doChallenge.
                        failureCallback.call(requestId.getRequestId(), IdsResult.IDS_BUSY, "There is already a challenge pending.");
                        ret =  IdsResult.IDS_BUSY;
            		}
            		else {
            			workerExecutor.submit(new TriggerManageIdentityFlow(requestId, failureCallback, owner,callback));
            			ret = 0;
            		}
            	}  
                break;
                
            // Unknown types return 0 after the failure callback, the same as in doChallenge.
            default:
                   Ln.e("IDS.ids_manage_identity manage_identity_type is set to unsupported value");
                   failureCallback.call(requestId.getRequestId(), IdsResult.IDS_INVALID_REQUEST, "Invalid manage_identity_type value");
                   ret =  0;
             }
            

            return ret;
        } finally {
            Ln.t("exit IDS.ids_manage_identity request_id=%s manage_identity_type=%s", requestId, manageIdentityType);
        }
    }

    /**
     * Goes back through the public ids_set_option, so the client-id step runs its sanity check and
     * cache flush. The server URL is set only if that step returns 0, and the client-id case
     * returns 0 unless it throws.
     */
    private static int configureClient(String clientId, String serverUrl){
    	
    	if( IDS.ids_set_option(IDS.IDS_OPT_CLIENT_ID, clientId) == -1 )
    		return -1;
    	
    	if( IDS.ids_set_option(IDS.IDS_OPT_SERVER_URL, serverUrl) == -1 )
    		return -1;
    	 
    	return 0;
    }
    
    /** Get Android's application storage class */
    static BBIDStorage getStorage() {
        return storage;
    }

    /**
     * Reads the whole body one character at a time. The decoding uses the platform default
     * charset, because the charset that is logged is never applied. An error response with no body
     * gives an empty string.
     */
    private static String readResponse(HttpsURLConnection connection)
            throws IOException {
        StringBuilder stringBuilder = new StringBuilder();

        String contentType = connection.getContentType();
        
        // If the server sends a content-type, log its charset parameter.
        // The charset is not used for decoding.
        if (contentType != null) {
			Ln.d("contentType: %s", contentType);
		
			Matcher matcher = charsetPattern.matcher(contentType);
			if (matcher.matches()) {
				Ln.d("charset: %s", matcher.group(1));
			}
        }
        
        // On an HTTP error response the connection throws FileNotFoundException;
        // the body is then read from the error stream.
        InputStream inputStream;
        try{
        	inputStream = connection.getInputStream();
        }
        catch (FileNotFoundException e){
     
        	inputStream = connection.getErrorStream();
            // A null error stream means the error reply had no body. The empty string then parses
            // to a single empty key with a null value, so the caller reports "failure with no
            // error code".
            if (inputStream == null) {
                return "";
            }
        }

        BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
        InputStreamReader input = new InputStreamReader(bufferedInput);

        // Casting each value to char is sound because InputStreamReader.read returns one UTF-16
        // unit, or -1 at the end of the stream.
        for (int c; (c = input.read()) != -1;) {
            stringBuilder.append((char) c);
        }

        return stringBuilder.toString();
    }

    /**
     * Hands the context and flags to ActivityContextTask on the worker thread instead of storing
     * them here. The change therefore takes effect only after the tasks already queued have
     * finished.
     */
    private static void startActivityContext(Context activityContext,
            int startActivityFlags) {

        try {
			workerExecutor.submit(new ActivityContextTask(activityContext, startActivityFlags));
		} finally {
			Ln.t("exit IDS.setActivityContext startActivityContext=%s startActivityFlags=%x",
			            activityContext, startActivityFlags);
		}

    }

    /**
     * Runs its steps in a fixed order, and each one relies on earlier ones. Storage must exist
     * before the ecosystem option writes the session key. The native library must be loaded before
     * the client strings and version string are fetched. appContext must be set before the CA
     * asset is read.
     */
    private static void initEcosystem(Context appContext, String ecosystem) {
        
    	if( initialized ){
        
    		Ln.i("init_with_ecosystem has been called before -- skipping init");
    		return;
     
    	}
    	
    	Ln.setLogFileBasePath(appContext.getFilesDir()
                .getAbsolutePath() + "/logs");
                
        IDS.appContext = appContext;
        // Storage must exist before ids_set_option runs below, because the client-id case writes
        // the session key into it and runs its sanity check.
        IDS.storage = new BBIDStorage(IDS.appContext);
        
        Ln.i("android.os.Build.BRAND: %s", Build.BRAND);
        Ln.i("android.os.Build.DEVICE: %s", Build.DEVICE);
        Ln.i("android.os.Build.DISPLAY: %s", Build.DISPLAY);
        Ln.i("android.os.Build.MODEL: %s", Build.MODEL);
        Ln.i("android.os.Build.PRODUCT: %s", Build.PRODUCT);
        Ln.i("android.os.Build.VERSION.RELEASE: %s", Build.VERSION.RELEASE);
        
        // Loaded before ids_set_option, which calls the native client-string methods. If the
        // library is missing, UnsatisfiedLinkError is thrown and initialized stays false.
        System.loadLibrary("ids");
        
        // The GUID is generated only when none is stored, and then kept across runs. It becomes
        // the middle field of the Authorization plaintext on every signed request.
        if( storage.getAppGuid()== null ){
        	
	        String appGuid = UUID.randomUUID().toString();
	        storage.setAppGuid(appGuid);
        }
        
        // Honor the ecosystem passed in if its in the defined list
      if( ecosystem.equals(IDS_ECOSYSTEM_STR) || ecosystem.equals(IDS_ECOSYSTEM_PRODUCTION) || ecosystem.equals(IDS_ECOSYSTEM_DEV) || ecosystem.equals(IDS_ECOSYSTEM_STAGING) ){
        	
        	IDS.ids_set_option(IDS.IDS_OPT_ECOSYSTEM, ecosystem);
        	Ln.t("Init - the eco system is set according to configuration - %s", ecosystem);
        }
        else {
        	// Have to set some default -- we will go with PRODUCTION
        	IDS.ids_set_option(IDS.IDS_OPT_ECOSYSTEM, IDS_ECOSYSTEM_PRODUCTION);
        	Ln.t("Init - the eco system is defaulted to PRODUCTION");        	
        }
        
        // Get the boot time and compare it with the one from previous run
        long androidBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long storedBootTime = storage.getLastBootTime();
        
        // A difference of up to 1 second is tolerated
        if( Math.abs(storedBootTime - androidBootTime) > 1000 ){
        	
        	Ln.w("Init - Boot time doesn't match (old boot time : %d) - mark to Blow away all Tokens",storedBootTime);
        	
        	// Destroy all user related attributes, refresh and RP tokens now that the device has rebooted
        	IDS.flushStoredUserData();
        	Ln.t("Init - Storing the new Boot time - %d", androidBootTime);
        	// Saved only when a mismatch is found, so drift under 1000 ms keeps the original
        	// stored value as the reference.
        	storage.setLastBootTime(androidBootTime);
        	
        }
        
        Ln.t("Init - creating new temp token cache");
        tokenCache = new TokenTempCache();
        
        // Setup black and back off lists
        blockedTokens = new BlockedTokenList(storage.getBlackList(), storage.getBackOffList(), storage.getReqBackOffConfig(), storage.getRequestBackOff());
        
        String packageString= IDS.getAppVersion(appContext);
        Ln.i("IDS App package version string : %s", packageString);
        Ln.i("IDS version : %s", IDS.getVersionString());
        
        // Joins the native version string, the OS release, the device model, the brand in
        // parentheses and the app version name, separated by '/'. An app without a version name
        // ends the string with a bare '/'.
        userAgent =
                "BBIdentity " + "Android "+ "Blend" +"/"                
                        + IDS.getVersionString() + "/" + android.os.Build.VERSION.RELEASE
                        + "/" + android.os.Build.MODEL + " ("
                        + android.os.Build.BRAND + ")/" + packageString;
        
        Ln.d("User-Agent: " + userAgent);
        
        // Sets the application context with FLAG_ACTIVITY_NEW_TASK as the default activity
        // context. Android requires that flag to start an activity from a non-activity context,
        // and a caller can later replace the context through setActivityContext.
        IDS.setActivityContext(appContext, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        
        // Runs just before initialized is set. If it fails, setup still completes, but
        // trustManagerFactory stays null and every network request fails for lack of CA trust.
        setupCaPinning(appContext);
        
        initialized = true;        
    }
    
    /**
     * Runs the shared signed-request path with RefreshTokenRequestHelper, which supplies the URI,
     * extra parameters and result handling. Outcomes go to that helper, not to the caller.
     */
    static void refreshToken(RequestId requestId) throws CryptoException,
    		MalformedURLException {
    	 	
    	doAzRequest("do_refresh_token", requestId, new RefreshTokenRequestHelper());
    }
    
    /**
     * Sends one signed POST. The stored nonce, entropy and request token come from storage, the
     * URI and parameters from azRequestHelper, and the signing key from entropy and nonce. Every
     * outcome goes to azRequestHelper: success, a bad signature, a redirect, a server error,
     * missing trust or an I/O error. Only exceptions raised outside the connection block, such as
     * CryptoException or MalformedURLException, reach the caller.
     */
    private static void doAzRequest(String debugName, RequestId requestId, AzRequestHelper azRequestHelper)
    		throws CryptoException, MalformedURLException {

    	
        HttpsURLConnection connection = null;
        int httpStatus;
        
        // Check if there is an existing request token --- we have the nonce and 
        // server entropy which will help us get the access token	       
        String nonce, serverEntropy;
        
        // The three values are read under one lock so they come from one state, because
        // clearIdentity also holds this lock while it clears them.
        synchronized (IDS.getStorage()) {
        
        	nonce = IDS.getStorage().getNonce();
            serverEntropy = IDS.getStorage().getServerEntropy();

            String reqToken = IDS.getStorage().getReqToken();
            if (null == nonce || null == serverEntropy || null == reqToken) {

            	// If any one of the three is missing, the rest of the nonce data is cleared too
            	// and the helper is told the user is not authenticated.
            	IDS.getStorage().clearNonceInfo();
                
            	azRequestHelper
                        .failure(requestId.getRequestId(), IdsResult.IDS_USER_IS_NOT_AUTHENTICATED,
                                "No existing req_token", -1 /* no AZ error */);
                return;
            }
        }

        
	    SSLContext sslContext = null;
        
        URL url;
        String plaintext, authorization;

        // Fresh entropy is made for each call. It becomes the third field of the plaintext and is
        // also passed to the helper's success method.
        String clientEntropy = Entropy.generate();

        // The helper extends the configured server URI, so serverUri must first be set through the
        // ecosystem or server-URL option.
        url =
                 new URL(azRequestHelper.buildUri(serverUri.buildUpon())
                         .build().toString());

        Ln.d("url = %s", url);

             
        PostBody body = new PostBody();
        // Every request carries the redirect URI derived from the client id, and then the helper
        // adds its own parameters.
        body.add("redirect_uri", IDS.redirectUri);
        azRequestHelper.addParams(body);

              

        // This same string is both signed and sent as UTF-8 bytes. Changing the body after this
        // point would make the sent body differ from the signed one.
        String bodyBase64 = body.getString();
        Ln.d("body = %s", bodyBase64);

        byte[] bodyBytes = StringUtils.encodeUtf8(bodyBase64);

        // The session key and app GUID are read together under the storage lock, as the nonce data
        // was above.
        synchronized( getStorage() ) {
       	 
       	plaintext =
       	                    IDS.getStorage().getSessionKey() + ":" +  IDS.getStorage().getAppGuid() + ":"
       	                            + clientEntropy;
       }
                   
              
        // For plaintext "K:G:E" and body "a=1", the signed text is "K:G:E:a=1" and the header sent
        // is "K:G:E:<signature>". The response check below reuses the same key and plaintext.
        byte[] tokenKey =
                CryptoUtils.createTokenSecret(serverEntropy, nonce);
        String ciphertext = plaintext + ":" + bodyBase64;
        String signature =
        		CryptoUtils.computeSignature(ciphertext, tokenKey);
        authorization = plaintext + ":" + signature;

	    try {
             connection =
                     (HttpsURLConnection) url
                             .openConnection();
             
             // Set the SSL context object for CA trust
             if( null != trustManagerFactory ) {
            	 
            	try {
					sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
				} catch (NoSuchAlgorithmException e) {

					Ln.e("do_az_request - request_id=%d - SSLContext Init -- NoSuchAlgorithm Exception !",requestId.getRequestId());
				} catch (KeyManagementException e) {
					
					Ln.e("do_az_request - request_id=%d - SSLContext Init -- KeyManagement Exception !",requestId.getRequestId());
				}            	 
             } else 
            	Ln.w("do_az_request - request_id=%d - SSLContext Init -- No Trust factory found!",requestId.getRequestId());
             
             if( null != sslContext ){
            	 
             	Ln.t("do_az_request - request_id=%d --- setting trust factory to SSL socket", requestId.getRequestId());
             	connection.setSSLSocketFactory(sslContext.getSocketFactory());
                // Asks the server to close the connection after this exchange, in line with the
                // disconnect in finally.
                connection.setRequestProperty("Connection", "close");
                     
                connection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                connection.setRequestProperty("Authorization", authorization);                     
                connection.setRequestProperty("User-Agent", userAgent);

                Ln.d("Content-Type: %s",
                                connection.getRequestProperty("Content-Type"));

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                // Write whole body at once
                connection.setFixedLengthStreamingMode(bodyBytes.length);
                                
                // Redirects are not followed, so a 302 reaches the HTTP_MOVED_TEMP case below,
                // which reports its Location header.
                connection.setInstanceFollowRedirects(false);               
                // A connect or read timeout surfaces as an IOException and is reported through the
                // helper with the exception text.
                connection.setConnectTimeout(requestTimeoutMillis);
                connection.setReadTimeout(requestTimeoutMillis);

                OutputStream out = connection.getOutputStream();
                out.write(bodyBytes);
                out.close();
                
                // Getting the status waits for the reply. The body is read afterwards through
                // readResponse, which also handles error bodies.
                httpStatus = connection.getResponseCode();

                String responseBase64 = IDS.readResponse(connection);
                // Values stay URL-encoded in the map. Only the error fields are decoded below, and
                // the helper gets the raw map.
                Map<String, String> map = parseQuery(responseBase64);

                Ln.d("status: %d", httpStatus);
                Ln.d("response body: %s", responseBase64);
                Ln.d("body params: %s", map);

                switch (httpStatus) {
                // Success counts only when the x-authzservice-sig header equals a signature over
                // the plaintext and the raw response body, made with the same key. A missing
                // header gives null and fails the equals check.
                case HttpURLConnection.HTTP_OK:
                        String ourSignature =
                                        CryptoUtils.computeSignature(
                                                        plaintext + ":"
                                                                        + responseBase64,
                                                        tokenKey);
                        String theirSignature =
                                        connection
                                                        .getHeaderField("x-authzservice-sig");

                        if (ourSignature.equals(theirSignature)) {
                            azRequestHelper.success(clientEntropy, map);
                        } else {
                        	azRequestHelper.failure(requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "x-authzservice-sig doesn't verify", -1 /* no AZ error */);
                        }

                        break;

                // A redirect is reported with result code -1 rather than an IdsResult constant.
                case HttpURLConnection.HTTP_MOVED_TEMP:
                        String failureString = "HTTP-status " + httpStatus + " : " + debugName + " redirected to " + connection.getHeaderField("Location");
                        azRequestHelper
                                        .failure(requestId.getRequestId(), -1,
                                                        failureString, -1 /* no AZ error */);
                        break;
                default:
                        // Server errors and timeouts put requests into back off
                        if (   (httpStatus > 499 && httpStatus < 600)
                                || httpStatus == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                                getBlockedTokens().addRequestBackoff(requestId.getRequestId(), httpStatus);
                        }
                        // Both fields are URL-decoded before use; a field that is absent stays
                        // null.
                        String error = urlDecode(map.get("error"));
                        String errorDescription =
                                        urlDecode(map.get("error_description"));
                        int errorCode;

                        if (error != null) {
                            try {
                                // The error must be a decimal integer. For example "error=70030"
                                // parses to 70030, while "error=invalid" goes to the catch branch
                                // and reports the raw text.
                                errorCode = Integer.parseInt(error);
                            }
                            catch (NumberFormatException exception) {
                            	azRequestHelper
                                        .failure(requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE,
                                                        "HTTP-status "
                                                                        + httpStatus
                                                                        + " : "
                                                                        + debugName
                                                                        + " failure with non-numeric error code: "
                                                                        + error, -1 /* no AZ error */);
                                // Leaves the status switch, since that is the innermost enclosing
                                // switch; no further mapping happens.
                                break;
                            }

                            String concatenatedError =
                                            "HTTP-status "
                                                            + httpStatus
                                                            + " : "
                                                            + errorCode
                                                            + ": "
                                                            + (errorDescription == null ? "no error description"
                                                                            : errorDescription);
                            
                            // The server's error code picks the result, not the HTTP status. Token
                            // errors map to IDS_USER_IS_NOT_AUTHENTICATED, client or service
                            // errors to IDS_USER_NO_LONGER_VALID, and all other codes to
                            // IDS_ERROR_WHILE_CONTACTING_SERVICE. The raw code is passed on as the
                            // last argument in each case.
                            switch(errorCode) {

                            // req token has expired, revoked or disabled --- user should sign in again
                            case 70012: //ERROR_INVALID_REQUEST_TOKEN: 
                            case 70030: //ERROR_REQ_TOKEN_REVOKED:
                            case 70038: // ERROR_REQ_TOKEN_DISABLED
                            	azRequestHelper.failure(requestId.getRequestId(), IdsResult.IDS_USER_IS_NOT_AUTHENTICATED, concatenatedError, errorCode);
                            	break;
                            	
                            case 70025: //ERROR_INVALID_APPLICATION_CLIENT_TOKEN:
                            case 70039: // ERROR_SERVICE_DISABLED
                            	azRequestHelper.failure(requestId.getRequestId(), IdsResult.IDS_USER_NO_LONGER_VALID, concatenatedError, errorCode);
                            	break;
                            
                            default:
                            	Ln.w("do_az_request request_id=%s Request Failed with server error : %d", requestId, errorCode );
                            	azRequestHelper.failure(requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, concatenatedError, errorCode);
                            }
                        }
                        else {
                        	azRequestHelper
                                        .failure(requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE,
                                                        "HTTP-status "
                                                                        + httpStatus
                                                                        + " : "
                                                                        + debugName
                                                                        + " failure with no error code", -1 /* no AZ error */);
                        }
                                            
                        break;
                }
             } else {
            	 // Fail the request, the server cannot be trusted
            	 
            	 Ln.w("do_az_request - request_id=%d - SSLContext Init -- Failed, Failing request as CA pinning cannot be completed",requestId.getRequestId());
            	 // No TLS context means no pinned trust, so the request fails before anything is
            	 // written to the connection.
            	 azRequestHelper.failure(requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "CA trust cannot be established", -1 /* no AZ error */);            	 
             }                 
         } catch (IOException e) {

        	Ln.w(e, "IOException in %s request_id=%s, %s", debugName, requestId,
                        e.toString());
 
        	// Connect failures, timeouts and read errors all end here, with the exception text as
        	// the message and no server error code.
        	azRequestHelper.failure(requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, e.toString(), -1 /* no AZ error */);
            
         }  finally {
                // cleanup needed
                if (connection != null) {
                    // Runs on every path once a connection object exists, including the early
                    // failure where nothing was sent.
                    connection.disconnect();
                }
          }
	}

    /**
     * Only queues GetPropertiesTask and returns 0 once it is queued. Any failure is reported later
     * through the callbacks, never through this return value.
     */
    private static int getProperties(Object owner, int propertyType, String[] propertyNames,
            IGetPropertiesCallback callback, IFailureCallback failureCallback, RequestId requestId) {
        Ln.t("enter IDS.ids_get_properties request_id=%s type=%s properties=%s", requestId, propertyType,
                StringUtils.join(propertyNames, ", "));
        try {
            workerExecutor.submit(new GetPropertiesTask(requestId, propertyType, propertyNames, owner, callback,
                    failureCallback));
        } finally {
            Ln.t("exit IDS.ids_get_properties request_id=%s", requestId);
        }
        return 0;
    }

    /**
     * Queues ClearTokenTask and returns 0 once it is queued. The enter trace is written by
     * ids_clear_token, not here.
     */
    private static int clearToken(Object owner, String type, String appliesTo, IClearTokenCallback callback,
            IFailureCallback failureCallback, RequestId requestId) {
        try {
            workerExecutor.submit(new ClearTokenTask(requestId, owner, type, appliesTo, callback, failureCallback));
        } finally {
            Ln.t("exit IDS.ids_clear_token request_id=%s", requestId);
        }
        return 0;
    }

    /**
     * Queues GetTokenTask and returns 0. The token lookup and any server call happen later on the
     * worker thread.
     */
    private static int getToken(Object owner, String type, String appliesTo, IGetTokenCallback callback,
            IFailureCallback failureCallback, RequestId requestId) {
        Ln.t("enter IDS.ids_get_token request_id=%s type=%s appliesTo=%s", requestId, type, appliesTo);
        try {
            workerExecutor.submit(new GetTokenTask(requestId, owner, type, appliesTo, callback, failureCallback));
        } finally {
            Ln.t("exit IDS.ids_get_token request_id=%s", requestId);
        }
        return 0;
    }

    /**
     * Null until initEcosystem builds the list, and the request paths use it without a null check,
     * so those paths need init first.
     */
    static BlockedTokenList getBlockedTokens() {
        return blockedTokens;
    }

    /**
     * Loads the bundled CA file into the trust manager factory, after checking its digest.
     */
    private static void setupCaPinning(Context context) {
        // Reads the asset twice. The first pass hashes it with MD5 and compares the result with
        // expectedCaHash, and only on a match is the file reopened and parsed, so a changed file
        // leaves trustManagerFactory null. Every certificate in the PEM goes into an empty
        // in-memory BKS keystore, and that keystore is the only trust source for the factory.
        InputStream stream = null;
        try {
            AssetManager assets = context.getAssets();
            stream = assets.open("certs/ca.pem");
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream and never 0 for a non-empty buffer, so ">
            // 0" stops the loop at the same point.
            while ((read = stream.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] hash = digest.digest();
            // A mismatch only logs an error and skips the setup; nothing is thrown, so
            // initialization carries on.
            if (new BigInteger(hash).compareTo(expectedCaHash) == 0) {
                // The first stream is closed before reopening, so the finally block closes only
                // the second one.
                stream.close();
                stream = assets.open("certs/ca.pem");
                KeyStore keyStore = KeyStore.getInstance("BKS");
                // load(null) creates an empty keystore in memory instead of reading one from a
                // file.
                keyStore.load(null);
                Iterator<? extends Certificate> iterator = CertificateFactory.getInstance("X.509")
                        .generateCertificates(stream).iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    X509Certificate certificate = (X509Certificate) iterator.next();
                    // The aliases cert0, cert1 and so on keep each certificate as its own entry;
                    // reusing one alias would replace the earlier entry.
                    keyStore.setCertificateEntry("cert" + index, certificate);
                    index++;
                }
                // The checked exceptions caught below are only logged, so a pinning failure does
                // not stop initEcosystem.
                trustManagerFactory = TrustManagerFactory.getInstance("X509");
                trustManagerFactory.init(keyStore);
                Ln.d("IDS setupCApinning -- trust manager is succcessfully configured");
            } else {
                Ln.e("IDS setupCApinning -- CA file is tampered, trust cannot be established");
            }
        } catch (IOException e) {
            Ln.w(e, "IDS setupCApinning - IO exception while setting up Cert pinning");
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Ln.w(e, "IDS setupCApinning - KeyStoreException while setting up Cert pinning");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Ln.w(e, "IDS setupCApinning - NoSuchAlgorithmException while setting up Cert pinning");
            e.printStackTrace();
        } catch (CertificateException e) {
            Ln.w(e, "IDS setupCApinning - CertificateException while setting up Cert pinning");
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Ln.w(e, "IDS setupCApinning - error while closing CA Pem file");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the manage identity flow on the UI thread and waits until it is done.
     */
    static void manageIdentityAndWait(Object owner, IManageIdentityCallback callback,
            IFailureCallback failureCallback, RequestId requestId) {
        // Clears cached user properties before the flow starts, posts ManageIdentityUiTask to the
        // UI thread and blocks the calling thread on a one-count latch. ManageIdentityCompletion
        // holds that latch and must count it down, or this thread waits forever.
        Ln.t("enter IDS.do_manage_identity request_id=%s", requestId);
        getStorage().clearUserProperties();
        CountDownLatch latch = new CountDownLatch(1);
        ManageIdentityCompletion completion = new ManageIdentityCompletion(requestId, latch);
        UiThreadRunner.runOnUiThread(new ManageIdentityUiTask(requestId, callback, failureCallback, completion));
        try {
            Ln.t("IDS.do_manage_identity request_id=%s awaiting", requestId);
            latch.await();
            Ln.t("IDS.do_manage_identity request_id=%s done", requestId);
        } catch (InterruptedException e) {
            Ln.e("IDS.do_manage_identity request_id=%s was interrupted, returning", requestId);
        }
        Ln.t("exit IDS.do_manage_identity request_id=%s", requestId);
    }

    static final String getRedirectUri() {
        return IDS.redirectUri;
    }

    /**
     * Returns the package's versionName, or an empty string when the package cannot be found or
     * has no version name. The result becomes the last field of the user agent.
     */
    private static String getAppVersion(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(e, "Exception while getting PackageInfo - could not get package version");
            return "";
        }
        String versionName = packageInfo.versionName;
        if (versionName == null || versionName.isEmpty()) {
            versionName = "";
        }
        return versionName;
    }

    /** Splits an x-www-form-urlencoded body into its raw (still encoded) parameters */
    private static Map<String, String> parseQuery(String query) {
        // For example, "a=1&b=x%3Dy&c" gives a → "1", b → "x%3Dy" and c → null. The split limit of
        // 2 keeps any later '=' inside the value, and a repeated key keeps its last value.
        Map<String, String> map = new HashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String[] keyValue = pair.split("=", 2);
            map.put(keyValue[0], keyValue.length == 2 ? keyValue[1] : null);
        }
        return map;
    }

    /**
     * Serves properties from storage while they are valid and at least one requested name is
     * found. Otherwise it clears expired properties, checks request back-off, and only then asks
     * the server through doAzRequest. The cache-hit callback runs while the storage lock is held,
     * so it must not wait on another thread that needs storage.
     */
    static void doGetProperties(Object owner, int propertyType, String[] propertyNames,
            IGetPropertiesCallback callback, IFailureCallback failureCallback, RequestId requestId)
            throws CryptoException, MalformedURLException {
        synchronized (getStorage()) {
            if (getStorage().isPropertyValid()) {
                Property[] properties = getStorage().getUserProperties(propertyNames);
                if (properties != null && properties.length > 0) {
                    Ln.i("do_get_properties - request_id=%d - Properties[%d] Found in storage !",
                            requestId.getRequestId(), properties.length);
                    callback.call(requestId.getRequestId(), properties);
                    // After the callback, only the hashed form of the UID property is logged.
                    for (int idx = 0; idx < properties.length; idx++) {
                        if (properties[idx].name.equals("urn:bbid:uid")) {
                            Ln.i("UID from cache (hashed) : " + CryptoUtils.hashEcoid(properties[idx].value));
                        }
                    }
                    return;
                }
                Ln.i("do_get_properties - request_id=%d - Properties not found in storage, getting from server",
                        requestId.getRequestId());
            } else {
                // Expired properties are removed before the network call, so a failed request
                // leaves no stale values for the next cache read.
                getStorage().clearUserProperties();
                Ln.i("do_get_properties - request_id=%d - property TTL has expired, getting properties from server",
                        requestId.getRequestId());
            }
        }
        // A nonzero value means requests are in back-off. It appears as the HTTP status in the
        // failure message, and the server is not contacted.
        int reqStatus = getBlockedTokens().isRequestBlocked(requestId.getRequestId());
        if (reqStatus != 0) {
            Ln.w("do_get_properties - request_id=%s - requests are blocked, http status ", requestId, reqStatus);
            failureCallback.call(requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE,
                    "HTTP-status " + reqStatus + " : Requests blocked due to server error/under maintenance");
        } else {
            doAzRequest("ids_get_properties", requestId,
                    new GetPropertiesRequestHelper(propertyNames, callback, requestId, failureCallback));
        }
    }

    /**
     * Queues VerifyEmailTask on the worker thread; the caller's callbacks are invoked later from
     * there.
     */
    private static void verifyEmail(Object owner, IChallengeCallback callback, IFailureCallback failureCallback,
            RequestId requestId) {
        Ln.t("enter ids_verify_email, request_id=%s", requestId);
        try {
            workerExecutor.submit(new VerifyEmailTask(requestId, owner, callback, failureCallback));
        } finally {
            Ln.t("exit ids_verify_email, request_id=%s", requestId);
        }
    }

    /**
     * Runs three checks in order: the applies-to value must be supported, must not be on the
     * blacklist (list 1), which gives IDS_NOT_ALLOWED, and must not be in back-off (list 2), which
     * gives that status. Only a request that passes all three clears user properties and the
     * in-memory token, then reports 1. Both a refused repeat and a successful clear add the value
     * to list 2 again, so quick repeated clears of one token keep being refused.
     */
    static void doClearToken(Object owner, String type, String appliesTo, IClearTokenCallback callback,
            IFailureCallback failureCallback, RequestId requestId) {
        if (!isSupportedAppliesTo(appliesTo)) {
            Ln.w("do_clear_token - request_id=%s - Unknown AppliesTo is Requested : %s", requestId, appliesTo);
            failureCallback.call(requestId.getRequestId(), IdsResult.IDS_UNKNOWN_APPLIES_TO, "AppliesTo requested is not supported");
        } else if (getBlockedTokens().isTokenBlackListed(requestId.getRequestId(), 1, appliesTo) != 0) {
            Ln.w("do_clear_token - request_id=%s - cannot do clear for blacklisted %s", requestId, appliesTo);
            failureCallback.call(requestId.getRequestId(), IdsResult.IDS_NOT_ALLOWED, "this token is blacklisted");
        } else {
            int status = getBlockedTokens().isTokenBlackListed(requestId.getRequestId(), 2, appliesTo);
            if (status != 0) {
                Ln.w("do_clear_token - request_id=%s - Too frequent clear for %s", requestId, appliesTo);
                getBlockedTokens().addToBlockedList(requestId.getRequestId(), 2, appliesTo, IdsResult.IDS_BUSY);
                failureCallback.call(requestId.getRequestId(), status, "backoff, too frequent clear for same token");
            } else {
                getBlockedTokens().addToBlockedList(requestId.getRequestId(), 2, appliesTo, IdsResult.IDS_BUSY);
                getStorage().clearUserProperties();
                tokenCache.clearToken(appliesTo);
                callback.call(requestId.getRequestId(), 1);
            }
        }
    }

    /**
     * Checks in this order: a supported applies-to value, the blacklist (list 1), the in-memory
     * cache, request back-off, and finally the server through GetTokenRequestHelper. A cache hit
     * calls back under the tokenCache lock. An entry that is valid but has a null token or null
     * params is cleared, and the request goes on to the server.
     */
    static void doGetToken(Object owner, String type, String appliesTo, IGetTokenCallback callback,
            IFailureCallback failureCallback, RequestId requestId) throws CryptoException, MalformedURLException {
        if (!isSupportedAppliesTo(appliesTo)) {
            Ln.w("do_get_token - request_id=%s - Unknown AppliesTo is Requested : %s", requestId, appliesTo);
            failureCallback.call(requestId.getRequestId(), IdsResult.IDS_UNKNOWN_APPLIES_TO, "AppliesTo requested is not supported");
        } else {
            int status = getBlockedTokens().isTokenBlackListed(requestId.getRequestId(), 1, appliesTo);
            if (status != 0) {
                Ln.w("do_get_token - request_id=%s - Token : %s is blacklisted", requestId, appliesTo);
                failureCallback.call(requestId.getRequestId(), status, "Token blacklisted");
            } else {
                String reqTknType = TokenTempCache.getTokenName(appliesTo);
                synchronized (tokenCache) {
                    if (tokenCache.isTokenValid(appliesTo)) {
                        Ln.i("do_get_token - request_id=%s - a valid %s is found in cache", requestId, reqTknType);
                        String token = tokenCache.getToken(appliesTo);
                        TokenParam[] params = tokenCache.getTokenParams(appliesTo);
                        if (token != null && params != null) {
                            callback.call(requestId.getRequestId(), token, params);
                            return;
                        }
                        Ln.w("do_get_token - request_id=%s - problem during retrieval of %s from cache", requestId,
                                reqTknType);
                        tokenCache.clearToken(appliesTo);
                    }
                }
                int reqStatus = getBlockedTokens().isRequestBlocked(requestId.getRequestId());
                if (reqStatus != 0) {
                    Ln.w("do_get_token - request_id=%s - requests are blocked, http status ", requestId, reqStatus);
                    failureCallback.call(requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE,
                            "HTTP-status " + reqStatus + " : Requests blocked due to server error/under maintenance");
                } else {
                    Ln.i("do_get_token - request_id=%s - %s NOT found in cache, getting it from server", requestId,
                            reqTknType);
                    doAzRequest("ids_get_token", requestId,
                            new GetTokenRequestHelper(type, appliesTo, requestId, callback, failureCallback));
                }
            }
        }
    }

    /**
     * Runs PingServerTask on a new daemon thread rather than on workerExecutor, so a ping does not
     * wait behind queued tasks. Returns the integer the task puts in the queue, or -1 when nothing
     * arrives within 62000 ms or the wait is interrupted.
     */
    static int pingServer(RequestId requestId){
    	
    	try
    	{
        	Ln.t("enter pingServer request_id=%s", requestId);    
                
    		// A one-slot queue carries the result from the ping thread to this one; poll returns
    		// null if nothing arrives in time.
    		final ArrayBlockingQueue<Integer> blockingQue = new ArrayBlockingQueue<Integer>(1);
    		final Thread t = 
    				new Thread(new PingServerTask(requestId, blockingQue), "pingServer-" + requestId);
    		
    		t.setDaemon(true);
    		t.start();
    		
    		int response = -1;
    		
    		// doPingServer applies the request timeout itself;
    		// poll for 2s extra so that its result can reach the queue
    		try 
    		{
    			Integer rsp = blockingQue.poll(requestTimeoutMillis + 2000, TimeUnit.MILLISECONDS);
    					
    			if(rsp == null ) {
    				
    				Ln.w("Blocking queue timeout occurred");
    			}
    			
    			response = rsp!=null ? rsp.intValue() : -1;
    			
    		}
    		catch(InterruptedException e) {
    			
    			Ln.w("Got an intrruption during pingServer queue poll...failing pingserver");    			
    		}
    		    		    		
    		return response;
    	}finally {    			
    			Ln.t("exit pingServer request_id=%s", requestId);
    	}    		
    }
    
    static final Uri getServerUri() {
        return IDS.serverUri;
    }

    /**
     * Decodes '+' as a space and %XX escapes as UTF-8, and passes null through. Java guarantees
     * UTF-8 support, so the wrapped exception does not occur. A malformed escape such as "%zz"
     * makes URLDecoder throw IllegalArgumentException.
     */
    static String urlDecode(String string) {
        try {
            return string == null ? null : URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
     }

    /**
     * Follows the same signed-request steps as doAzRequest, but builds the confirmEmail URL and
     * body itself and answers the caller's callbacks directly. It checks request back-off first,
     * needs only the request token before signing, and treats both 200 and 204 as success.
     */
    static void doVerifyEmail( Object owner,
	    		IChallengeCallback callback,
	            IFailureCallback failureCallback,
	            RequestId requestId) throws CryptoException, MalformedURLException {
	    
	    int reqStatus = getBlockedTokens().isRequestBlocked(requestId.getRequestId());
	    	
	    if(reqStatus != 0) { //Blackout has not expired
	    		
	    	Ln.w(
	                "do_VerifyEmail - request_id=%s - requests are blocked, http status ",
	                requestId, reqStatus);

	        failureCallback.call(
	        		requestId.getRequestId(),
	                IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE,
	                "HTTP-status " + reqStatus + " : " + "Requests blocked due to server error/under maintenance");
	        return;
	    }
	     
	    String nonce = IDS.getStorage().getNonce();
	    String serverEntropy = IDS.getStorage().getServerEntropy();
	         		
	    // Check if there is an existing request token
	    if (null == IDS.getStorage().getReqToken()) {
	        //challenge required
	        failureCallback.call(requestId.getRequestId(), IdsResult.IDS_USER_IS_NOT_AUTHENTICATED, "No existing req_token");
	        return;
	    }
                
	    URL url;
	    String plaintext, authorization;
                 
	    String clientEntropy = Entropy.generate();
                 
	    url =
	    		new URL(
	    				serverUri.buildUpon().appendPath("confirmEmail").build().toString());
                 
	    Ln.d("url = %s", url);
                 
	    PostBody body = new PostBody();
	    // Sends the stored request token as refresh_token with grant_type id_token, together with
	    // the redirect URI.
	    body.add("grant_type", "id_token")
	    .add("refresh_token",
	    		getStorage().getReqToken())
	    		.add("redirect_uri", IDS.redirectUri);
                   
                 
	    String bodyBase64 = body.getString();
                 
	    byte[] bodyBytes = StringUtils.encodeUtf8(bodyBase64);
	    plaintext =
	    		getStorage().getSessionKey() + ":" + getStorage().getAppGuid() + ":"
	    				+ clientEntropy;
 
	    byte[] tokenKey=CryptoUtils.createTokenSecret(serverEntropy, nonce);
	    String ciphertext = plaintext + ":" + bodyBase64;
	    String signature = CryptoUtils.computeSignature(ciphertext, tokenKey);
                 
	    authorization = plaintext + ":" + signature;
                 
	    HttpsURLConnection connection = null;
	         	
	    SSLContext sslContext = null;
             
	    try {
                                    
	    	connection =
	    			(HttpsURLConnection) url.openConnection();
	         		
	    	// Set the SSL context object for CA trust
	    	if( null != trustManagerFactory ) {
	                 	 
	    		try {
	    			sslContext = SSLContext.getInstance("TLS");
	    			sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
	    		} catch (NoSuchAlgorithmException e) {
	    			Ln.e("do_VerifyEmail - request_id=%d - SSLContext Init -- NoSuchAlgorithm Exception !",requestId.getRequestId());
	    		} catch (KeyManagementException e) {
	    			Ln.e("do_VerifyEmail - request_id=%d - SSLContext Init -- KeyManagement Exception !",requestId.getRequestId());
	    		}
	    	} else 
	    		Ln.w("do_VerifyEmail - request_id=%d - SSLContext Init -- No Trust factory found!",requestId.getRequestId());
	         		
	    	if( null != sslContext ) {
	                
	    		Ln.t("do_VerifyEmail - request_id=%d --- setting trust factory to SSL socket", requestId.getRequestId());
	    		connection.setSSLSocketFactory(sslContext.getSocketFactory());	                     	
	    		connection.setRequestProperty("Connection", "close");
	                     	
	    		// This path declares charset=UTF-8 in Content-Type, matching the UTF-8 bytes
	    		// written, whereas doAzRequest sends the header without that parameter.
	    		connection.setRequestProperty("Content-Type",
	    				"application/x-www-form-urlencoded; charset=UTF-8");
	                     	
	    		connection.setRequestProperty("Authorization", authorization);	         
	    		connection.setRequestProperty("User-Agent", userAgent);	         				
                     	
	    		Ln.d("Content-Type: %s",
	    				connection.getRequestProperty("Content-Type"));
                     	
	    		connection.setDoInput(true);
	    		connection.setDoOutput(true);
	    		connection.setRequestMethod("POST");
                     	
	    		// Write whole body at once
	    		connection.setFixedLengthStreamingMode(bodyBytes.length);
                     	
	    		// Don't allow redirects
	    		connection.setInstanceFollowRedirects(false);
                     	
	    		connection.setConnectTimeout(requestTimeoutMillis);
	    		connection.setReadTimeout(requestTimeoutMillis);
                     	
	    		OutputStream out = connection.getOutputStream();
	    		out.write(bodyBytes);
	    		out.close();
                     	
	    		int status = connection.getResponseCode();
	    		String responseBase64 = IDS.readResponse(connection);
	    		Map<String, String> map = parseQuery(responseBase64);
                     
	    		Ln.d("status: %d", status);
	    		Ln.d("response body: %s", responseBase64);
                     	
	    		switch (status) {
	    			case HttpURLConnection.HTTP_OK:
	    			// A 204 also needs a valid signature. readResponse returns an empty body for
	    			// it, so the signed text is the plaintext followed by ':' and nothing else.
	    			case HttpURLConnection.HTTP_NO_CONTENT:
                     		
	    				String ourSignature =
	    						CryptoUtils.computeSignature(
	    								plaintext + ":"
	    										+ responseBase64,
	    										tokenKey);
	    				String theirSignature =
	    						connection
	    						.getHeaderField("x-authzservice-sig");
                     		
	    				if (ourSignature.equals(theirSignature)) {
	    					if( status ==  HttpURLConnection.HTTP_OK ){
	    						Ln.d("Got 200 response for email confirmation ... Validation email has been sent");
	    					}
	    					else
	    						Ln.d("Got 204 response for email confirmation ... email was already confirmed");
	    					// Success reports 1 for both 200 and 204, so the callback cannot tell
	    					// them apart.
	    					callback.call(requestId.getRequestId(), 1);
	    				} else {
	    					failureCallback.call(requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "x-authzservice-sig doesn't verify");
	    				}
	    				break;
                                    
	    			case HttpURLConnection.HTTP_MOVED_TEMP:
	    				String failureString = "HTTP-status " + status + " : " + "ids_verify_email" + " redirected to " + connection.getHeaderField("Location");
	    				// -1 again stands for a redirect, as in doAzRequest.
	    				failureCallback.call(requestId.getRequestId(), -1, failureString);
	    				break;
		                     		
	    			default:
	    				// Uses the same back-off rule and error-code mapping as doAzRequest, but
	    				// failures here pass no server error code to the callback.
	    				if (   (status > 499 && status < 600)
	    						|| status == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
		                     			
	    					getBlockedTokens().addRequestBackoff(requestId.getRequestId(), status);
	    				}
		                     		
	    				String error = urlDecode(map.get("error"));
	    				String errorDescription = urlDecode(map.get("error_description"));
		                     		
	    				int errorCode;
	    				if (error != null ) {
	    					try {
	    						errorCode = Integer.parseInt(error);
	    					}
	    					catch (NumberFormatException exception) {
	    						failureCallback.call(
	    								requestId.getRequestId(),
	    								IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "HTTP-status " + status + " : ids_verify_email failure with non-numeric error code: " + error);
	    						break;
	    					}
		                     			
	    					String concatenatedError = "HTTP-status " + status + " : " + errorCode + ": "
	    							+ (errorDescription == null ? "no error description"
	    									: errorDescription);
		                     			
	    					switch(errorCode) {
		                     			
	    						// req_token expired, revoked or disabled will cause user to sign in again
	    						case 70012: //ERROR_INVALID_REQUEST_TOKEN: 
	    						case 70030: //ERROR_REQ_TOKEN_REVOKED:
	    						case 70038: // ERROR_REQ_TOKEN_DISABLED
	    							failureCallback.call(requestId.getRequestId(), IdsResult.IDS_USER_IS_NOT_AUTHENTICATED, concatenatedError);
	    							break;
                                     	
	    						case 70025: //ERROR_INVALID_APPLICATION_CLIENT_TOKEN:
	    						case 70039: // ERROR_SERVICE_DISABLED
	    							failureCallback.call(requestId.getRequestId(), IdsResult.IDS_USER_NO_LONGER_VALID, concatenatedError);
	    							break;
                                        
	    						default:
	    							Ln.w("do_VerifyEmail request_id=%s Request Failed with server error : %d", requestId, errorCode );
	    							failureCallback.call(requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, concatenatedError);
	    					}
		                     		
	    				}
	    				else {
	    					failureCallback
	    					.call(requestId.getRequestId(),
	    							IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "HTTP-status " + status + " : " + "ids_verify_email" + " failure with no error code");
	    				}
	    				break;
	    		}
	    	} else  {
	    		Ln.w("do_VerifyEmail - request_id=%d - SSLContext Init -- Failed, CA pinning cannot be completed",requestId.getRequestId());
	    		failureCallback.call(requestId.getRequestId(),IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "CA trust cannot be established");
	    	}
                 
	    } catch (IOException e) {

	    	Ln.w(e, "IOException in do_VerifyEmail request_id=%s, %s", requestId,
	    			e.toString());
                	
	    	failureCallback.call(requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, e.toString());
                 
	    } finally {
                       
	    	// cleanup needed
	    	if (connection != null) {
	    		connection.disconnect();
	    	}
	    }
	}
    
    /**
     * GETs the version path under the server URI with pinned trust. Returns 0 for 200, -1 for any
     * other status or an I/O error, and -2 when no TLS context exists or the TLS handshake fails.
     * Unlike the POST paths it sends no Authorization header and follows redirects, but it records
     * back-off for 5xx and 408 the same way.
     */
    static int doPingServer(RequestId requestId) 
    		throws MalformedURLException {
    	
    	Ln.t("enter doPingServer request_id=%s", requestId);
    	
    	try {
            URL url;

            url = new URL(serverUri.buildUpon().appendPath("version").build()
                            .toString());

            Ln.d("url = %s", url);

            HttpsURLConnection connection = null;
            
            SSLContext sslContext = null;
            
            try {
                    
                     connection = (HttpsURLConnection) url.openConnection();
                     
                     // Set the SSL context object for CA trust               
                     if( null != trustManagerFactory ) {
                    	 
                    	try {
    						sslContext = SSLContext.getInstance("TLS");
    						sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
    					} catch (NoSuchAlgorithmException e) {

    						Ln.e("doPingServer - request_id=%d - SSLContext Init -- NoSuchAlgorithm Exception !",requestId.getRequestId());
    					} catch (KeyManagementException e) {
    						
    						Ln.e("doPingServer - request_id=%d - SSLContext Init -- KeyManagement Exception !",requestId.getRequestId());
    					}            	 
                     } else 
                    	Ln.w("doPingServer - request_id=%d - SSLContext Init -- No Trust factory found!",requestId.getRequestId());
                     
                     if( null != sslContext ) {
                    	 
                     	Ln.t("doPingServer - request_id=%d --- setting trust factory to SSL socket", requestId.getRequestId());
                     	connection.setSSLSocketFactory(sslContext.getSocketFactory());
                     	connection.setRequestProperty("Connection", "close");
                     	connection.setRequestProperty("User-Agent", userAgent);
                     	
                     	connection.setRequestMethod("GET");

                      	connection.setInstanceFollowRedirects(true);
                      	
                      	connection.setConnectTimeout(requestTimeoutMillis);
                      	connection.setReadTimeout(requestTimeoutMillis);
                        
                      	// A 503 here, for example, returns -1 and also puts requests into back-off
                      	// for later token, property and e-mail calls.
                      	int status = connection.getResponseCode();

                      	Ln.d("status: %d", status);
        
                      	switch (status) {
    	                  	case HttpURLConnection.HTTP_OK:
    	                  		return 0;
                            
    	                  	default:
    	                  		if ( (status > 499 && status < 600)
    	                  				|| status == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
    	                  			
    	                  			getBlockedTokens().addRequestBackoff(requestId.getRequestId(), status);
    	                  		}
    	                  		Ln.w("non-200 status from doPingServer: %d", status);
    	                  		return -1;
                         	}
                     } else {
                    	 
                    	 Ln.w("doPingServer - request_id=%d - SSLContext Init -- Failed, Failing Ping as CA pinning cannot be completed",requestId.getRequestId());
                    	 return -2;
                     }                
             } catch( SSLHandshakeException e ) {

            	 	// SSLHandshakeException is a subclass of IOException, so its catch must come
            	 	// first to return -2 rather than -1.
            	 	Ln.w(e, "SSLHandshakeException in doPingServer request_id=%s - Cause : %s",requestId, String.valueOf(e.getCause()));
            	 	return -2;
        		
            }catch (IOException e) {

            		Ln.w(e, "IOException in doPingServer request_id=%s, %s", requestId,
            				e.toString());  
            		return -1;
             		
             } finally {
            	 
                    // cleanup needed
                    if (connection != null) {
                            connection.disconnect();                        
                    }
            }
    	} finally {
            Ln.t("exit doPingServer request_id=%s", requestId);
    	}
    }

    static final String getUserAgent() {
        return IDS.userAgent;
    }

    /**
     * URL-decodes a parameter while keeping literal '+' characters.
     */
    static String decodeParam(String param) {
        // For example, "a+b%20c" becomes "a%2Bb%20c" and decodes to "a+b c", whereas urlDecode
        // alone would give "a b c".
        return param == null ? null : urlDecode(param.replace("+", "%2B"));
    }
    
    /**
     * Shows the login challenge on the UI thread and blocks until it reports its result.
     */
    static boolean showChallengeAndWait(Object owner, IChallengeCallback callback, IFailureCallback failureCallback, RequestId requestId) {
    	
    	// Blocks the calling thread until LoginAndWaitOnQueue puts a result in the one-slot queue.
    	// take has no timeout, so if nothing is ever queued the caller waits indefinitely. Returns
    	// that Boolean, or false when interrupted.
    	boolean ret = false;
    	
    	final ArrayBlockingQueue<Boolean> blockingQueue = new ArrayBlockingQueue<Boolean>(1);    	
    	// True exactly when no request token is stored; LoginAndWaitOnQueue decides what it
    	// changes.
    	Boolean optFlag= getStorage().getReqToken()!=null ? false : true;

        UiThreadRunner.runOnUiThread(new LoginAndWaitOnQueue(requestId, callback, 
        		blockingQueue, optFlag, failureCallback));
        Ln.t("IDS.do_challenge request_id=%s waiting", requestId);

        try {
                ret = blockingQueue.take();
        }
        catch (InterruptedException e) {
                Ln.e("IDS.do_challenge request_id=%s was interrupted", requestId);
                ret = false;
        }
        finally {
                Ln.t("IDS.do_challenge request_id=%s done", requestId);
        }
        
        return ret;
    }

    static final ExecutorService getWorkerExecutor() {
		return IDS.workerExecutor;
	}
    
	private static boolean isSupportedAppliesTo(String appliesTo) {

		// clearIdentity and flushCachedUserData clear these same seven values one by one, so a new
		// value must be added in all three places. A null appliesTo throws NullPointerException.
		return appliesTo.equals("urn:bbid:v1:sipalaska")
				|| appliesTo.equals("urn:bbid:v1:bbmalaska")
				|| appliesTo.equals("urn:bbid:v1:bbmchannels-alaska")
				|| appliesTo.equals("urn:bbid:v1:dreams-ad-alaska")
				|| appliesTo.equals("urn:bbid:v1:dreams-tag-alaska")
				|| appliesTo.equals("urn:bbid:v1:icrs-xplatform")
				|| appliesTo.equals("urn:bbid:v1:gist-xplatform");
		
	}

    /**
     * Implemented in the native library that initEcosystem loads; calling any of these earlier,
     * including through ids_get_version, throws UnsatisfiedLinkError.
     */
    private static native String getVersionString();

    private static native int getVersion();

    private static native String getProdClientString();
    private static native String getDevClientString();

    /**
     * Return the IDS version number.
     */
    public static int ids_get_version() {
        Ln.t("enter IDS.ids_get_version");
        
        try {
            return IDS.getVersion();
        } finally {
            Ln.t("exit IDS.ids_get_version");
        }
    }

    /**
     * Destroy the identifying information in this library.
     */
    public static int ids_clear_identity() {
        Ln.t("enter IDS.ids_clear_identity");
        
        // The enter trace is written here and the exit trace inside clearIdentity.
        return IDS.clearIdentity();
    }

    private static int clearIdentity() {
        try {
			// Takes the storage lock and then the tokenCache lock, and clears nonce data, the
			// challenge code, user properties, all seven cached tokens and both block lists. Any
			// other code that takes both locks must take them in this same order. Code that holds
			// either lock therefore sees the state either before the wipe or after it, never
			// part-way.
			synchronized(getStorage()) {
				synchronized (tokenCache) {
					//Clear the refresh token to remove identity information
					getStorage().clearNonceInfo();
					
					//Clear the challenge code
					getStorage().clearChallengeCode();
		            
		            //Remove previous user properties
		            getStorage().clearUserProperties();

		            //Remove previous token and there param from temporary cache
		            tokenCache.clearToken("urn:bbid:v1:bbmalaska");
		            tokenCache.clearToken("urn:bbid:v1:sipalaska");
		            tokenCache.clearToken("urn:bbid:v1:bbmchannels-alaska");
		            tokenCache.clearToken("urn:bbid:v1:dreams-ad-alaska");
		            tokenCache.clearToken("urn:bbid:v1:dreams-tag-alaska");
		            tokenCache.clearToken("urn:bbid:v1:icrs-xplatform");
		            tokenCache.clearToken("urn:bbid:v1:gist-xplatform");
		            //Clear individual blacklist from storage
		            blockedTokens.clearAllTokenInList(1);
		            // clear the back off list
		            blockedTokens.clearAllTokenInList(2);
		            
		            // Listeners are notified while both locks are still held, so a listener that
		            // waits on another thread needing storage or tokenCache would stall here.
		            NotificationManager.notify(IDS_IDENTITY_CHANGE_NOTIFY, IdsResult.IDS_USER_COULD_NOT_BE_AUTHENTICATED, null);
	          }
			}
			
		} finally {
		
	        Ln.t("exit IDS.ids_clear_identity");
		}
		// Returns 0 on every normal exit; an exception from the storage calls would propagate
		// instead.
		return 0;
    }

    /**
     * Tell the id library that there is an Activity context available in which to 
     * present control flow to the user.
     * 
     * @param context
     * @param startActivityFlags
     */
    public static void setActivityContext(Context context, int startActivityFlags) {
        Ln.t("enter IDS.setActivityContext startActivityContext=%s startActivityFlags=%x",
                context, startActivityFlags);
        IDS.startActivityContext( context, startActivityFlags);
    }

    /**
     * Only traces; the real setup happens in init or init_with_ecosystem.
     */
    public static int ids_initialize() {
        Ln.t("enter IDS.ids_initialize");
        Ln.t("exit IDS.ids_initialize");
        
        return 0;
    }

    /**
     * Initialize the library for the given ecosystem; unknown ecosystems fall back to production.
     *  
     * @param context                                 context of the sponsor application.  This must be the
     *                                                application context because the IDS needs to be
     *                                                persistent beyond the lifecycle of the one running
     *                                                Activity.
     * @param ecosystemParam                          string to pass as OPT_ECOSYSTEM
     */
    public static synchronized void init_with_ecosystem(Context context, String ecosystemParam) {

    	// Synchronized on the class together with init, so concurrent first calls run
    	// initEcosystem only once. Later calls return at the initialized check even with a
    	// different ecosystem, which keeps the first choice unless ids_set_option changes it.
    	IDS.initEcosystem(context, ecosystemParam);
    }
    
    /**
     * Initialize the library for the production ecosystem.
     * 
     * @param context                                 context of the sponsor application.  This must be the
     *                                                application context because the IDS needs to be
     *                                                persistent beyond the lifecycle of the one running
     *                                                Activity.
     */
    public static synchronized void init(Context context) {
        
    	Ln.i("Default init has been called --- setting the env corresponding to branch");    
    	// The class lock is reentrant, so this nested synchronized call does not block while init
    	// already holds it.
    	init_with_ecosystem(context, IDS_ECOSYSTEM_PRODUCTION);
    }

    /**
     * Notification handlers should call this function if the ids library has problems
     * 
     * @param t
     */
    public static void logException(Throwable t) {
        Ln.e(t, "Exception in JNI, or unhandled Java Throwable");
    }

    /**
     * Register for notifications and or cancel notifications
     * 
     * @param registrant                   ID of the app that is registering for notifications
     * @param command                      notification type
     * @param notification_id              IDS_NOTIFY_START to register, IDS_NOTIFY_STOP to unregister
     * @param callback                     receives the notifications
     * @return                             the result of the registration, -1 on failure
     */
    public static int ids_register_notifier(Object owner, 
            String registrant, 
            int command, 
            int notification_id,
            String caller,
            INotificationCallback callback) {
        Ln.i("ids_register_notifier - type %d, flags %d caller %s", command, notification_id, registrant);
        int retval = -1;

        // notification_id picks the action: 0 adds and 1 removes the notifier for the given
        // command. Any other value, or a null or empty registrant, returns -1 and changes nothing.
        if (registrant != null && !registrant.isEmpty()) {                
            if (notification_id == 0) {
                retval = NotificationManager.addNotifier(command, registrant, callback);
                
            }
            else if (notification_id == 1) {
              retval = NotificationManager.removeNotifier(command, registrant, callback);
        
            } 
            else {
                Ln.i("ids_register_notifier - flags not recognized %d", notification_id);
            }
        }
        else {
            Ln.i("ids_register_notifier - clientID null");
        }

        return retval;
    }
    
    
    /**
     * Set options that affect ID component behavior
     * 
     * @param option
     * @param value
     * @return 0 on success, -1 for an unsupported option or value
     */
    public static int ids_set_option(int option, String value) {
        return setOption(option, value);
    }

    public static void ids_shutdown() {
        // Only traces; the worker thread, storage and caches stay as they are.
        Ln.t("enter IDS.ids_shutdown");
        Ln.t("exit IDS.ids_shutdown");
    }

    /**
     * Not supported; always returns -1.
     */
    public static int ids_register_provider(String other_name) {
        Ln.t("enter IDS.ids_register_provider");
        Ln.t("exit IDS.ids_register_provider");
        
        return -1;
    }

    public static int ids_cancel_challenge() {
        Ln.t("enter IDS.ids_cancel_challenge");
        return cancelChallenge();
    }

    /**
     * Start the process of establishing the Web identity for a user.
     * 
     * @param owner                             caller defined object
     * @param challengeType                     IDS_BBID_AUTH_USER or IDS_BBID_TRIGGER_EMAIL_CONF
     * @param callback                          function for responding to success
     * @param failureCallback                   function for responding to failure
     * @param requestId                         ties responses to requests
     * @return
     */
    public static int ids_challenge(Object owner, int challengeType, IChallengeCallback callback, IFailureCallback failureCallback, RequestId requestId) {
        Ln.t("enter IDS.ids_challenge request_id=%s challenge_type=%s", requestId, challengeType);
        return doChallenge(owner, challengeType, callback, failureCallback, requestId);
    }
    
    private static int cancelChallenge() {
        try {
            // Passes the application context to LoginActivity.cancelChallenge and returns 0;
            // challengeLock is not touched here.
            LoginActivity.cancelChallenge(appContext);
        } finally {
            Ln.t("exit IDS.ids_cancel_challenge");
        }

        return 0;
    }

    /**
     * Get user properties
     * 
     * @param owner 
     * @param property_type
     * @param property_array    refer to Property definition
     * @param callback          function for responding to success
     * @param failureCallback   function for responding to failure
     */
    public static int ids_get_properties(Object owner, 
                                         int property_type, 
                                         String[] property_array, 
                                         IGetPropertiesCallback callback, 
                                         IFailureCallback failureCallback,                                         
                                         RequestId requestId) {
    	return getProperties(owner, property_type, property_array, callback, failureCallback, requestId);
    }

    
    public static int ids_get_properties_from_cache(
			Object owner, 
			int propertyType,
			String[] propArray,
			PropertyResponseData returnHolder, 
			RequestId requestId) {
	
    	// A synchronous cache read that fills returnHolder instead of calling back. errorCode is
    	// IDS_USER_IS_NOT_AUTHENTICATED when there is no request token, -1 when properties are
    	// expired or none match, and 0 with the properties otherwise. The return value is 0 only
    	// on success. The server is not contacted, and expired properties are not cleared here,
    	// unlike in doGetProperties.
    	int ret = -1;
		
		synchronized(getStorage()) {
		
			
			if( getStorage().getReqToken() == null ) {                    
				
				Ln.i("ids_get_properties_from_cache - request_id=%s no reqToken", requestId);
				returnHolder.errorCode = IdsResult.IDS_USER_IS_NOT_AUTHENTICATED;
			}
			else {
				
				
				if(getStorage().isPropertyValid()) {
			
					//Collect properties from storage
					Property[] prop = null;
										
					prop = getStorage().getUserProperties(propArray);
					
					if(prop != null && prop.length > 0) {
					
						Ln.i(
				                "ids_get_properties_from_cache - request_id=%s - Properties[%d] Found in storage !", 
				                requestId, 
				                prop.length);
						
						for( int idx = 0; idx < prop.length ; idx++ )
						{
							if( prop[idx].name.equals("urn:bbid:uid"))
								Ln.i("ids_get_properties_from_cache - UID from cache (hashed) : " + CryptoUtils.hashEcoid(prop[idx].value));
						}
						
						returnHolder.properties = prop;
						returnHolder.errorCode = 0;

						ret = 0;
					}
					else { 
						Ln.e(
				                "ids_get_properties_from_cache - request_id=%s - Properties could not be retrieved from storage",                            
				                requestId);

						returnHolder.errorCode = -1;
					}
					
				}
				else{
					Ln.w(
			                "ids_get_properties_from_cache - request_id=%s - Properties not found or cache validity expired !",                            
			                requestId);
					returnHolder.errorCode = -1;
				}
			}
			
			return ret;
		}
	}
    
    /**
     * Get the contents of a token, by type
     * 
     * @param owner
     * @param type
     * @param applies_to
     * @param callback
     * @param failureCallback
     * @param requestId
     */
    public static int ids_get_token( Object owner,
            String type,
            String applies_to,
            IGetTokenCallback callback,
            IFailureCallback failureCallback,
            RequestId requestId) {
        
        return getToken( owner, type, applies_to, callback, failureCallback, requestId);
    }

    public static int ids_get_token_from_cache( Object owner,
			String type,
			String applies_to,
			TokenResponseData returnHolder,
			RequestId requestId) {

    	// Fills returnHolder from the in-memory cache only. errorCode is 0 with the token and
    	// params on a hit, IDS_USER_IS_NOT_AUTHENTICATED when no request token is stored, and -1
    	// otherwise. The return value is 0 only on a hit, and an entry that is valid but
    	// incomplete is cleared, as in doGetToken. The supported applies-to check and the
    	// blacklist check are not applied here.
    	int ret = -1;
    	// Starts at -1, so any path that does not set it reports a failure.
    	returnHolder.errorCode = -1;
    	
    	Ln.t("enter IDS.ids_get_token_from_cache request_id=%s type=%s appliesTo=%s",
    			requestId,
                type,
                applies_to);
    	
    	String reqTknType= TokenTempCache.getTokenName(applies_to);
    	
    	// Check if we even have a req token
		if (getStorage().getReqToken() == null) {
			Ln.i(
	                "ids_get_token_from_cache request_id=%s - no reqToken", requestId);
				returnHolder.errorCode = IdsResult.IDS_USER_IS_NOT_AUTHENTICATED;
		}
		else{			
			synchronized(tokenCache){
			//Check if the keys are in cached temporary token
			if(tokenCache.isTokenValid(applies_to))
			{
				Ln.i(
		                "ids_get_token_from_cache - request_id=%s - a valid %s is found in cache",                            
		                requestId, reqTknType);
				
				String token = tokenCache.getToken(applies_to);                    
				TokenParam[] param = tokenCache.getTokenParams(applies_to);
				
				if(token != null && param != null)
				{
					returnHolder.token = token;
					returnHolder.params = param;
					returnHolder.errorCode = 0;
					return 0;
				}

				Ln.e(
		                "ids_get_token_from_cache - request_id=%s - problem during retrieval of %s from cache",                            
		                requestId, reqTknType);
				
				//Clear the token information from the cache
				tokenCache.clearToken(applies_to);
				
				returnHolder.errorCode = -1;

			}
			
			} //sync tokenCache
			
			Ln.w("ids_get_token_from_cache - request_id=%s - Token type %s could not be found in cache",requestId, reqTknType);
	}
		
		return ret;
	}
    
    
    /**
     * Tell the id library that you want it to remove a token
     * 
     * @param owner                             caller defined object
     * @param clear_token_flags                 type of the token
     * @param applies_to                        token to clear
     * @param callback                          function for clear token callback
     * @param failureCallback                   IFailureCallback callback       
     * @param requestId                         request id to handle
     * @return
     */
    public static int ids_clear_token(Object owner,
            String clear_token_flags,
            String applies_to,
            IClearTokenCallback callback,
            IFailureCallback failureCallback,
            RequestId requestId) {
        Ln.t("enter IDS.ids_clear_token request_id=%s type=%s appliesTo=%s",
                requestId,
                clear_token_flags,
                applies_to);
        return clearToken(owner, clear_token_flags, applies_to, callback, failureCallback, requestId);
    }
    
    /**
     * Start the process of managing the web identity for a user.
     * 
     * @param owner             caller defined object
     * @param flags             manage identity type
     * @param callback          function for responding to success
     * @param failureCallback   function for responding to failure
     * @param requestId 		id handling in response and callback
     * @return success code for manage Identity
     */
    public static int ids_manage_identity(Object owner,
            int flags,
            IManageIdentityCallback callback,
            IFailureCallback failureCallback,
            RequestId requestId) {
        
        return doManageIdentity(owner, flags, callback, failureCallback, requestId);
    }
    
    public static String hashEcoId(String attribute) {
        // Gives callers the same hash used when UID values are logged, so they can compute the
        // value that appears in log lines.
        return CryptoUtils.hashEcoid(attribute);
     }

    /**
     * Clears persisted data only: seven RP token entries by their storage names, user properties,
     * the blacklist, the back-off list and the request back-off record. Nonce data and the request
     * token are not touched here.
     */
    private static void flushStoredUserData() {
        Ln.w("flushAllStoredUserData - Clearing all the stored RP tokens, user prop, black and back off lists");
        getStorage().clearRpTokenInfo("BBM_TOKEN");
        getStorage().clearRpTokenInfo("SIP_TOKEN");
        getStorage().clearRpTokenInfo("CHANNELS_TOKEN");
        getStorage().clearRpTokenInfo("DREAMS_ADS_TOKEN");
        getStorage().clearRpTokenInfo("DREAMS_TAG_TOKEN");
        getStorage().clearRpTokenInfo("ICRS_XPLAT_TOKEN");
        getStorage().clearRpTokenInfo("GIST_XPLAT_TOKEN");
        getStorage().clearUserProperties();
        getStorage().clearBlackList();
        getStorage().clearBackOffList();
        getStorage().clearRequestBackOff();
    }

    /**
     * Once tokenCache exists, clears the seven in-memory tokens along with the user properties,
     * blacklist and back-off list in storage. Before init creates the cache, it falls back to
     * flushStoredUserData. The first branch leaves the stored RP token entries and the request
     * back-off record unchanged.
     */
    private static void flushCachedUserData() {
        if (tokenCache != null) {
            Ln.w("flushAllCachedUserData - Clearing all the stored RP tokens, user prop, black and back off lists");
            tokenCache.clearToken("urn:bbid:v1:bbmalaska");
            tokenCache.clearToken("urn:bbid:v1:sipalaska");
            tokenCache.clearToken("urn:bbid:v1:bbmchannels-alaska");
            tokenCache.clearToken("urn:bbid:v1:dreams-ad-alaska");
            tokenCache.clearToken("urn:bbid:v1:dreams-tag-alaska");
            tokenCache.clearToken("urn:bbid:v1:icrs-xplatform");
            tokenCache.clearToken("urn:bbid:v1:gist-xplatform");
            getStorage().clearUserProperties();
            getStorage().clearBlackList();
            getStorage().clearBackOffList();
        } else {
            flushStoredUserData();
        }
    }

}
