/*
 * Checked exception thrown by TokenCipher for any failed encryption or decryption, wrapping the
 * original cause.
 */
package com.garrobex.crypto;

public class TokenCipherException extends Exception {
  public TokenCipherException(String message, Throwable cause) {
    super(message, cause);
  }
}
