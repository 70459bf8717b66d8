package com.garrobex.ids;

import java.util.concurrent.CountDownLatch;

final class IDS$7 implements Runnable {
    final RequestId requestId;
    final CountDownLatch latch;

    IDS$7(RequestId requestId, CountDownLatch latch) {
        this.requestId = requestId;
        this.latch = latch;
    }

    @Override
    public void run() {
        Ln.t("IDS.do_manage_identity ui thread finished request_id=%s", this.requestId);
        // Releases the thread waiting on this latch once the manage-identity UI has finished.
        this.latch.countDown();
    }
}
