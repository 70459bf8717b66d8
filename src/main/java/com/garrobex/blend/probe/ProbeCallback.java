package com.garrobex.blend.probe;

/**
 * Interface for ProbeTask callback.
 */
public interface ProbeCallback {
    /**
     * Callback on probe completes.
     *
     * @param task   ProbeTask object which calls the callback.
     * @param result ProbeResult with results.
     */
    void onComplete(Object task, ProbeResult result);
}
