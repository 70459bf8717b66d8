/*
 * Runs one timer tick of event reporting: when the shared event queue holds items it connects the
 * WebSocket sender if needed and flushes the queue, otherwise it stops the sender. Each run ends
 * by asking QuipCounterReporter for the next tick, so the loop goes on until that reporter's timer
 * is cleared.
 */
package com.garrobex.blend.events;

import com.garrobex.blend.Logger;

import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

class CclReportTask extends TimerTask {

    final QuipCounterReporter reporter;

    CclReportTask(QuipCounterReporter quipReporter) {
        reporter = quipReporter;
    }

    @Override
    public void run() {
        if (reporter.cclQueue.size() > 0) {
            if (!reporter.cclReporter.isConnected()) {
                try {
                    reporter.cclReporter.start();
                } catch (TimeoutException e) {
                    Logger.error(QuipCounterReporter.logTag, "CCL reporter failed to start");
                }
            }
            if (reporter.cclReporter.isConnected()) {
                reporter.cclReporter.flush(reporter.cclQueue);
            }
        } else {
            // nothing queued, so the connection is not needed
            reporter.cclReporter.stop();
        }
        reporter.scheduleCclReport();
    }
}
