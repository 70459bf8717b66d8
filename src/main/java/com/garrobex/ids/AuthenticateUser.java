/*
 * Runs one challenge for a request id. It refuses when the blocked-token list reports the request
 * as blocked, then pings the server. Only when both pass does it show the challenge and wait,
 * refreshing the token when that returns true. Each early failure reports
 * IDS_ERROR_WHILE_CONTACTING_SERVICE to failureCallback and returns. Any Throwable escaping these
 * steps is reported with IDS_DEFAULT_ERROR and its text.
 */
package com.garrobex.ids;

/**
 * Challenge worker. The finally block always releases challengeLock, on the early returns as well
 * as on success and on exceptions.
 */
final class AuthenticateUser implements Runnable {
    /**
     * getRequestId is used for the blocked check and the failure callbacks, but the object itself
     * is passed to pingServer, the challenge and the refresh.
     */
    final RequestId requestId;
    final IFailureCallback failureCallback;
    final Object context;
    final IChallengeCallback challengeCallback;
    /**
     * Passed only to showChallengeAndWait; failureCallback is the one this class calls for its own
     * failures.
     */
    final IFailureCallback tokenFailureCallback;

    AuthenticateUser(RequestId requestId, IFailureCallback failureCallback, Object context, IChallengeCallback challengeCallback, IFailureCallback tokenFailureCallback) {
        this.requestId = requestId;
        this.failureCallback = failureCallback;
        this.context = context;
        this.challengeCallback = challengeCallback;
        this.tokenFailureCallback = tokenFailureCallback;
    }

    @Override
    public void run() {
        Ln.t("enter IDS.do_challenge request_id=%s", this.requestId);
        try {
            // A non-zero value means requests are currently blocked. It is put into the failure
            // text as an HTTP status.
            int blockStatus = IDS.getBlockedTokens().isRequestBlocked(this.requestId.getRequestId());
            if (blockStatus != 0) {
                Ln.w("ids_challenge - request_id=%s - requests are blocked, http status ", this.requestId, blockStatus);
                // Example: a block status of 503 gives the text "HTTP-status 503 : Requests
                // blocked due to server error/under maintenance".
                this.failureCallback.call(this.requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "HTTP-status " + blockStatus + " : Requests blocked due to server error/under maintenance");
                return;
            }
            int pingResult = IDS.pingServer(this.requestId);
            if (pingResult != 0) {
                Ln.w("pingServer request_id=%s failed", this.requestId);
                String errorMessage = "pingServer failed";
                // A pingServer result of -2 is reported as a CA trust failure. Any other non-zero
                // result gets the generic message.
                if (pingResult == -2) {
                    errorMessage = "CA trust cannot be established";
                }
                this.failureCallback.call(this.requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, errorMessage);
                return;
            }
            // A refresh is attempted only when showChallengeAndWait returns true. A refresh error
            // is only logged and never reaches failureCallback.
            if (IDS.showChallengeAndWait(this.context, this.challengeCallback, this.tokenFailureCallback, this.requestId)) {
                Ln.t("enter IDS.do_refresh_token request_id=%s", this.requestId);
                try {
                    IDS.refreshToken(this.requestId);
                } catch (Throwable t) {
                    Ln.e(t, "Uncaught Throwable from IDS.do_refresh_token request_id=%s", this.requestId);
                } finally {
                    Ln.t("exit IDS.do_refresh_token request_id=%s", this.requestId);
                }
            }
        } catch (Throwable t) {
            Ln.e(t, "Uncaught Throwable in IDS.do_challenge request_id=%s", this.requestId);
            // The Throwable's toString, its class name plus message, becomes the failure text.
            this.failureCallback.call(this.requestId.getRequestId(), IdsResult.IDS_DEFAULT_ERROR, t.toString());
        } finally {
            IDS.challengeLock.release();
            Ln.t("exit IDS.do_challenge request_id=%s", this.requestId);
        }
    }
}
