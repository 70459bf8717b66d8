/*
 * Carries one failure's request id, result code and info text, so it can be posted to the main
 * thread and passed to the callback wrapped by the given UiThreadFailureCallback.
 */
package com.garrobex.ids;

final class FailureCallbackRunnable implements Runnable {
    final UiThreadFailureCallback parent;
    final int requestId;
    final int result;
    final String info;

    FailureCallbackRunnable(UiThreadFailureCallback parent, int requestId, int result, String info) {
        this.parent = parent;
        this.requestId = requestId;
        this.result = result;
        this.info = info;
    }

    @Override
    public void run() {
        this.parent.failureCallback.call(this.requestId, this.result, this.info);
    }
}
