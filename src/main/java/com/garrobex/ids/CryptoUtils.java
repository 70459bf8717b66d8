/*
 * Static crypto helpers for the identity flow. `hashEcoid` salts a device id with a prefix derived
 * from a fixed byte table and returns its SHA-1 as lowercase hex. `createTokenSecret` turns base64
 * server entropy and a client nonce into a 32-byte key through `pSha256`. `computeSignature` uses
 * that key for a base64 HMAC-SHA256 over a string. `EditActivity` calls the last two in that order
 * to build its `client_secret`.
 */
package com.garrobex.ids;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class CryptoUtils {
    private CryptoUtils() {
    }

    /**
     * Same result as `Math.min`. It caps the bytes copied from the final `pSha256` block.
     */
    private static int min(int a, int b) {
        if(a <= b) {
            return a;
        }
        else {
            return b;
        }
    }

    /**
     * Only the output of `xorTransform` applied to this table is ever used, as the prefix in
     * `computeHash`.
     */
    private static final byte keyBytes[] =
            { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    // derives the hash prefix from the stored bytes with a rolling xor
    private static byte[] xorTransform(byte[] seed)  {
        // The output has the same length as the input. Byte i is the input byte XOR a running
        // value that starts at 7 and then becomes ((i+1)*value + 11) mod 255. The mask therefore
        // depends only on position and stays within 0..254.
        int transformSeed = 7;
        byte[] encoded = new byte[seed.length];
        for( int loop = 0; loop < seed.length; loop++ ) {
            encoded[loop] = (byte)( seed[loop] ^ transformSeed );
            transformSeed = ( ( 1 + loop ) * transformSeed + 11 ) % 0xFF;
        }
        return encoded;
    }

    public static String hashEcoid(String rawEcoid)  {
        return computeHash(rawEcoid);
    }

    /**
     * Null or empty input returns null without hashing. Any other input yields 40 lowercase hex
     * characters, or null if SHA-1 is unavailable.
     */
    private static String computeHash(String deviceIdInput) {
        String output = null;
        if (deviceIdInput != null && deviceIdInput.length() > 0) {
            // the device id is prefixed with the derived salt before hashing
            String hashPrefix = new String(xorTransform(keyBytes));
            // Both `new String` and `getBytes` use the platform default charset, so the hashed
            // bytes follow that charset.
            byte[] bytes = (hashPrefix + deviceIdInput).getBytes();
            output = digestToHex(bytes);
        }
        return output;
    }

    // method to generate a keyed HMAC from the specified String "data" and "key"
    static String computeSignature(String data, byte[] key) throws CryptoException {
        // Returns the base64 of the 32-byte HMAC-SHA256 of the UTF-8 bytes of `data`. An unknown
        // algorithm or an unusable key becomes a `CryptoException` carrying the cause.
        try {
            Mac mac = Mac.getInstance("HMACSHA256");
            SecretKeySpec signingKey = new SecretKeySpec(key, "HMACSHA256");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(StringUtils.encodeUtf8(data));
            String result = StringUtils.encodeBase64(rawHmac);
            return result;
        }
        catch (GeneralSecurityException e) {
            throw new CryptoException("Error in computeSignature: " + e.getLocalizedMessage(), e);
        }
    }

    private static String digestToHex(byte[] data) {
        String output = null;
        // A null input, or a null digest from `sha1`, gives null instead of an exception.
        if (data != null) {
            byte[] digest = sha1(data);
            if (digest != null) {
                output = toHex(digest);
            }
        }
        return output;
    }

    // method to create the shared token secret from the base64 encoded serverEntropy and the clientNonce
    // this will be used to compute the keyed HMAC
    static byte[] createTokenSecret(String base64ServerEntropy, String clientNonce) throws CryptoException {
        // The decoded entropy is the HMAC key and the UTF-8 nonce is the seed. A length of 32
        // equals one HMAC-SHA256 output, so `pSha256` runs a single round.
        byte[] serverEntropyDecoded = StringUtils.decodeBase64(base64ServerEntropy);
        byte[] clientNonceAsBytes = StringUtils.encodeUtf8(clientNonce);
        byte[] tokenSecret = pSha256(serverEntropyDecoded, clientNonceAsBytes, 32);
        return tokenSecret;
    }

    /**
     * Expands `key` and `seedBytes` into `length` bytes. Each round sets A(i) = HMAC(key, A(i-1)),
     * with A(0) = seed, then appends HMAC(key, A(i) || seed). For a length of 40, round one copies
     * 32 bytes and round two copies 8. A length of 0 returns an empty array without touching the
     * MAC.
     */
    static byte[] pSha256(byte[] key, byte[] seedBytes, int length) throws CryptoException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] token;
            int tokenLength;
            int tokenIndex = 0;
            byte [] v_i = seedBytes;
            byte[] secretResult = new byte[length];

            while (length > 0) {
                SecretKeySpec signingKey = new SecretKeySpec(key, "HMACSHA256");
                mac.init(signingKey);
                mac.update(v_i);
                v_i = mac.doFinal();

                // The MAC is initialised again with the same key before computing the output block
                // from A(i) and the seed.
                mac.reset();
                mac.init(signingKey);

                mac.update(v_i);
                mac.update(seedBytes);
                token = mac.doFinal();

                // Only the last round can be short, because `length` shrinks by a full 32 bytes
                // every other round.
                tokenLength = min(length,  token.length);
                System.arraycopy(token, 0, secretResult, tokenIndex, tokenLength);
                length = length - tokenLength;
                tokenIndex = tokenIndex + tokenLength;
            }
            return secretResult;
        }
        catch (NoSuchAlgorithmException e) {
            throw new CryptoException("Error in createTokenSecret: " + e.getLocalizedMessage(), e);
        }
        catch (InvalidKeyException e) {
            throw new CryptoException("Error in P_SHA256: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * A missing SHA-1 provider is logged and yields null, which `digestToHex` passes on as null.
     */
    private static byte[] sha1(byte[] data) {
        byte[] digest = null;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(data, 0, data.length);
            digest = sha1.digest();
        } catch (NoSuchAlgorithmException e) {
            Ln.e("IDS CryptoUtils - Could not get SHA-1 instance to compute digest");
            e.printStackTrace();
        }
        return digest;
    }

    private static String toHex(byte[] data) {
        String output = null;
        if (data != null) {
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                // Masking with 0xFF gives the unsigned value, so byte -1 prints as "ff" and not as
                // a sign-extended int. Byte 10 prints as "a" and is padded to "0a", keeping two
                // characters per byte.
                String byteStr = Integer.toHexString(0xFF & data[i]);
                if (byteStr.length()==1) {
                    byteStr = "0"+byteStr;
                }
                hex.append(byteStr);
            }
            output = hex.toString();
        }
        return output;
    }
}
