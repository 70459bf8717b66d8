/*
 * Wraps the failure callback so a failed challenge is reported to the client first and the waiting
 * thread is signalled afterwards.
 */
package com.garrobex.ids;

class LoginFailureCallback implements IFailureCallback {
    final LoginAndWaitOnQueue parent;

    LoginFailureCallback(LoginAndWaitOnQueue parent) {
        this.parent = parent;
    }

    @Override
    public void call(int requestId, int result, String info) {
        this.parent.failureCallback.call(requestId, result, info);
        // Posts false so the waiter on resultQueue learns the challenge failed.
        this.parent.resultQueue.add(false);
    }
}
