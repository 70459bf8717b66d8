/*
 * Checked exception carrying a message and its underlying cause.
 */
package com.garrobex.crypto;

public class CryptoException extends Exception {
  public CryptoException(String message, Throwable cause) {
    super(message, cause);
  }
}
