/*
 * Drives two repeating jobs on one Timer: posting counters every 30 seconds and flushing the event
 * queue over a WebSocket every 10 seconds. Each task reschedules itself by calling back into this
 * class, and the schedule methods do nothing once stopReporting has cleared the timer, which ends
 * both loops. The fields without private are read directly by the task classes in this package.
 */
package com.garrobex.blend.events;

import com.garrobex.blend.AuthInfoSource;
import com.garrobex.blend.Logger;

import java.util.Timer;

public class QuipCounterReporter {

    static final String logTag = QuipCounterReporter.class.getSimpleName();
    CounterPoster counterPoster;
    EventQueue cclQueue;
    WebSocketSender cclReporter;
    private Timer timer;
    private AuthInfoSource authSource;

    public QuipCounterReporter(AuthInfoSource authSource, QuipCounters quipCounters, EventQueue cclQueue) {
        this.authSource = authSource;
        counterPoster = new CounterPoster(authSource, quipCounters);
        this.cclQueue = cclQueue;
        cclReporter = new WebSocketSender(authSource);
    }

    /**
     * Neither job runs at once: the first counter post comes after 30 seconds and the first queue
     * flush after 10.
     */
    public void startReporting() {
        Logger.debug(logTag, "Start reporting QUIP counters");
        timer = new Timer();
        scheduleCounterPost();
        scheduleCclReport();
    }

    public synchronized void stopReporting() {
        if (timer != null) {
            Logger.debug(logTag, "Stop reporting QUIP counters");
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Synchronized with stopReporting so a task finishing during shutdown sees either a live timer
     * or null, never a cancelled one, on which schedule would throw IllegalStateException.
     */
    synchronized void scheduleCounterPost() {
        if (timer != null) {
            timer.schedule(new CounterPostTask(this), 30 * 1000);
        }
    }

    synchronized void scheduleCclReport() {
        if (timer != null) {
            timer.schedule(new CclReportTask(this), 10 * 1000);
        }
    }

}
