/*
 * Unchecked error for key and crypto failures; Configuration throws it, with the path, when a key
 * file named in the settings can't be read.
 */
package com.welridor.smartsense.anonymization.crypto;

public class CryptoException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public CryptoException(String message) {
    super(message);
  }

  public CryptoException(String message, Throwable cause) {
    super(message, cause);
  }

  public CryptoException(Throwable cause) {
    super(cause);
  }
}
