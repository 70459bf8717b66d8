package com.garrobex.ids;

final class IDS$11 implements IFailureCallback {
    final IFailureCallback failureCallback;

    IDS$11(IFailureCallback failureCallback) {
        this.failureCallback = failureCallback;
    }

    @Override
    public void call(int requestId, int result, String info) {
        // Re-posts the failure to the main thread, so the wrapped callback always runs there.
        UiThreadRunner.runOnUiThread(new IDS$11$1(this, requestId, result, info));
    }
}
