/*
 * Wraps a failure callback so that calls from any thread reach it later on the main thread, each
 * posted as its own FailureCallbackRunnable.
 */
package com.garrobex.ids;

final class UiThreadFailureCallback implements IFailureCallback {
    final IFailureCallback failureCallback;

    UiThreadFailureCallback(IFailureCallback failureCallback) {
        this.failureCallback = failureCallback;
    }

    @Override
    public void call(int requestId, int result, String info) {
        // Re-posts the failure to the main thread, so the wrapped callback always runs there.
        UiThreadRunner.runOnUiThread(new FailureCallbackRunnable(this, requestId, result, info));
    }
}
