/*
 * Random bytes come from one shared SecureRandom and are then base64-encoded: 32 bytes for entropy
 * and 16 for the nonce.
 */
package com.garrobex.ids;

import java.security.SecureRandom;

/**
 * Fresh random values for the client entropy of each signed request and for the sign-in nonce.
 * Both are URL-safe base64 without padding, so they never hold the ':' that joins them to other
 * values.
 */
class Entropy {
    /**
     * Shared by both generators. SecureRandom seeds itself before its first use.
     */
    private static final SecureRandom random = new SecureRandom();

    private Entropy() {
    }

    static String generate() {
        return random(32);
    }

    static String generateNonce() {
        return random(16);
    }

    private static String random(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return StringUtils.encodeBase64(bytes);
    }
}
