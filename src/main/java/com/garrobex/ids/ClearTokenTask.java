/*
 * Holds the arguments of a clear-token call so a worker thread can run it as a Runnable. run logs
 * entry and exit around IDS.doClearToken, and the exit log sits in finally so it is written even
 * after a failure.
 */
package com.garrobex.ids;

/**
 * Runs a clear-token request off the caller's thread. Any Throwable escaping doClearToken becomes
 * an IDS_DEFAULT_ERROR failure, so the caller always gets a callback.
 */
final class ClearTokenTask implements Runnable {
    final RequestId requestId;
    final Object context;
    final String appliesTo;
    final String tokenType;
    final IClearTokenCallback clearTokenCallback;
    final IFailureCallback failureCallback;

    ClearTokenTask(RequestId requestId, Object context, String appliesTo, String tokenType, IClearTokenCallback clearTokenCallback, IFailureCallback failureCallback) {
        this.requestId = requestId;
        this.context = context;
        this.appliesTo = appliesTo;
        this.tokenType = tokenType;
        this.clearTokenCallback = clearTokenCallback;
        this.failureCallback = failureCallback;
    }

    @Override
    public void run() {
        Ln.t("enter IDS.do_clear_token request_id=%s", this.requestId);
        try {
            // Both callbacks are passed through unchanged. This task calls failureCallback itself
            // only when a Throwable escapes.
            IDS.doClearToken(this.context, this.appliesTo, this.tokenType, this.clearTokenCallback, this.failureCallback, this.requestId);
        } catch (Throwable t) {
            Ln.e(t, "Uncaught Throwable in IDS.do_clear_token request_id=%s", this.requestId);
            // Reported under the same request id so the caller can match the failure to its
            // request.
            this.failureCallback.call(this.requestId.getRequestId(), IdsResult.IDS_DEFAULT_ERROR, t.toString());
        } finally {
            // Runs on every path, so every entry line has a matching exit line.
            Ln.t("exit IDS.do_clear_token request_id=%s", this.requestId);
        }
    }
}
