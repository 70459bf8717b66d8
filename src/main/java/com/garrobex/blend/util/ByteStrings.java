/*
 * Converts between strings and UTF-8 bytes, and between bytes and URL-safe Base64 text with no
 * padding or line breaks. UTF-8 support is required on every Java platform, so the wrapped
 * UnsupportedEncodingException is not expected.
 */
package com.garrobex.blend.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class ByteStrings {
  public static String toUtf8String(byte[] bytes) {
    return toUtf8String(bytes, 0, bytes.length);
  }

  public static String toUtf8String(byte[] bytes, int offset, int count) {
    try {
      return new String(bytes, offset, count, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static byte[] toUtf8Bytes(String str) {
    try {
      return str.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static String toBase64(byte[] bytes) {
    // Encoding and decoding must use the same flags, or strings will not round-trip.
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  public static byte[] fromBase64(String str) {
    // Uses the same flags as toBase64; malformed input makes Base64.decode throw
    // IllegalArgumentException.
    return Base64.decode(str, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }
}
