/*
 * Checked exception that pairs a TransferError category with a message; getErrorCode returns the
 * category given to the constructor.
 */
package com.garrobex.blend.filemanager;

public class TransferException extends Exception {
    private TransferError errorCode;

    public TransferException(TransferError errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public TransferError getErrorCode() {
        return errorCode;
    }

}
