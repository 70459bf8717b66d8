/*
 * Callbacks keyed by task id for an upload's return, success or failure.
 */
package com.garrobex.blend.filemanager;

public interface UploadListener {
    void uploadTaskReturned(String taskId);
    void uploadSucceeded(String taskId);
    void uploadFailed(String taskId);
}
