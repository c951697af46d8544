package com.telnenix.mirror.server.user;

import com.google.common.base.Optional;
import com.telnenix.mirror.server.MLogger;
import com.telnenix.mirror.server.Reporter;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

/**
 * A store for the user's license.
 * <p>
 * The store's security is marginal; it protects against mistakes
 * rather than active attacks.
 */
class LicenseStore {
  private static final String LICENSE_PREFIX = "License: ";
  private static final String CIPHER_METHOD = "DES";
  private final File mStoreFile;
  private final Key mKey;
  
  public LicenseStore(File storeFile) {
    mStoreFile = storeFile;
    
    byte[] keyBytes = "changeme".getBytes();
    mKey = new SecretKeySpec(keyBytes, CIPHER_METHOD);
  }
  
  /** Removes the license. */
  public void clear() {
    FileUtils.deleteQuietly(mStoreFile);
  }
  
  /** Stores the given license. */
  public void storeLicense(String licenseKey) {
    clear();
    byte[] content = createStoreContent(licenseKey);
    try {
      FileUtils.writeByteArrayToFile(mStoreFile, content);
    } catch (IOException e) {
      // Failing to store the license is non-fatal, so just log it
      new MLogger(new Reporter()).logToFile("Couldn't store license", e);
    }
  }
  
  /**
   * Retrieves the stored license. The license will be absent
   * if it hasn't been set or can't be read.
   */
  public Optional<String> retrieveLicense() {
    try {
      byte[] content = FileUtils.readFileToByteArray(mStoreFile);
      String license = extractLicense(content);
      return Optional.of(license);
    } catch (IOException e) {
      // File could not be read.
      return Optional.absent();
    } catch (KeyRetrievalException e) {
      // Problems retrieving the license.
      // Just return absent.
      return Optional.absent();
    }
  }
  
  /** Given a license key, creates the store's contents. */
  private byte[] createStoreContent(String license) {
    StringBuilder sb = new StringBuilder(50);
    sb.append(LICENSE_PREFIX).append(license);
    byte[] unencrypted = sb.toString().getBytes();
    try {
      return encrypt(unencrypted);
    } catch (GeneralSecurityException e) {
      new Reporter().e(e);
      // Return unencrypted as a fall-back
      return unencrypted;
    }
  }
  
  /** Extracts the license from the store's content. */
  private String extractLicense(byte[] content) throws KeyRetrievalException {
    if (isUnencrypted(content)) {
      // Content was stored without encryption; accept it as is
      return new String(content).substring(LICENSE_PREFIX.length());
    }
    
    try {
      byte[] plainBytes = decrypt(content);
      String plain = new String(plainBytes);
      if (!plain.startsWith(LICENSE_PREFIX)) {
        throw new KeyRetrievalException("Invalid store format");
      }
      return plain.substring(LICENSE_PREFIX.length());
    } catch (GeneralSecurityException e) {
      throw new KeyRetrievalException("Couldn't decrypt key", e);
    }
  }
  
  /** Determines if the content was stored without encryption. */
  private boolean isUnencrypted(byte[] content) {
    String text = new String(content);
    return text.startsWith(LICENSE_PREFIX);
  }
  
  /** Encrypts the given plain text and Base64-encodes the result. */
  private byte[] encrypt(byte[] plain) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(CIPHER_METHOD);
    cipher.init(Cipher.ENCRYPT_MODE, mKey);
    byte[] encrypted = cipher.doFinal(plain);
    return Base64.encodeBase64(encrypted);
  }
  
  /** Decrypts the given Base64-encoded cipher text. */
  private byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(CIPHER_METHOD);
    cipher.init(Cipher.DECRYPT_MODE, mKey);
    return cipher.doFinal(Base64.decodeBase64(encrypted));
  }
  
  private static class KeyRetrievalException extends Exception {
    KeyRetrievalException(String message) {
      super(message);
    }
    KeyRetrievalException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
