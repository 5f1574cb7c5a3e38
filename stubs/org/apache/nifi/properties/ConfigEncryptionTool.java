/*
 * Any password yields 32 key bytes written as lowercase hex pairs; JDK security errors become an
 * unchecked RuntimeException.
 */
package org.apache.nifi.properties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stand-in, not the real class: the encrypt-config toolkit that holds it is not served by Maven
 * Central. It carries only the one member that PropertiesProtector calls through reflection, and
 * derives the key for real with the JDK's PBKDF2: the same password always gives the same key.
 */
public class ConfigEncryptionTool {
  private static final byte[] SALT = "com.wellerix.cfg.master.key".getBytes(StandardCharsets.UTF_8);
  private static final int ITERATIONS = 100000;

  /**
   * Derives a 256-bit AES key from the password, as 64 hex characters.
   */
  private static String deriveKeyFromPassword(String password) {
    try {
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS, 256);
      byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      StringBuilder result = new StringBuilder();
      for (byte b : key) {
        result.append(String.format("%02x", b));
      }
      return result.toString();
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }
}
