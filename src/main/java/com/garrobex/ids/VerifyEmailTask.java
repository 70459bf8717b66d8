/*
 * Holds a verify-email request's arguments for a worker thread. run wraps IDS.doVerifyEmail in
 * entry and exit logs, and the exit log is in finally so it is written on every path.
 */
package com.garrobex.ids;

/**
 * Runs email verification off the caller's thread. A Throwable from doVerifyEmail is reported as
 * IDS_DEFAULT_ERROR under the same request id, so failureCallback is still called.
 */
final class VerifyEmailTask implements Runnable {
    final RequestId requestId;
    final Object context;
    final IChallengeCallback challengeCallback;
    final IFailureCallback failureCallback;

    VerifyEmailTask(RequestId requestId, Object context, IChallengeCallback challengeCallback, IFailureCallback failureCallback) {
        this.requestId = requestId;
        this.context = context;
        this.challengeCallback = challengeCallback;
        this.failureCallback = failureCallback;
    }

    @Override
    public void run() {
        Ln.t("enter do_VerifyEmail as runnable, request_id=%s", this.requestId);
        try {
            // The challenge callback is forwarded as given. This task never calls it itself.
            IDS.doVerifyEmail(this.context, this.challengeCallback, this.failureCallback, this.requestId);
        } catch (Throwable t) {
            Ln.e(t, "caught Throwable from do_VerifyEmail, request_id=%s", this.requestId);
            // Reported under the unwrapped int id, the same form the other callbacks receive.
            this.failureCallback.call(this.requestId.getRequestId(), IdsResult.IDS_DEFAULT_ERROR, t.toString());
        } finally {
            Ln.t("exit do_VerifyEmail, request_id=%s", this.requestId);
        }
    }
}
