package com.garrobex.ids;

final class IDS$11$1 implements Runnable {
    final IDS$11 parent;
    final int requestId;
    final int result;
    final String info;

    IDS$11$1(IDS$11 parent, int requestId, int result, String info) {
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
