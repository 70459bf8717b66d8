/*
 * Holds one Handler bound to the main looper, created when the class loads, and runOnUiThread
 * posts through it.
 */
package com.garrobex.ids;

import android.os.Handler;
import android.os.Looper;

class UiThreadRunner {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UiThreadRunner() {
    }

    /**
     * Always queues the runnable on the main looper and returns at once, even when called from the
     * main thread.
     */
    static void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
