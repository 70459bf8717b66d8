/*
 * Runs one server ping and hands its integer result to a waiting thread through resultQueue.
 */
package com.garrobex.ids;

import java.util.concurrent.ArrayBlockingQueue;

final class PingServerTask implements Runnable {
    final RequestId requestId;
    final ArrayBlockingQueue resultQueue;

    PingServerTask(RequestId requestId, ArrayBlockingQueue resultQueue) {
        this.requestId = requestId;
        this.resultQueue = resultQueue;
    }

    @Override
    public void run() {
        // This stays -1 if doPingServer throws. The finally still adds it, so a waiter on
        // resultQueue always receives exactly one result.
        Integer pingResult = -1;
        try {
            // Any value returned here replaces the -1 default, zero included.
            pingResult = IDS.doPingServer(this.requestId);
        } catch (Throwable t) {
            Ln.e(t, "Unexpected Throwable in pingServer", new Object[0]);
        } finally {
            // ArrayBlockingQueue.add throws IllegalStateException when the queue is full, so the
            // queue needs room for this one result.
            this.resultQueue.add(pingResult);
        }
    }
}
