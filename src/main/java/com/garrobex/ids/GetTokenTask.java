/*
 * Holds a token request's arguments for a worker thread. run wraps IDS.doGetToken in entry and
 * exit logs, and the exit log is in finally so it is written even after a failure.
 */
package com.garrobex.ids;

/**
 * Runs a get-token request off the caller's thread. Any Throwable from doGetToken is reported as
 * IDS_DEFAULT_ERROR under the same request id, so the caller always gets a callback.
 */
final class GetTokenTask implements Runnable {
    final RequestId requestId;
    final Object context;
    final String appliesTo;
    final String tokenType;
    final IGetTokenCallback getTokenCallback;
    final IFailureCallback failureCallback;

    GetTokenTask(RequestId requestId, Object context, String appliesTo, String tokenType, IGetTokenCallback getTokenCallback, IFailureCallback failureCallback) {
        this.requestId = requestId;
        this.context = context;
        this.appliesTo = appliesTo;
        this.tokenType = tokenType;
        this.getTokenCallback = getTokenCallback;
        this.failureCallback = failureCallback;
    }

    @Override
    public void run() {
        Ln.t("enter IDS.do_get_token request_id=%s", this.requestId);
        try {
            // appliesTo and tokenType are forwarded exactly as given. This task does not check
            // them.
            IDS.doGetToken(this.context, this.appliesTo, this.tokenType, this.getTokenCallback, this.failureCallback, this.requestId);
        } catch (Throwable t) {
            Ln.e(t, "Uncaught Throwable in IDS.do_get_token request_id=%s", this.requestId);
            // The info text is the Throwable's toString, meaning its class name followed by any
            // message.
            this.failureCallback.call(this.requestId.getRequestId(), IdsResult.IDS_DEFAULT_ERROR, t.toString());
        } finally {
            Ln.t("exit IDS.do_get_token request_id=%s", this.requestId);
        }
    }
}
