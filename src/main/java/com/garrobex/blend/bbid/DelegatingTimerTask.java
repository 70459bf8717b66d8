/*
 * Wraps a Runnable in a fresh TimerTask, so the same Runnable can be scheduled on the Timer more
 * than once.
 */
package com.garrobex.blend.bbid;

import java.util.TimerTask;

class DelegatingTimerTask extends TimerTask {
    final BbidManager manager;
    final Runnable task;

    DelegatingTimerTask(BbidManager manager, Runnable task) {
        this.manager = manager;
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
