package com.welridor.smartsense.common.keygen;

import com.welridor.smartsense.commons.gateway.token.TokenParams;

/**
 * Implementations are picked per SmartSense version and kind through the json mappings of
 * KeygenFactory.
 */
public interface KeyGenerator {

    /**
     * @return the key (Base64) for the values of a gateway request
     */
    String generateKey(TokenParams tokenParams) throws KeyGenerationException;

    /**
     * @return the key (Base64) for the values the context gives
     */
    String generateKey(KeygenContext keygenContext) throws KeyGenerationException;

    /**
     * Writes a key pair into outputDir.
     */
    void generateEncryptionKeyPair(String outputDir) throws KeyGenerationException;
}
