/*
 * Base for generators whose keys are random rather than derived from shared values. A subclass
 * supplies only the algorithm name. Both generateKey overloads ignore their argument and return a
 * fresh Base64 secret key of that algorithm. generateEncryptionKeyPair makes a new RSA pair and
 * writes both halves as Base64 text files into the given folder. Every checked crypto or I/O
 * failure is rethrown as a KeyGenerationException.
 */
package com.welridor.smartsense.common.keygen;

import com.google.common.io.BaseEncoding;
import com.welridor.smartsense.commons.gateway.token.TokenParams;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * Makes keys known to one side only: a random secret key, and the RSA key pair of a bundle
 * (bundle_public.key, bundle_private.key: Base64 X.509 and PKCS#8, as the anonymization tool reads them).
 */
public abstract class PrivateKeyGenerator implements KeyGenerator {

    /**
     * Existing files with these names in the output folder are overwritten on each call.
     */
    public static final String PUBLIC_KEY_FILE_NAME = "bundle_public.key";
    public static final String PRIVATE_KEY_FILE_NAME = "bundle_private.key";

    /**
     * In bits: a 256-bit key encodes to 32 bytes, which become 44 Base64 characters.
     */
    private static final int SECRET_KEY_SIZE = 256;
    private static final int RSA_KEY_SIZE = 2048;

    /**
     * Must name a javax.crypto key generator algorithm that accepts a 256-bit size; otherwise init
     * throws an unchecked InvalidParameterException.
     */
    public abstract String getAlgorithm();

    @Override
    public String generateKey(TokenParams tokenParams) throws KeyGenerationException {
        return generateSecretKey();
    }

    @Override
    public String generateKey(KeygenContext keygenContext) throws KeyGenerationException {
        return generateSecretKey();
    }

    @Override
    public void generateEncryptionKeyPair(String outputDir) throws KeyGenerationException {
        try {
            File outputFolder = new File(outputDir);
            // The result of mkdirs is not checked; a folder that can't be made shows up later as
            // an IOException from the file writes.
            outputFolder.mkdirs();
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(Algorithm.RSA.name());
            keyGen.initialize(RSA_KEY_SIZE);
            KeyPair keyPair = keyGen.generateKeyPair();
            KeyFactory keyFactory = KeyFactory.getInstance(Algorithm.RSA.name());
            // Asking the key factory for the X.509 and PKCS#8 specs yields the standard encodings
            // that the key files use.
            byte[] publicKey = keyFactory.getKeySpec(keyPair.getPublic(), X509EncodedKeySpec.class).getEncoded();
            byte[] privateKey = keyFactory.getKeySpec(keyPair.getPrivate(), PKCS8EncodedKeySpec.class).getEncoded();
            // Guava's Base64 encoder adds no line breaks, so each file holds the whole key on one
            // line.
            FileUtils.writeStringToFile(new File(outputFolder, PUBLIC_KEY_FILE_NAME),
                    BaseEncoding.base64().encode(publicKey), StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(outputFolder, PRIVATE_KEY_FILE_NAME),
                    BaseEncoding.base64().encode(privateKey), StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyGenerationException(e);
        } catch (InvalidKeySpecException e) {
            throw new KeyGenerationException(e);
        } catch (IOException e) {
            throw new KeyGenerationException(e);
        }
    }

    private String generateSecretKey() throws KeyGenerationException {
        try {
            // The javax.crypto generator is named in full because the interface this class
            // implements is also called KeyGenerator.
            javax.crypto.KeyGenerator keyGen = javax.crypto.KeyGenerator.getInstance(getAlgorithm());
            keyGen.init(SECRET_KEY_SIZE);
            return BaseEncoding.base64().encode(keyGen.generateKey().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new KeyGenerationException(e);
        }
    }
}
