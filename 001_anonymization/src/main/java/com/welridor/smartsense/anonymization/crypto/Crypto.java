/*
 * Declares string-to-string encrypt and decrypt, the type that CryptoStore.getCrypto hands out.
 */
package com.welridor.smartsense.anonymization.crypto;

public interface Crypto {
  
  public String encrypt(String input);
  public String decrypt(String input);
  
} //end interface Crypto
