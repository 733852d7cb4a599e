/*
 * Wraps an RSA key pair so callers can encrypt with the public key and decrypt with the private
 * key, either on raw bytes or on strings carried as Base64 text. Keys arrive in one of three
 * forms: as Base64 strings (X.509 for the public key, PKCS#8 for the private key), as a KeyPair,
 * or as separate key objects. The static create and serialize helpers convert between the string
 * form and key objects in both directions. Every cryptographic failure is logged and rethrown as
 * the unchecked CryptoException with the original exception as its cause, so callers deal with a
 * single exception type.
 */
package com.welridor.smartsense.anonymization.crypto.impl;

import com.welridor.smartsense.anonymization.crypto.Base64Util;
import com.welridor.smartsense.anonymization.crypto.Crypto;
import com.welridor.smartsense.anonymization.crypto.CryptoException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Either key field may be null, which limits an instance to one direction: encryption reads only
 * publicKey and decryption reads only privateKey.
 */
public class RSACrypto implements Crypto {

    /**
     * Shared by Cipher and KeyFactory. As a bare algorithm name it leaves the cipher mode and
     * padding to the provider's defaults, so the encrypting and decrypting sides must resolve the
     * same defaults.
     */
    public static final String ALGORITHM = "RSA";
    private static final Logger logger = LoggerFactory.getLogger(RSACrypto.class);
    private PrivateKey privateKey;
    private PublicKey publicKey;

    /**
     * Expects keys[0] to be the Base64 X.509 public key and keys[1] the Base64 PKCS#8 private key;
     * any further entries are ignored. A null entry becomes a null key through the create helpers
     * rather than an error.
     */
    public RSACrypto(String... keys) {
        if (keys == null || keys.length < 2) {
            throw new CryptoException("Missing public and/or private key in the input.");
        }
        publicKey = createPublicKey(keys[0]);
        privateKey = createPrivateKey(keys[1]);
    }

    public RSACrypto(KeyPair keyPair) {
        // Delegates to the key-object constructor, so its both-null check applies here too.
        this(keyPair.getPublic(), keyPair.getPrivate());

    }

    public RSACrypto(PublicKey publicKey, PrivateKey privateKey) {
        // Only the case where both keys are null is rejected; a single key is accepted.
        if (publicKey == null && privateKey == null) {
            throw new CryptoException("Both public and private keys cannot be null.");
        }
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /**
     * Builds a new KeyPair from the current fields on each call; a missing key shows up as null
     * inside it.
     */
    public KeyPair getKeyPair() {
        return new KeyPair(publicKey, privateKey);
    }

    @Override
    public String encrypt(String plainText) {
        // getBytes uses the platform default charset, and decrypt(String) rebuilds the text with
        // the same default, so both ends must share it for non-ASCII text to survive.
        byte[] cipherText = encrypt(plainText.getBytes());
        // RSA output is arbitrary binary, so it is Base64-encoded to travel as text;
        // decrypt(String) decodes it first.
        return Base64Util.encode(cipherText);
    }

    public byte[] encrypt(byte[] data) {
        try {
            // A new Cipher is obtained and initialised on every call, so no cipher state carries
            // over between calls.
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // A single doFinal means the whole input must fit in one RSA block for this key size;
            // longer input fails here with IllegalBlockSizeException, which is wrapped below.
            return cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            logger.error("Invalid key: {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            logger.error("Failed to encrypt: {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (BadPaddingException e) {
            logger.error("Failed to encrypt: {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            logger.error("Encryption failed. Invalid block size. {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            logger.error("{} algorithm not supported. {}", ALGORITHM, e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        }
    }

    @Override
    public String decrypt(String cipherText) {
        try {
            // decode declares IOException, which is handled below; a CryptoException thrown by
            // decrypt(byte[]) is not an IOException and propagates unchanged.
            byte[] input = Base64Util.decode(cipherText);
            return new String(decrypt(input));
        } catch (IOException e) {
            logger.error("Failed to decrypt message. {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        }
    }

    public byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            // Decrypting with a private key that does not match the encrypting public key, or
            // decrypting altered data, normally ends in BadPaddingException at doFinal.
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            logger.error("Invalid key: {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            logger.error("Failed to decrypt: {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (BadPaddingException e) {
            logger.error("Failed to decrypt: {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            logger.error("Decryption failed. Invalid block size. {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            logger.error("{} algorithm not supported. {}", ALGORITHM, e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        }
    }

    public static PublicKey createPublicKey(String encodedPublicKey) {
        // A null input returns null instead of failing, which is how the string constructor
        // tolerates a missing key.
        if (encodedPublicKey == null) {
            return null;
        }

        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            byte[] data = Base64Util.decode(encodedPublicKey);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
            return keyFactory.generatePublic(spec);
        } catch (NoSuchAlgorithmException e) {
            logger.error("{} algorithm not supported. {}", ALGORITHM, e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (InvalidKeySpecException e) {
            logger.error("Invalid key spec: {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (IOException e) {
            logger.error("Failed to create public key. {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        }
    }

    public static String serializePublicKey(PublicKey publicKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            // Asking for the X.509 spec produces the same encoding that createPublicKey reads, so
            // serializing and then creating a key gives back an equivalent key.
            X509EncodedKeySpec spec = keyFactory.getKeySpec(publicKey, X509EncodedKeySpec.class);
            return Base64Util.encode(spec.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            logger.error("{} algorithm not supported. {}", ALGORITHM, e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (InvalidKeySpecException e) {
            logger.error("Invalid key spec: {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        }
    }

    public static PrivateKey createPrivateKey(String encodedPrivateKey) {
        if (encodedPrivateKey == null) {
            return null;
        }
        try {
            byte[] clear = Base64Util.decode(encodedPrivateKey);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(clear);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
            // Zeroes the decoded key bytes once the key object has been built, so the raw material
            // does not stay in this array.
            Arrays.fill(clear, (byte) 0);
            return privateKey;
        } catch (NoSuchAlgorithmException e) {
            logger.error("{} algorithm not supported. {}", ALGORITHM, e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (InvalidKeySpecException e) {
            logger.error("Invalid key spec: {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (IOException e) {
            logger.error("Failed to create private key. {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        }
    }

    public static String serializePrivateKey(PrivateKey privateKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            PKCS8EncodedKeySpec spec = keyFactory.getKeySpec(privateKey, PKCS8EncodedKeySpec.class);
            byte[] encoded = spec.getEncoded();
            String base64Encoded = Base64Util.encode(encoded);
            // Zeroes the DER bytes after they have been Base64-encoded, so this array does not
            // keep the raw private key.
            Arrays.fill(encoded, (byte) 0);
            return base64Encoded;
        } catch (NoSuchAlgorithmException e) {
            logger.error("{} algorithm not supported. {}", ALGORITHM, e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        } catch (InvalidKeySpecException e) {
            logger.error("Invalid key spec: {}.", e.getMessage());
            throw new CryptoException(e.getMessage(), e);
        }
    }
}
