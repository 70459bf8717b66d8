/*
 * Checks that requests are not blocked, then checks that the server answers a ping. Only after
 * both pass does it run the manage-identity flow and wait for it. Each failed check reports
 * IDS_ERROR_WHILE_CONTACTING_SERVICE once and returns. The finally releases challengeLock exactly
 * once per run, whatever the outcome, so a matching acquire must come before this task starts.
 */
package com.garrobex.ids;

/**
 * Manage-identity worker. It runs the same blocked-request and ping checks as the challenge worker
 * before doManageIdentity, and the finally always releases challengeLock, on early returns too.
 */
final class TriggerManageIdentityFlow implements Runnable {
    final RequestId requestId;
    final IFailureCallback failureCallback;
    final Object context;
    final IManageIdentityCallback manageIdentityCallback;

    TriggerManageIdentityFlow(RequestId requestId, IFailureCallback failureCallback, Object context, IManageIdentityCallback manageIdentityCallback) {
        this.requestId = requestId;
        this.failureCallback = failureCallback;
        this.context = context;
        this.manageIdentityCallback = manageIdentityCallback;
    }

    @Override
    public void run() {
        Ln.t("enter IDS.ids_manage_identity [Runnable] request_id=%s", this.requestId);
        try {
            int blockStatus = IDS.getBlockedTokens().isRequestBlocked(this.requestId.getRequestId());
            // A non-zero value means requests are blocked. It is reported as an HTTP status in the
            // failure text.
            if (blockStatus != 0) {
                Ln.w("ids_manage_identity - request_id=%s - requests are blocked, http status ", this.requestId, blockStatus);
                this.failureCallback.call(this.requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "HTTP-status " + blockStatus + " : Requests blocked due to server error/under maintenance");
                return;
            }
            // Called only after the block check, so a blocked state is reported without contacting
            // the server.
            int pingResult = IDS.pingServer(this.requestId);
            if (pingResult != 0) {
                Ln.w("pingServer request_id=%s failed", this.requestId);
                String errorMessage = "pingServer failed";
                // A pingServer result of -2 is reported as a CA trust failure. Any other non-zero
                // result uses the generic message.
                if (pingResult == -2) {
                    errorMessage = "CA trust cannot be established";
                }
                // Example: a ping result of -2 sends "CA trust cannot be established", while -1
                // sends "pingServer failed".
                this.failureCallback.call(this.requestId.getRequestId(), IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, errorMessage);
                return;
            }
            // Runs while challengeLock is still held, so the lock is released only after this call
            // returns.
            IDS.manageIdentityAndWait(this.context, this.manageIdentityCallback, this.failureCallback, this.requestId);
        } catch (Throwable t) {
            Ln.e(t, "Uncaught Throwable in IDS.ids_manage_identity request_id=%s", this.requestId);
            // Uses IDS_DEFAULT_ERROR rather than the service error used by the checks, with the
            // Throwable's toString as the info.
            this.failureCallback.call(this.requestId.getRequestId(), IdsResult.IDS_DEFAULT_ERROR, t.toString());
        } finally {
            // Also runs after both early returns, so a blocked or unreachable server still frees
            // the lock.
            IDS.challengeLock.release();
            Ln.t("exit IDS.ids_manage_identity [Runnable] request_id=%s", this.requestId);
        }
    }
}
