/*
 * Derives an AES-labelled key by hashing an account name, an id and a cluster name, so any party
 * that holds the same three values gets the same key. The two public generateKey methods differ
 * only in where the values come from: subclasses turn either token parameters or the context's
 * config file into a map. The private generateKey then reads the three entries from that map in a
 * fixed order. generateKeyFromParams joins them, hashes the result and Base64-encodes it.
 */
package com.welridor.smartsense.common.keygen;

import com.google.common.io.BaseEncoding;
import com.welridor.smartsense.commons.gateway.token.TokenParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

/**
 * A shared key is derived from the account name, SmartSense id and cluster name, so that each side that knows those
 * values (the support-tool server, the gateway) derives the same key.
 */
public abstract class ASharedKeyGenerator implements KeyGenerator {

    /**
     * Map keys that subclasses must use for the three values.
     */
    public static final String ACCOUNT_NAME = "accountName";
    public static final String SMARTSENSE_ID = "smartsenseId";
    public static final String CLUSTER_NAME = "clusterName";

    private static final String HASH_SHA_256 = "SHA-256";
    private static final String ENCODING_UTF_8 = "UTF-8";

    protected abstract Map<String, String> getKeyGenParameters(File file) throws KeyGenerationException;

    protected abstract Map<String, String> getKeyGenParameters(TokenParams tokenParams) throws KeyGenerationException;

    @Override
    public String generateKey(TokenParams tokenParams) throws KeyGenerationException {
        return generateKey(getKeyGenParameters(tokenParams));
    }

    @Override
    public String generateKey(KeygenContext keygenContext) throws KeyGenerationException {
        return generateKey(getKeyGenParameters(keygenContext.getConfigFile()));
    }

    public String getAlgorithm() {
        return Algorithm.AES.name();
    }

    /**
     * A null map from a subclass becomes a KeyGenerationException, while a missing entry is passed
     * on as null.
     */
    private String generateKey(Map<String, String> keyParams) throws KeyGenerationException {
        if (keyParams == null) {
            throw new KeyGenerationException("No parameters to generate the shared key from.");
        }
        return generateKeyFromParams(getAlgorithm(), keyParams.get(ACCOUNT_NAME), keyParams.get(SMARTSENSE_ID),
                keyParams.get(CLUSTER_NAME));
    }

    /**
     * @param algorithm key algorithm
     * @param params ordered list of parameters
     * @return the Base64 encoded SHA-256 digest of the joined parameters
     */
    public static String generateKeyFromParams(String algorithm, String... params) throws KeyGenerationException {
        // The parameters are joined in the given order with no separator, and StringBuffer appends
        // a null one as the text null. The SHA-256 digest is always 32 bytes, so the Base64 result
        // is 44 characters ending in one '='. The algorithm name only labels the SecretKeySpec and
        // does not change the bytes.
        try {
            StringBuffer keyBuffer = new StringBuffer();
            for (String param : params) {
                keyBuffer = keyBuffer.append(param);
            }
            byte[] key = keyBuffer.toString().getBytes(ENCODING_UTF_8);
            MessageDigest sha = MessageDigest.getInstance(HASH_SHA_256);
            key = sha.digest(key);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, algorithm);
            return BaseEncoding.base64().encode(secretKeySpec.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new KeyGenerationException(e);
        } catch (UnsupportedEncodingException e) {
            throw new KeyGenerationException(e);
        }
    }
}
