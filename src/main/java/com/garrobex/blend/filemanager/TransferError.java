/*
 * Failure categories that TransferException carries as its error code.
 */
package com.garrobex.blend.filemanager;

public enum TransferError {
    BAD_DATA(),
    CANCELLED(),
    DISK_IO(),
    RETRY_LATER(),
    NETWORK_IO();
}
