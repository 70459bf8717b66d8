package com.garrobex.blend.filemanager;

/**
 * Forwarder interface used by the {@link ProgressReporter} to run scripts.
 */
public interface WebCaller {
    /**
     * Execute the provided {@code script}.
     *
     * @param script the script to run
     */
    void executeScript(String script);
}
