/*
 * Runs the manage-account web flow in a `WebView`. It posts a signed `id_token` request to the
 * server's `manageAccount` path, then watches every navigation for the redirect URI, whose state
 * or error parameters decide the outcome. `onSucceeded` and `onFailed` only store a `finishAction`
 * and call `finish()`; `onDestroy` runs that action, so each activity reports exactly once. There
 * are two launch modes. With an `IDS_NEXT_INTENT` extra, the activity takes `IDS.challengeLock`,
 * reads its credentials from storage and forwards the result in that intent. When launched
 * internally by `startEditView`, it reads everything from extras and reports through
 * `ManageIdentityListener`.
 */
package com.garrobex.ids;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EditActivity extends WebActivity {

    /**
     * When non-null, this selects next-intent mode, both in `onCreate` and when any finish action
     * runs.
     */
    Intent nextIntent = null;

    /**
     * The outcome reported when the activity is destroyed without one being set. It is volatile
     * because WebView callbacks replace it while `onDestroy` reads it.
     */
    private volatile Runnable finishAction = createFailureAction(
            IdsResult.IDS_DEFAULT_ERROR, "EditActivity failed on unknown reason");

    public EditActivity() {
        super("EditActivity");
    }

    /**
     * This method has no `isFinishing` guard. A later success, such as the back press or the same
     * redirect seen by both WebView hooks, replaces whatever action was set before.
     */
    private synchronized void onSucceeded() {
        Ln.t("EditActivity succeeded request_id=%s", requestId);

        finishAction = new Runnable() {
            public void run() {
                if ( nextIntent != null ) {
                    Ln.t("EditActivity - succeed request_id=%s - Releasing challenge semaphore", requestId);
                    // In next-intent mode the semaphore taken in `onCreate` is released before the
                    // next activity starts, so that activity can start another challenge.
                    IDS.challengeLock.release();
                    nextIntent.putExtra("IDS_ACTIVTY_RESULT", 0);
                    startActivity( nextIntent );
                } else
                {
                    ManageIdentityListener.manageIdentitySucceeded(EditActivity.this, requestId, 1);
                }
            }
        };
      finish();
    }

    /**
     * Synchronised with `onSucceeded`, so concurrent WebView callbacks cannot interleave their
     * updates to `finishAction`.
     */
    private synchronized void onFailed(int errorCode, String info) {
        // A load error after the redirect has finished the activity keeps the result already set.
        if (isFinishing()) {
            return;
        }
        Ln.t("EditActivity failed request_id=%s result=%d info=%s",
                             requestId, errorCode, info);
        finishAction = createFailureAction(errorCode, info);
        finish();
    }

    /**
     * The returned action reads `nextIntent` when it runs, not when it is created. The default
     * built in the field initialiser therefore follows whichever mode `onCreate` later sets.
     */
    private Runnable createFailureAction(final int errorCode, final String info) {

        return new Runnable() {
            public void run() {
                if ( nextIntent != null ) {
                    Ln.t("EditActivity with Intent failed request_id=%s result=%d info=%s",
                            requestId, errorCode, info);
                    // `IDS_BUSY` comes only from the failed `tryAcquire` in `onCreate`, where this
                    // activity never held the lock. Releasing in that case would free a lock owned
                    // by the pending flow.
                    if ( errorCode != IdsResult.IDS_BUSY ) {
                        Ln.t("EditActivity - fail request_id=%s - Releasing challenge semaphore", requestId);
                        IDS.challengeLock.release();
                    }
                    nextIntent.putExtra( "IDS_ACTIVTY_RESULT",  errorCode );
                    nextIntent.putExtra( "IDS_ACTIVTY_INFO",    info );
                    startActivity( nextIntent );
                }
                else {
                    ManageIdentityListener.manageIdentityFailed(EditActivity.this, requestId, errorCode, info);
                }
            }
        };
    }

    /**
     * Returns true whenever `url` starts with `redirectUri`, ignoring case, whether the outcome is
     * success or failure. `shouldOverrideUrlLoading` uses that value to stop the WebView from
     * loading the redirect.
     */
    private boolean handleRedirect(String redirectUri, String url) {
        boolean isRedirect = false;
        if (url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
            // check for the Edit Identity reply
            isRedirect = true;
            Ln.t("EditActivity request_id=%s done", requestId);
            Ln.d("EditActivity request_id=%s done: %s", requestId, url);
            Uri uri = Uri.parse(url);
            String state = uri.getQueryParameter("state");
            if (state != null) {
                // Only the literal state sent in the post body counts as success. Any other state
                // value fails the flow.
                if (state.equals("manageAccount")) {
                    Ln.t("EditActivity request_id=%s STATE INFO MATCHED - calling success", requestId);
                    onSucceeded();
                }
                else {
                    Ln.e("EditActivity request_id=%s NO STATE INFO found: %s", requestId, url);
                    onFailed(IdsResult.IDS_DEFAULT_ERROR, "State parameter does not match the original manage account request");
                }
            }
            else {
                // With no state present, the outcome comes from the numeric `error` parameter. A
                // missing `error` also lands in the catch below, because parsing null throws
                // `NumberFormatException`.
                String error = uri.getQueryParameter("error");
                String errorDescription = uri.getQueryParameter("error_description");
                int intErrCode;
                try {
                    // a small number of errors do not indicate failure, these will be handled below
                    intErrCode = Integer.parseInt(error);
                } catch (NumberFormatException e) {
                    onFailed(IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "Result error '" + error + "' is not a valid integer");
                    return true;
                }

                // For example, `error=70025&error_description=expired` gives the details "70025:
                // expired" and maps to `IDS_USER_NO_LONGER_VALID`.
                String details = (intErrCode + ": " + ((errorDescription != null)?(errorDescription):("no error description")));

                // map the server error codes to result codes
                switch (intErrCode)  {
                    case 70012 :
                    case 70030 :
                    case 70038 :
                        Ln.w("EditActivity request_id=%s Request Failed with server error : %d", requestId, intErrCode);
                        onFailed(IdsResult.IDS_USER_IS_NOT_AUTHENTICATED, details);
                        break;

                    case 70025 :
                    case 70039 :
                        Ln.w("EditActivity request_id=%s Request Failed with server error : %d", requestId, intErrCode);
                        onFailed(IdsResult.IDS_USER_NO_LONGER_VALID, details);
                        break;

                    case 70050 :
                        Ln.w("EditActivity request_id=%s Request Failed with server error : %d", requestId, intErrCode);
                        onFailed(IdsResult.IDS_DEFAULT_ERROR, details);
                        break;

                    case 70051:
                        // A cancelled manage account request is treated as a successful operation
                        Ln.t("EditActivity request_id=%s MANAGEACCOUNT_CANCELLED - calling success", requestId);
                        onSucceeded();
                        break;

                    default:
                        Ln.w("EditActivity request_id=%s Request Failed with server error : %d", requestId, intErrCode);
                        onFailed(IdsResult.IDS_DEFAULT_ERROR, details);
                        break;
                }
            }
        }
        return isRedirect;
    }

    /**
     * Launches the activity in internal mode. `FLAG_ACTIVITY_NEW_TASK` lets the caller be a
     * non-activity context. The `CALLER` value "IDS_INTERNAL" is what `onCreate` requires before
     * it accepts a launch without a next intent.
     */
    public static void startEditView(Context context, RequestId requestId, Uri baseUri, String clientId, String appGuid,String redirectUri, String prevClientNonce, String prevServerEntropy, String nextReqToken, String userAgent) {
        context.startActivity(new Intent().setClass(context, EditActivity.class).
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).
                putExtra("com.garrobex.ids.REQUEST_ID", requestId).
                putExtra("com.garrobex.ids.BASE_URI", baseUri).
                putExtra("com.garrobex.ids.CLIENT_ID", clientId).
                putExtra("com.garrobex.ids.APP_GUID", appGuid).
                putExtra("com.garrobex.ids.REDIRECT_URI", redirectUri).
                putExtra("com.garrobex.ids.PREV_CLIENT_NONCE", prevClientNonce).
                putExtra("com.garrobex.ids.PREV_SERVER_ENTROPY", prevServerEntropy).
                putExtra("com.garrobex.ids.NEXT_REQTOKEN", nextReqToken).
                putExtra("com.garrobex.ids.USER_AGENT", userAgent).
                putExtra("com.garrobex.ids.CALLER", "IDS_INTERNAL"));

    }

    @Override
    public void onBackPressed() {
        // A back press reports success before `super` finishes the activity. The later `onDestroy`
        // therefore runs the success action.
        Ln.t("EditActivity request_id=%s onBackPressed -- Exiting webview and calling it as success", requestId);
        onSucceeded();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri baseUri;
        String clientId, appGuid, redirectUri, prevClientNonce, prevServerEntropy, nextReqToken, userAgent;

        final Intent intent = getIntent();
        // The presence of this extra alone decides the mode and where every credential below comes
        // from.
        nextIntent = intent.getParcelableExtra("IDS_NEXT_INTENT");

        if ( nextIntent != null ) {
            // A new id is generated in this mode because the launching intent carries none.
            requestId = new RequestId();    // Generate Request Id

            // If next intent is available then manage identity flow
            // based on next Intent will be ahead
            if ( !IDS.challengeLock.tryAcquire() ) {
                Ln.w("EditActivity request_id=%s onCreate With next Intent : Cannot continue Challenge/Manage is already pending", requestId);
                onFailed( IdsResult.IDS_BUSY, "A login/edit activity is already pending.");
                return;
            }
            Ln.t("EditActivity - onCreate request_id=%s - Acquired challenge semaphore", requestId);

            // Reading under the storage lock returns the request token, session key, app GUID,
            // nonce and entropy as one consistent set, even if a challenge is saving new values
            // concurrently.
            synchronized (IDS.getStorage()) {
                nextReqToken = IDS.getStorage().getReqToken();
                if (nextReqToken == null) {
                    Ln.w("EditActivity request_id=%s onCreate With next Intent : No existing Request Token", requestId);
                    // The lock is already held here. The failure action releases it because the
                    // code is not `IDS_BUSY`.
                    onFailed(IdsResult.IDS_USER_IS_NOT_AUTHENTICATED, "Request token not found, cannot proceed with manage account intent");
                    return;
                }

                // Retrieve other parameters for successful manage identity

                clientId = IDS.getStorage().getSessionKey();
                appGuid  = IDS.getStorage().getAppGuid();
                prevClientNonce = IDS.getStorage().getNonce();
                prevServerEntropy = IDS.getStorage().getServerEntropy();
            }

            redirectUri = IDS.getRedirectUri();
            baseUri = IDS.getServerUri();
            userAgent = IDS.getUserAgent();
            Ln.t("EditActivity request_id=%s onCreate With next Intent", requestId);
        }
            else
        {

                String callerType = intent.getStringExtra("com.garrobex.ids.CALLER");
                // An external launch without a next intent is closed with an empty action, so
                // neither a next intent nor `ManageIdentityListener` receives anything.
                if (callerType == null || !callerType.equals("IDS_INTERNAL")) {
                    Ln.e("EditActivity - ERROR - next intent not present and this activity is not ivoked internally - ignore silently");
                    finishAction = new Runnable() {
                        public void run() {
                        }
                    };
                    finish();
                    return;
                }

                requestId = (RequestId) intent.getSerializableExtra("com.garrobex.ids.REQUEST_ID");
                baseUri = (Uri) intent.getParcelableExtra("com.garrobex.ids.BASE_URI");
                clientId = intent.getStringExtra("com.garrobex.ids.CLIENT_ID");
                appGuid = intent.getStringExtra("com.garrobex.ids.APP_GUID");
                nextReqToken = intent.getStringExtra("com.garrobex.ids.NEXT_REQTOKEN");
                redirectUri = intent.getStringExtra("com.garrobex.ids.REDIRECT_URI");
                prevClientNonce = intent.getStringExtra("com.garrobex.ids.PREV_CLIENT_NONCE");
                prevServerEntropy = intent.getStringExtra("com.garrobex.ids.PREV_SERVER_ENTROPY");
                userAgent = intent.getStringExtra("com.garrobex.ids.USER_AGENT");

                Ln.t("EditActivity request_id=%s onCreate", requestId);
        }

        setCurrentRequestId(requestId);

        final WebView webView = new WebView(this);
        setContentView(webView);

        // Cookies are cleared for this request before any page loads, and then each URL the
        // WebView requests is passed to the tracker.
        cookieTracker = new CookieTracker();
        cookieTracker.setAcceptCookies();
        cookieTracker.clearCookies(requestId);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Ln.w("onReceivedError errorCode=%d description=%s failingUrl=%s", errorCode, description, failingUrl);
                onFailed(IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Ln.e("EditActivity onReceivedSslError Request id = %d, SSL error code = %d",
                        requestId.getRequestId(), error.getPrimaryError());

                // An SSL error aborts the edit flow
                onFailed(IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "EditActivity SSL Error code = " + error.getPrimaryError());

            }


            // Every resource request is checked for the redirect here, including those that never
            // reach `shouldOverrideUrlLoading`. Returning null lets the WebView load the resource
            // normally.
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Ln.d("Intercept? " + url);
                cookieTracker.trackUrl(url);
                handleRedirect(redirectUri, url);
                return null;
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Ln.d("Override? " + url);
                cookieTracker.trackUrl(url);
                boolean overridden = false;
                Uri uri = Uri.parse(url);
                String requestHost = uri.getHost();
                // Links to this one exact host open in an external viewer. Returning true keeps
                // them out of the WebView, even when no activity can handle the link.
                if (requestHost != null && requestHost.matches("^www\\.blackberry\\.com$")) {
                    Ln.t ("Override [edit flow] - Opening the URL in external browser");
                    // Forward them to the browser to deal with.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                    catch (android.content.ActivityNotFoundException ex) {
                        Ln.w( ex, "Override [Edit flow] - Exception during opening external browser - ActivityNotFoundException");
                    }
                    overridden = true;
                } else {
                    overridden = handleRedirect(redirectUri, url);
                }

                return overridden;
            }
        });

        String postUrl = baseUri.buildUpon().appendPath("manageAccount").build().toString();

        // compute the post body
        String clientIdentity = clientId + ":" + appGuid + ":" + prevClientNonce;

        PostBody eidPostBody = new PostBody();
        eidPostBody.add("grant_type", "id_token");
        eidPostBody.add("id_token", nextReqToken);
        eidPostBody.add("redirect_uri", redirectUri);
        eidPostBody.add("state", "manageAccount");

        // create the client secret
        String clientSecret = null;
        try {
            // The key comes from the entropy and nonce of the previous challenge. The signature
            // covers the identity, ":" and the four body fields, in the order they were added.
            // `client_secret` is appended only after signing, so it is not part of the signed
            // text.
            byte[] tokenSecret = CryptoUtils.createTokenSecret(prevServerEntropy, prevClientNonce);
            clientSecret = CryptoUtils.computeSignature(clientIdentity + ":" + eidPostBody.getString(), tokenSecret);
        }
        catch (CryptoException e) {
            Ln.e("EditActivity request_id=%s Crypto exception while creating signature for ManageIdentity post operation", requestId);
            onFailed(IdsResult.IDS_DEFAULT_ERROR,"Crypto exception while creating signature for ManageIdentity");
            return;
        }
        // This produces "c:g:n:" followed by the base64 HMAC, so the server receives the identity
        // in clear text alongside the signature.
        eidPostBody.add("client_secret", clientIdentity + ":" + clientSecret);
        Ln.d("postUrl %s", postUrl);

        webView.getSettings().setUserAgentString(userAgent);
        webView.postUrl(postUrl, StringUtils.encodeUtf8(eidPostBody.getString()));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish runs the outcome. A destroy without finishing, such as a
        // configuration change, reports nothing.
        if ( isFinishing() ) {
            finishAction.run();
        }
    }
}
