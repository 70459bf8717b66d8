/*
 * Runs one timer tick that posts pending counters and then schedules the next post, about 30
 * seconds after this one finishes.
 */
package com.garrobex.blend.events;

import java.util.TimerTask;

class CounterPostTask extends TimerTask {

    final QuipCounterReporter reporter;

    CounterPostTask(QuipCounterReporter quipReporter) {
        reporter = quipReporter;
    }

    @Override
    public void run() {
        reporter.counterPoster.postCounters();
        reporter.scheduleCounterPost();
    }
}
