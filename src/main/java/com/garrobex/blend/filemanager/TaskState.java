/*
 * Lifecycle states of a transfer, held in the volatile state field of TransferTask.
 */
package com.garrobex.blend.filemanager;

public enum TaskState {
    SCHEDULED, RUNNING, COMPLETE, STOPPED, RETRY, CANCELLED, INVALID
}
