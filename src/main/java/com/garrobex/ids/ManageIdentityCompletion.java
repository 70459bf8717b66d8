/*
 * Logs that the manage-identity UI has finished and counts down the shared latch, so a thread
 * waiting on it can go on.
 */
package com.garrobex.ids;

import java.util.concurrent.CountDownLatch;

final class ManageIdentityCompletion implements Runnable {
    final RequestId requestId;
    final CountDownLatch latch;

    ManageIdentityCompletion(RequestId requestId, CountDownLatch latch) {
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
