/*
 * Encrypts files in hybrid form. Each encryption makes a fresh AES key, passes its bytes through
 * the RSA crypto, and writes an Envelope header holding the public key, algorithm name and wrapped
 * key ahead of the AES ciphertext. Decryption reads that header from the same stream, unwraps the
 * AES key with the RSA crypto and streams the rest through a cipher. The file overloads open
 * buffered streams, call the stream overloads and close everything. The stream overloads return a
 * wrapping stream that the caller must close to finish the output.
 */
package com.welridor.smartsense.anonymization.crypto.impl;

import com.welridor.smartsense.anonymization.crypto.CryptoException;
import com.welridor.smartsense.anonymization.crypto.FileCrypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveFileCrypto implements FileCrypto {

  private final static Logger logger = LoggerFactory.getLogger(ArchiveFileCrypto.class);
  
  private final static String ALGORITHM = "AES";
  /**
   * Upper and lower bounds for the AES key size chosen in generateKey.
   */
  private final static int MAX_KEY_LENGTH = 256;
  private final static int MIN_KEY_LENGTH = 128;
  /**
   * File name used when the envelope's public key is saved during decryption.
   */
  private final static String PUBLIC_KEY = "public.key";
  
  /**
   * Key pair held by rsaCrypto; only its public half is written into each envelope.
   */
  private final KeyPair keyPair;
  private final RSACrypto rsaCrypto;
  
  public ArchiveFileCrypto(String publicKey, String privateKey) {
    rsaCrypto = new RSACrypto(publicKey, privateKey);
    keyPair = rsaCrypto.getKeyPair();
  }

  public ArchiveFileCrypto(KeyPair keyPair) {
    rsaCrypto = new RSACrypto(keyPair);
    this.keyPair = rsaCrypto.getKeyPair();
  }
  @Override
  public void encrypt(File input, File output) {
    BufferedInputStream inputStream = null;
    BufferedOutputStream outputStream = null;
    OutputStream cipherOutputStream = null;
    try {
      inputStream = new BufferedInputStream(new FileInputStream(input));
      outputStream = new BufferedOutputStream(new FileOutputStream(output));
      // The cipher stream is closed first so its last block reaches the buffered file stream
      // before that one is closed.
      cipherOutputStream = encrypt(inputStream, outputStream);
    } catch (IOException e) {
      logger.error("Failed to encrypt input. {}", e.getMessage());
      throw new CryptoException(e.getMessage(), e);
    } finally {
      IOUtils.closeQuietly(cipherOutputStream);
      IOUtils.closeQuietly(outputStream);
      IOUtils.closeQuietly(inputStream);
    }
  }

  @Override
  public OutputStream encrypt(InputStream input, OutputStream output) {
    Cipher cipher = null;
    try {
      cipher = Cipher.getInstance(ALGORITHM);
      // A new AES key is made on every call.
      Key key = generateKey();
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] encryptedKey = rsaCrypto.encrypt(key.getEncoded());
      // The header goes out unencrypted before the cipher stream is attached, so decrypt can read
      // it with plain reads.
      Envelope envelope = new Envelope(keyPair.getPublic().getEncoded(), ALGORITHM, encryptedKey);
      envelope.write(output);
      output = new CipherOutputStream(output, cipher);
      IOUtils.copy(input, output);
      // Returned without closing; until the caller closes it, the last cipher block is not written
      // to output.
      return output;
    } catch (InvalidKeyException e) {
      logger.error("Invalid key. {}", e.getMessage());
      throw new CryptoException(e.getMessage(), e);
    } catch (NoSuchPaddingException e) {
      logger.error("Failed to encrypt input. {}", e.getMessage());
      throw new CryptoException(e.getMessage(), e);
    } catch (NoSuchAlgorithmException e) {
      logger.error("{} algorithm not supported. {}", ALGORITHM, e.getMessage());
      throw new CryptoException(e.getMessage(), e);
    } catch (IOException e) {
      logger.error("Failed to encrypt input. {}", e.getMessage());
      throw new CryptoException(e.getMessage(), e);
    }
  }

  @Override
  public void decrypt(File input, File output) {
    BufferedInputStream inputStream = null;
    BufferedOutputStream outputStream = null;
    OutputStream cipherOutputStream = null;
    try {
      inputStream = new BufferedInputStream(new FileInputStream(input));
      outputStream = new BufferedOutputStream(new FileOutputStream(output));
      // Passing the output's folder means decryption also writes public.key next to the decrypted
      // file; a file with no parent folder passes null, and no key is saved.
      cipherOutputStream = decrypt(inputStream, outputStream, output.getParent());
    } catch (IOException e) {
      logger.error("Failed to decrypt input. {}", e.getMessage());
      throw new CryptoException(e.getMessage(), e);
    } finally {
      IOUtils.closeQuietly(cipherOutputStream);
      IOUtils.closeQuietly(outputStream);
      IOUtils.closeQuietly(inputStream);
    }
  }

  @Override
  public OutputStream decrypt(InputStream input, OutputStream output, String publicKeyPath) {
    try {
      // Consumes exactly the header bytes, leaving input at the first ciphertext byte for the
      // cipher stream.
      Envelope envelope = Envelope.readEnvelope(input);
      // write public key to save path
      if(publicKeyPath != null) {
        File publicKeyFolder = new File(publicKeyPath);
        if(!publicKeyFolder.exists()) {
          publicKeyFolder.mkdirs();
        }
        envelope.savePublicKey(new File(publicKeyPath, PUBLIC_KEY));
      }
      
      // Unwrapping needs the RSA crypto built from the pair used at encryption; the public key in
      // the header is only saved, not used here.
      byte[] decryptedKey = rsaCrypto.decrypt(envelope.getKey());
      Cipher cipher = Cipher.getInstance(ALGORITHM);
      SecretKeySpec keySpec = new SecretKeySpec(decryptedKey, ALGORITHM);
      cipher.init(Cipher.DECRYPT_MODE, keySpec);
      input = new CipherInputStream(input, cipher);
      output = new BufferedOutputStream(output);
      IOUtils.copy(input, output);
      // The buffered wrapper is returned so that the caller's close flushes the decrypted tail
      // into output.
      return output;
    } catch (InvalidKeyException e) {
      logger.error("Invalid key. {}", e.getMessage());
      throw new CryptoException(e.getMessage(), e);
    } catch (NoSuchPaddingException e) {
      logger.error("Failed to decrypt input. {}", e.getMessage());
      throw new CryptoException(e.getMessage(), e);
    } catch (NoSuchAlgorithmException e) {
      logger.error("{} algorithm not supported. {}", ALGORITHM, e.getMessage());
      throw new CryptoException(e.getMessage(), e);
    } catch (IOException e) {
      logger.error("Failed to decrypt input. {}", e.getMessage());
      throw new CryptoException(e.getMessage(), e);
    }
  }
  
  private Key generateKey() throws NoSuchAlgorithmException {
    KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM);
    // Clamps the platform maximum to 128..256 bits: an unlimited policy reports Integer.MAX_VALUE
    // and gives 256, while a 128-bit limit gives 128.
    int keyLength = Math.max(MIN_KEY_LENGTH, Math.min(MAX_KEY_LENGTH, Cipher.getMaxAllowedKeyLength(ALGORITHM)));
    kgen.init(keyLength);
    return kgen.generateKey();
  }
}
