/*
 * Expands a secret and seed into length bytes by chained HMAC-SHA256. A starts as the seed, and
 * each round replaces A with HMAC(secret, A), then appends HMAC(secret, A + seed) to the output
 * until it is full. A missing algorithm or an invalid key surfaces as CryptoException.
 */
package com.garrobex.blend.util;

import com.garrobex.crypto.CryptoException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// P_SHA256 expansion of a secret and seed into the requested number of bytes
public class Sha256Prf {
  private static int min(int a, int b) {
    if (a <= b) {
      return a;
    } else {
      return b;
    }
  }

  public static byte[] pSha256(byte[] secret, byte[] seed, int length) throws CryptoException {
    Mac hmac;
    try {
      hmac = Mac.getInstance("HmacSHA256");
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException("Error in createTokenSecret: "+
                                  e.getLocalizedMessage(), e);
    }

    // A length of 0 skips the loop and returns an empty array; a negative length throws
    // NegativeArraySizeException here.
    byte[] result = new byte[length];
    int pos = 0;
    byte[] A = seed;
    while (length > 0) {
      SecretKeySpec keySpec = new SecretKeySpec(secret, "HMACSHA256");
      try {
        hmac.init(keySpec);

        // A(i) = HMAC_hash(secret, A(i-1))
        hmac.update(A);
        A = hmac.doFinal();

        hmac.reset();
        hmac.init(keySpec);

        // Append seed to A(i)
        hmac.update(A);
        hmac.update(seed);

        // HMAC_hash (secret, A(i) + seed)
        byte[] chunk = hmac.doFinal();
        // For length 40, the first round copies all 32 bytes and the second copies only the first
        // 8 bytes of its chunk.
        int segLen = min(length, chunk.length);
        System.arraycopy(chunk, 0, result, pos, segLen);
        pos += segLen;
        length -= segLen;

      } catch (InvalidKeyException e) {
        throw new CryptoException("Error in P_SHA256: "+e.getLocalizedMessage(), e);
      }
    }
    return result;
  }
}
