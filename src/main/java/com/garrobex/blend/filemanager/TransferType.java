/*
 * Direction of a transfer, stored in the type field of TransferTask.
 */
package com.garrobex.blend.filemanager;

public enum TransferType {
    DOWNLOAD, UPLOAD;
}
