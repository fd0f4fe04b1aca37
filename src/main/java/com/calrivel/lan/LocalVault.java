/*
 * Seals data kept on this device with AES-GCM under a 256-bit key that stays in the Android
 * keystore, created on first use under a fixed alias. A sealed value is the 12-byte IV followed by
 * the ciphertext and its 16-byte tag, so it is 28 bytes longer than the plain data. The purpose
 * string is bound as associated data, so a value sealed for one purpose does not open for another.
 */
package com.calrivel.lan;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class LocalVault {
  private static final String ALIAS = "desk-note-vault";
  private static final int IV_BYTES = 12, TAG_BITS = 128;

  static byte[] seal(String purpose, byte[] plain) throws IOException {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The keystore draws a fresh IV itself and refuses one given by the caller.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      cipher.updateAAD(purpose.getBytes(StandardCharsets.UTF_8));
      byte[] iv = cipher.getIV(), sealed = cipher.doFinal(plain);
      return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    } catch (GeneralSecurityException | RuntimeException error) {
      throw new IOException("Unable to seal data", error);
    }
  }

  static byte[] open(String purpose, byte[] sealed) throws IOException {
    if (sealed.length < IV_BYTES + TAG_BITS / 8) throw new IOException("Sealed data is truncated");
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES));
      cipher.updateAAD(purpose.getBytes(StandardCharsets.UTF_8));
      return cipher.doFinal(sealed, IV_BYTES, sealed.length - IV_BYTES);
    } catch (GeneralSecurityException | RuntimeException error) {
      // A changed byte, a wrong purpose or a lost key all fail the tag check and land here.
      throw new IOException("Unable to open sealed data", error);
    }
  }

  /**
   * Synchronized so that two first calls cannot both generate a key.
   */
  private static synchronized SecretKey key() throws GeneralSecurityException, IOException {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build());
    return generator.generateKey();
  }
}
