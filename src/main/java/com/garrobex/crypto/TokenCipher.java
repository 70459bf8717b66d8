/*
 * Turns a token string into base64 text and back using AES-128 in CBC mode. The key is recomputed
 * on every call from the two ids via Sha256Prf.pSha256, so decryption needs the same pair of ids
 * as encryption. Base64, crypto and length problems all surface as TokenCipherException.
 */
package com.garrobex.crypto;

import com.garrobex.blend.util.ByteStrings;
import com.garrobex.blend.util.Sha256Prf;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a device login token for the preferences with a key derived from the two per-device
 * ids. The text is base64 of a random IV followed by the AES/CBC cipher text.
 */
public class TokenCipher {
  private static final int BLOCK = 16;
  private final String clientId;
  private final String appGuid;

  public TokenCipher(String clientId, String appGuid) {
    this.clientId = clientId;
    this.appGuid = appGuid;
  }

  public String encrypt(String text) throws TokenCipherException {
    try {
      // A fresh random IV per call means encrypting the same token twice gives different text.
      byte[] iv = new byte[BLOCK];
      new SecureRandom().nextBytes(iv);
      byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(ByteStrings.toUtf8Bytes(text));
      // Example: a 3-byte token pads to one 16-byte block, giving 16 + 16 = 32 bytes, or 44 base64
      // characters.
      byte[] result = Arrays.copyOf(iv, BLOCK + data.length);
      System.arraycopy(data, 0, result, BLOCK, data.length);
      return ByteStrings.toBase64(result);
    } catch (CryptoException | GeneralSecurityException | IllegalArgumentException e) {
      throw new TokenCipherException("Token encryption failed", e);
    }
  }

  public String decrypt(String text) throws TokenCipherException {
    try {
      byte[] data = ByteStrings.fromBase64(text);
      // At least one cipher block must follow the 16-byte IV, so 16 bytes or fewer cannot hold a
      // token.
      if (data.length <= BLOCK) {
        throw new IllegalArgumentException("Token text is too short");
      }
      byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, BLOCK))
          .doFinal(data, BLOCK, data.length - BLOCK);
      return ByteStrings.toUtf8String(plain);
    } catch (CryptoException | GeneralSecurityException | IllegalArgumentException e) {
      throw new TokenCipherException("Token decryption failed", e);
    }
  }

  private Cipher cipher(int mode, byte[] iv) throws CryptoException, GeneralSecurityException {
    // 16 bytes of output make an AES-128 key; appGuid is passed first and clientId second.
    byte[] key = Sha256Prf.pSha256(ByteStrings.toUtf8Bytes(appGuid), ByteStrings.toUtf8Bytes(clientId), BLOCK);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return cipher;
  }
}
