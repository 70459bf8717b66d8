/*
 * Checked exception that `CryptoUtils` throws for signing and key-derivation failures, always with
 * the underlying security exception attached as the cause.
 */
package com.garrobex.ids;

/**
 * The constructors are protected, so only this package and subclasses create instances.
 */
class CryptoException extends Exception {
    protected CryptoException(String message) {
        super(message);
    }

    protected CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    protected CryptoException(Throwable cause) {
        super(cause);
    }
}
