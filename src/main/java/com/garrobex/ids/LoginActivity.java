/*
 * Runs a web sign-in: it posts the client credentials to the server's authorize endpoint inside a
 * WebView, then watches each URL the WebView loads until one starts with the redirect URI. It can
 * be started in two ways. With an IDS_NEXT_INTENT extra, it takes the shared IDS challenge lock
 * and reads credentials from IDS storage. When it completes, it stores the result, starts a token
 * refresh, releases the lock and launches the next intent with the result. When started by
 * startChallenge, it takes everything from intent extras and reports through ChallengeListener.
 * The finished flag makes sure the result is passed back once.
 */
package com.garrobex.ids;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** An Activity object used to log in. */
public class LoginActivity extends WebActivity
{
    public LoginActivity()
    {
        // The static TAG is a compile-time constant, so it is available here before the instance
        // fields are initialized.
        super(TAG);
    }

    /**
     * Non-null only when started with a next intent. It is set in onCreate and checked later to
     * choose between that mode and the listener mode.
     */
    private Intent nextIntent = null;

    /**
     * startChallenge writes the challenge code under this key and onCreate reads it back.
     */
    public static final String EXTRA_CHALLENGE_CODE = "com.garrobex.ids.EXTRA_CHALLENGE_CODE";

    /** Called by the broadcast receiver when a CANCEL_CHALLENGE message arrives. */
    final void cancel()
    {
        // Takes the same path as any other failure, so in next-intent mode the lock is also
        // released and the next intent is started.
        Ln.t("LoginActivity request_id=%s cancelChallenge", requestId);
        finishWithResult(IdsResult.IDS_DEFAULT_ERROR, "Canceled by ids_cancel_challenge");
    }

    private static final String TAG = "LoginActivity";

    /**
     * One value per activity instance. It is added to the posted client_secret and passed to the
     * success handler, so both carry the same nonce.
     */
    private final String nonce = Entropy.generateNonce();

    /** Set once the result has been passed back and the activity finished. */
    private boolean finished = false;

    /** Return the URL up to its first '?'. */
    private String stripQuery(String s)
    {
        int q = s.indexOf("?");
        return (q != -1) ? s.substring(0, q) : s;
    }

    /** The result of the operation must be passed back exactly once. */
    private void finishWithResult(int res, String error)
    {
        //Handle result based on whether this activity was started with a next intent
        if (nextIntent != null) {
            // In next-intent mode the result goes out as extras on the next intent, not through
            // ChallengeListener.
            Ln.t("LoginActivity with Intent failed request_id=%s result=%d info=%s", requestId, res, error);

            //Release the challenge semaphore, except when a challenge was already pending
            if (res != IdsResult.IDS_BUSY) {
                // IDS_BUSY only comes from onCreate after tryAcquire failed. This instance never
                // held the lock in that case, so it must not release it.
                Ln.t("LoginActivity - fail request_id=%s - Releasing challenge semaphore", requestId);
                IDS.challengeLock.release(); //Make IDS challengeable again
            }

            // The next activity reads the code from IDS_ACTIVTY_RESULT and the text from
            // IDS_ACTIVTY_INFO; on success the code is 0 and no info is set.
            nextIntent.putExtra("IDS_ACTIVTY_RESULT", res);
            nextIntent.putExtra("IDS_ACTIVTY_INFO", error);
            startActivity(nextIntent);
        } else {
            Ln.t("LoginActivity failed request_id=%s result=%d info=%s", requestId, res, error);
            ChallengeListener.challengeFailed(this, requestId, res, error);
        }
        // Set before finish, so onDestroy, which runs later, sees that the result was delivered
        // and does not report a second error.
        finished = true;
        finish();
    }

    private void handleSuccess(String nonce, String token, String secret, String challengeCode)
    {
        if (nextIntent != null) {
            // Locks the storage object, as onCreate does when reading, so the four values are
            // saved together.
            synchronized (IDS.getStorage()) {
                Ln.t("LoginActivity - Storing the req token and do refresh here as it is started by an intent");
                IDS.getStorage().saveChallengeInfo(nonce, token, secret, challengeCode);
            }

            //Refresh the token on a worker, as this activity was started by an intent.

            Ln.t("enter IDS.do_refresh_token request_id=%s", requestId);
            // The refresh is queued before the lock is released and the next intent is started, so
            // it may still be running when the next activity opens. Its failures are only logged.
            IDS.getWorkerExecutor().submit( new Runnable()
            {
                @Override
            public void run()
            {
                Ln.t("Running do_referesh_token as worker from Login Activity");
                try {
                    IDS.refreshToken(requestId);
                }
                catch (Throwable t) {
                    // Catching Throwable keeps any failure from escaping on the worker thread; it
                    // is only logged.
                    Ln.e(t, "Uncaught Throwable from IDS.do_refresh_token request_id=%s", requestId);
                }
                finally {
                    Ln.t("Exit do_referesh_token as worker from Login Activity");
                }
            }
            } );

            //Release the challenge semaphore
            Ln.t("LoginActivity - succeed request_id=%s - Releasing challenge semaphore", requestId);
            IDS.challengeLock.release(); //Make IDS challengeable again
            nextIntent.putExtra("IDS_ACTIVTY_RESULT", 0);
            startActivity(nextIntent);
        } else {
            Ln.t("LoginActivity succeeded request_id=%s", requestId);
            ChallengeListener.challengeSucceeded(this, requestId, 1, nonce, token, secret, challengeCode);
        }
        finished = true;
        finish();
    }

    /** Scan redirected URLs as indication of login success and/or failure; the first report wins. */
    private synchronized boolean handleRedirect(String redirectUri, String url)
    {
        if (!url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
            return false;
        }
        // Both WebView hooks can report the same redirect, and the method is synchronized, so only
        // the first call acts. Later calls just return true.
        if (finished) {
            return true;
        }
        Ln.t("LoginActivity request_id=%s done", requestId);
        Ln.d("LoginActivity - debug request_id=%s done: %s", requestId, url);
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        // A code parameter means success, even if an error parameter is also present.
        if (code != null) {
            // Splits at the first colon only, so "a:b:c" gives token "a" and secret "b:c".
            String[] parts = code.split(":", 2);
            String token = parts[0];
            String secret = parts[1];
            // challengeCode may be null; after the warning it is passed on as null.
            String challengeCode = uri.getQueryParameter("challengecode");
            if (challengeCode == null)
                Ln.w("LoginActivity - RequestId :%d, Response didn't have challenge code", requestId.getRequestId());
            handleSuccess(nonce, token, secret, challengeCode);
        } else {
            String error = uri.getQueryParameter("error");
            String error_description = uri.getQueryParameter("error_description");
            int errorCode;
            String info;
            try {
                // A missing error parameter means parseInt(null), which also throws
                // NumberFormatException. It ends in the catch with "Result error 'null' is not a
                // valid integer".
                errorCode = Integer.parseInt(error);
                // Example: error=5 with no description gives the info "5: no error description".
                info = errorCode + ": " + ((error_description != null) ? error_description : "no error description");
            }
            catch (NumberFormatException ex) {
                // Returns true so the redirect still counts as handled and is not loaded.
                finishWithResult(IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "Result error '" + error + "' is not a valid integer");
                return true;
            }

            // Map the server's user-cancel error to a cancel result
            switch (errorCode) {
            case 70023:
                finishWithResult(IdsResult.IDS_USER_CANCELLED_AUTHORIZATION, info);
                break;

            // Any other numeric code, such as 5, gives a could-not-authenticate result with info.
            default:
                Ln.w("LoginActivity request_id=%s Request Failed with server error : %d", requestId, errorCode);
                finishWithResult(IdsResult.IDS_USER_COULD_NOT_BE_AUTHENTICATED, info);
                break;
            }
        }
        // The true result tells shouldOverrideUrlLoading to stop the WebView from loading the
        // redirect URL.
        return true;
    }

    /**
     * The broadcast carries the permission from resultPermission, so only receivers that hold it
     * get it. The receiver in onCreate in turn only accepts senders that hold the same permission.
     */
    static public void callbackCompleted(Context context)
    {
        Ln.t("LoginActivity sending CALLBACK_COMPLETED");
        // A running LoginActivity responds by finishing, without reporting a result.
        context.sendBroadcast(new Intent("com.garrobex.ids.CALLBACK_COMPLETED"), ChallengeListener.resultPermission(context));
    }

    static public void cancelChallenge(Context context)
    {
        Ln.t("LoginActivity sending CANCEL_CHALLENGE");
        // A running LoginActivity responds through cancel() and ends with the generic error
        // result.
        context.sendBroadcast(new Intent("com.garrobex.ids.CANCEL_CHALLENGE"), ChallengeListener.resultPermission(context));
    }

    /** Called by IDS object to initiate challenged login. */
    static public void startChallenge( Context context, int flags, RequestId requestId, Uri serverUri, String clientId, String appGuid,
            String refreshToken, String challengeCode, String redirectUri, String userAgent)
    {
        // onCreate accepts a listener-mode launch only if the CALLER extra is IDS_INTERNAL. An
        // intent with neither that extra nor a next intent is closed at once. The flags are added
        // as given; FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity.
        Intent intent = new Intent().setClass(context, LoginActivity.class).addFlags(flags).putExtra("com.garrobex.ids.REQUEST_ID", requestId)
                .putExtra("com.garrobex.ids.BASE_URI", serverUri).putExtra("com.garrobex.ids.CLIENT_ID", clientId).putExtra("com.garrobex.ids.APP_GUID", appGuid)
                .putExtra("com.garrobex.ids.NEXT_REQTOKEN", refreshToken).putExtra("com.garrobex.ids.REDIRECT_URI", redirectUri)
                .putExtra("com.garrobex.ids.USER_AGENT", userAgent).putExtra(EXTRA_CHALLENGE_CODE, challengeCode)
                .putExtra("com.garrobex.ids.CALLER", "IDS_INTERNAL");
        context.startActivity(intent);
    }

    //Handle back press: release the challenge lock when started with a next intent, otherwise report cancellation to listeners
    @Override
    public void onBackPressed()
    {
        Ln.t("LoginActivity request_id=%s onBackPressed -- Exiting webview", requestId);
        super.onBackPressed();
        // Going back in next-intent mode releases the lock and closes the activity without
        // starting the next intent, so the next activity is never launched with result extras.
        if (nextIntent != null) {
            Ln.t("LoginActivity - onBackPressed request_id=%s - Releasing challenge semaphore", requestId);
            IDS.challengeLock.release(); //Make IDS challengeable again
            finished = true;
            finish();
        } else {
            // In listener mode, going back is reported as a user cancel.
            finishWithResult(IdsResult.IDS_USER_CANCELLED_AUTHORIZATION, "User pressed back.");
        }
    }

    /**
     * One receiver handles both CANCEL_CHALLENGE and CALLBACK_COMPLETED; onDestroy unregisters it.
     */
    private BroadcastReceiver  cancelReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Listen for cancellation and callback-completed broadcasts
        cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                 String action=intent.getAction();
                 if (action.equals("com.garrobex.ids.CANCEL_CHALLENGE")) {
                     Ln.t("LoginActivity request_id=%s received CANCEL_CHALLENGE", requestId);
                     cancel();
                 }
                 if (action.equals("com.garrobex.ids.CALLBACK_COMPLETED")) {
                     Ln.t("LoginActivity request_id=%s received CALLBACK_COMPLETED", requestId);
                     finish();
                 }
            }
        };
        // Registered before any early return below, so the unconditional unregister in onDestroy
        // always matches a registration.
        registerReceiver(cancelReceiver, new IntentFilter("com.garrobex.ids.CANCEL_CHALLENGE"), ChallengeListener.resultPermission(this), null);
        registerReceiver(cancelReceiver, new IntentFilter("com.garrobex.ids.CALLBACK_COMPLETED"), ChallengeListener.resultPermission(this), null);

        Intent intent = getIntent();
        //Check if this has been started through an intent
        String clientId;
        String userAgent;
        String redirectUri;
        String refreshToken;
        String challengeCode;
        Uri serverUri;
        String clientSecret;

        // The presence of this extra selects next-intent mode; the Intent it holds is the one
        // launched at the end.
        nextIntent = intent.getParcelableExtra("IDS_NEXT_INTENT");
        if (nextIntent != null) {
            //Activity in Intent based challenge support
            //RequestId
            requestId = new RequestId();

            //If a challenge is already pending, abort this one.
            if (!IDS.challengeLock.tryAcquire()) {
                // tryAcquire does not wait. A second concurrent next-intent launch fails at once
                // with IDS_BUSY, and finishWithResult launches its next intent with that code.
                Ln.w("LoginActivity request_id=%s onCreate With next Intent : Cannot continue Challenge is already pending", requestId);
                finishWithResult(IdsResult.IDS_BUSY, "A challenge activity is already pending.");
                return;
            }
            Ln.t("LoginActivity - onCreate request_id=%s - Acquired challenge semaphore", requestId);

            // Get client ID and server URI
            synchronized (IDS.getStorage()) {
                // The four stored values are read while holding the storage lock, so they come
                // from the same save.
                clientId = IDS.getStorage().getSessionKey();
                clientSecret = IDS.getStorage().getAppGuid();
                refreshToken = IDS.getStorage().getReqToken();
                challengeCode = IDS.getStorage().getChallengeCode();
            }
            serverUri = IDS.getServerUri();
            redirectUri = IDS.getRedirectUri();
            userAgent = IDS.getUserAgent();
            Ln.t("LoginActivity request_id=%s onCreate With next Intent", requestId);

        } else {

            //Check who started this Activity
            final String caller = intent.getStringExtra("com.garrobex.ids.CALLER");
            // Listener mode only accepts launches built by startChallenge. Anything else closes
            // quietly with finished set, so onDestroy reports nothing.
            if (caller == null || !caller.equals("IDS_INTERNAL")) {
                Ln.e("LoginActivity - ERROR - next intent not present and this activity is not ivoked internally - ignore silently");
                finished = true;
                finish();
                return;
            }

            //Unpack activity parameters
            requestId = (RequestId) intent.getSerializableExtra("com.garrobex.ids.REQUEST_ID");
            // Uses the same keys startChallenge writes; requestId comes back as a Serializable and
            // serverUri as a Parcelable.
            serverUri = (Uri) intent.getParcelableExtra("com.garrobex.ids.BASE_URI");
            clientId = intent.getStringExtra("com.garrobex.ids.CLIENT_ID");
            clientSecret = intent.getStringExtra("com.garrobex.ids.APP_GUID");
            refreshToken = intent.getStringExtra("com.garrobex.ids.NEXT_REQTOKEN");
            redirectUri = intent.getStringExtra("com.garrobex.ids.REDIRECT_URI");
            userAgent = intent.getStringExtra("com.garrobex.ids.USER_AGENT");
            challengeCode = intent.getStringExtra(EXTRA_CHALLENGE_CODE);
            Ln.t("LoginActivity request_id=%s onCreate", requestId);
        }

        // Passes the request id to the base class before the WebView and cookie steps that use it.
        setCurrentRequestId(requestId); //Set current request id
        final WebView wv = new WebView(this);

        setContentView(wv);

        // Cookies are accepted and then cleared before the first request, so the sign-in starts
        // without cookies from earlier sessions.
        cookieTracker = new CookieTracker();
        cookieTracker.setAcceptCookies();
        cookieTracker.clearCookies(requestId);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient( new WebViewClient()
        {
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
            {
                // A load error ends the attempt with the error description as info; the failing
                // URL is logged without its query.
                Ln.w("onReceivedError errorCode=%d description=%s failingUrl=%s", errorCode, description, stripQuery(failingUrl));
                finishWithResult(IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate problem ends the attempt, with the primary SSL error code in the
                // info text.
                Ln.e("LoginActivity onReceivedSslError Request id = %d, SSL error code = %d",
                              requestId.getRequestId(), error.getPrimaryError());
                finishWithResult(IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "LoginActivity SSL Error code = " + error.getPrimaryError());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {
                // Runs for every resource request, so a redirect is checked even if it never
                // reaches shouldOverrideUrlLoading. Returning null lets the WebView fetch the
                // resource itself.
                Ln.d("Intercept? " + url);
                cookieTracker.trackUrl(stripQuery(url));
                handleRedirect(redirectUri, url);
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Open www.garrobex.com links in the external browser, otherwise check for the redirect.
                //
                Ln.d("Override? " + url);
                cookieTracker.trackUrl(stripQuery(url));
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                // Exact match on one fixed host. Links to it open in an external viewer, and
                // returning true keeps the WebView from loading them. If no app can open the link,
                // the failure is logged and the link is still not loaded.
                if ((host != null) && (host.matches("^www\\.blackberry\\.com$"))) {
                    Ln.d("Override - Opening the URL in external browser");
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        Ln.w(e, "Override - Exception during opening external browser - ActivityNotFoundException");
                    }

                    return true;
                }
                else {
                    // For other URLs this is true only for the redirect, so ordinary pages load in
                    // the WebView.
                    return handleRedirect(redirectUri, url);
                }
            }
        } );
        String postUrl = serverUri.buildUpon().appendPath("authorize").build().toString();

        clientSecret += ":" + nonce;
        // A refresh token takes precedence over a challenge code. With neither, client_secret is
        // just appGuid:nonce. Example: guid "g", nonce "n" and refresh token "r" give "g:n:r".
        if (refreshToken != null) {
            Ln.t("LoginActivity - RequestId : %d, using refresh token for user identification", requestId.getRequestId());
            clientSecret += ":" + refreshToken;
        } else if (challengeCode != null) {
            Ln.t("LoginActivity - RequestId : %d, using challenge code for user identification", requestId.getRequestId());
            clientSecret += ":" + challengeCode;
        } else {
            Ln.t("LoginActivity - RequestId : %d, No user identification found, fresh login ?", requestId.getRequestId());
        }

        // The redirect_uri sent here is the same redirectUri that handleRedirect later matches
        // against.
        String postData = new PostBody()
                .add("client_id", clientId)
                .add("response_type", "code")
                .add("redirect_uri", redirectUri)
                .add("client_secret", clientSecret) //Note client secret is really the app guid:nonce[:refresh token or challenge code] tuple
                .getString();
        Ln.d("body = %s", postData);
        Ln.d("postUrl %s", postUrl);
        wv.getSettings().setUserAgentString(userAgent);
        // postUrl sends the UTF-8 bytes as the body of a POST.
        wv.postUrl(postUrl, StringUtils.encodeUtf8(postData));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells a final close apart from a restart after a configuration change.
        if (this.isFinishing()) {
            Ln.t("LoginActivity request_id=%s onDestroy - Final", requestId);
            if (!finished) {
                // Makes sure a result is passed back even when the activity closes by some other
                // route.
                finishWithResult(IdsResult.IDS_DEFAULT_ERROR, "LoginActivity failed mysteriously");
            }
        } else {
            Ln.t("LoginActivity request_id=%s onDestroy - Might be a restart", requestId);
            if (nextIntent != null) {
                //On restart, release the challenge lock
                Ln.t("LoginActivity request_id=%s onDestroy - Releasing challenge semaphore during restart", requestId);
                // The recreated instance runs onCreate again with the same next intent and must be
                // able to take the lock, so this instance gives it up.
                IDS.challengeLock.release();
            }
        }
        // Runs in both branches, matching the registration in onCreate.
        unregisterReceiver(cancelReceiver);
    }
}
