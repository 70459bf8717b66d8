/*
 * Callback set through which download code reports, for a given source, a retry, a success, a
 * failure or the task's return.
 */
package com.garrobex.blend.filemanager;

/** Internal download listener */
interface DownloadListener {
    void retryLater(String source);
    void downloadSucceeded(String source);
    void downloadFailed(String source);
    void downloadTaskReturned(String source);
}
