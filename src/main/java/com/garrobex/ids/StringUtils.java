package com.garrobex.ids;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

class StringUtils {

    private StringUtils() {
    }

    /**
     * Convert an array of UTF8-encoded bytes into a Java string encoded in
     * UTF16.
     */
    static String decodeUtf8(byte[] bytes) {
        return decodeUtf8Range(bytes, 0, bytes.length);
    }

    /**
     * offset and count must lie within bytes, or the String constructor throws
     * IndexOutOfBoundsException.
     */
    static String decodeUtf8Range(byte[] bytes, int offset, int count) {
        try {
            return new String(bytes, offset, count, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // The VM should never throw this
        }
    }

    /**
     * Joins an array of strings together, as JavaScript's Array#join. For
     * example, {@code join({"a", "b"}, ", ")} returns "a, b".
     */
    static String join(String[] strings, String separator) {
        // An empty array gives "", and a single element is returned with no separator.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            if (i != 0)
                result.append(separator);
            result.append(strings[i]);
        }
        return result.toString();
    }

    /**
     * Convert a Java string, which is encoded in UTF16, into a UTF8-encoded byte
     * array.
     */
    static byte[] encodeUtf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts a byte array into a URL-safe, unpadded base64 string.
     */
    static String encodeBase64(byte[] data) {
        // Uses the URL-safe alphabet with no padding or line breaks. The byte 0xFF becomes "_w",
        // where standard base64 gives "/w==".
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Converts a URL-safe, unpadded base64 string into the decoded byte array.
     */
    static byte[] decodeBase64(String data) {
        // Expects the same alphabet as encodeBase64. Malformed input makes Base64.decode throw
        // IllegalArgumentException.
        return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
