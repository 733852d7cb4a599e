/*
 * Builds crypto objects from explicit parameters or from the injected Configuration. getCrypto
 * picks a reversible or RSA Crypto by provider, and getFileCrypto builds an ArchiveFileCrypto from
 * the configured RSA keys. Two static helpers produce encoded keys without touching the
 * configuration. The instance methods read config, which Guice sets by field injection, so a
 * CryptoStore made with plain new has no configuration to fall back on.
 */
package com.welridor.smartsense.anonymization.crypto;

import com.google.inject.Inject;
import com.welridor.smartsense.anonymization.Configuration;
import com.welridor.smartsense.anonymization.KeyType;
import com.welridor.smartsense.anonymization.crypto.impl.ArchiveFileCrypto;
import com.welridor.smartsense.anonymization.crypto.impl.RSACrypto;
import com.welridor.smartsense.anonymization.crypto.impl.ReversibleCrypto;
import com.welridor.smartsense.common.keygen.ASharedKeyGenerator;
import com.welridor.smartsense.common.keygen.KeyGenerationException;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

public class CryptoStore {
  
  @Inject
  Configuration config;
  
  /**
   * Generates a random 256-bit key for the named algorithm and returns its encoded bytes in
   * Base64; for "AES" the 32 key bytes become a 44-character string.
   */
  public static String generateKey(String algorithm) {
    try {
      KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
      keyGen.init(256);
      Key secretKey = keyGen.generateKey();
      return Base64Util.encode(secretKey.getEncoded());
    } catch (NoSuchAlgorithmException e) {
      throw new CryptoException(e);
    }
  }
  
  /**
   * 
   * @param algorithm
   * @param params ordered list of parameters
   * @return an encode key string
   */
  public static String generateKeyFromParams(String algorithm, String ...params) {
    try {
      return ASharedKeyGenerator.generateKeyFromParams(algorithm, params);
    } catch (KeyGenerationException e) {
      throw new CryptoException(e);
    }
  }
  
  /**
   * A null or unlisted provider falls through to the CryptoException, since equals on an enum
   * constant is false for null, e.g. the message reads "Unsupported crypto provider null".
   */
  public Crypto getCrypto(CryptoProvider cryptoProvider, String ...params) {
    if (CryptoProvider.REVERSIBLE_SHARED.equals(cryptoProvider)|| CryptoProvider.REVERSIBLE_PRIVATE.equals(cryptoProvider)) {
      // Both reversible providers share one code path; only the key type used for the
      // configuration lookup differs.
      KeyType keyType = CryptoProvider.REVERSIBLE_SHARED.equals(cryptoProvider) ? KeyType.SHARED : KeyType.PRIVATE;
      return createReversibleCryptoInstance(keyType, params);
    } else if(CryptoProvider.RSA.equals(cryptoProvider)) {
      return createRSACryptoInstance(params);
    } else {
      throw new CryptoException("Unsupported crypto provider " + cryptoProvider);
    }
  }

  public FileCrypto getFileCrypto() {
    String publicKey = config.getRSAPublicKey();
    String privateKey = config.getRSAPrivateKey();
    
    return new ArchiveFileCrypto(publicKey, privateKey);
  }

  private Crypto createReversibleCryptoInstance(KeyType keyType, String ...params) {
    
    // A first parameter, when present, replaces the configured key entirely; later parameters are
    // ignored.
    String inputKey = (params != null) && (params.length > 0) ? params[0] : config.getReversibleKey(keyType);
    return new ReversibleCrypto(inputKey);    
  }
  
  private Crypto createRSACryptoInstance(String ...params) {
    // Each RSA key falls back to configuration on its own: getCrypto(RSA, "pub") uses "pub" as the
    // public key and the configured private key.
    String publicKey = ((params != null) && (params.length > 0)) ? params[0] : config.getRSAPublicKey();
    String privateKey = ((params != null) && (params.length > 1)) ? params[1] : config.getRSAPrivateKey();
    
    return new RSACrypto(publicKey, privateKey);
  }

  public enum CryptoProvider {
    REVERSIBLE_SHARED,
    REVERSIBLE_PRIVATE,
    RSA
    
  }
}
