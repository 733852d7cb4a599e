package com.welridor.smartsense.common.keygen;

import com.welridor.smartsense.commons.gateway.token.TokenParams;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The gateway's side of the shared key: derived from the values a client sends with its request.
 */
public class GatewaySharedKeyGenerator extends ASharedKeyGenerator {

    // no key pair is generated here
    @Override
    public void generateEncryptionKeyPair(String outputDir) throws KeyGenerationException {
    }

    /**
     * Returns null, so generateKey(KeygenContext) always ends in KeyGenerationException here.
     */
    @Override
    protected Map<String, String> getKeyGenParameters(File file) throws KeyGenerationException {
        return null;
    }

    /**
     * Map keys must match ASharedKeyGenerator's names. A missing token value enters the key as
     * 'null'.
     */
    @Override
    protected Map<String, String> getKeyGenParameters(TokenParams tokenParams) throws KeyGenerationException {
        Map<String, String> keyParamInfo = new HashMap<String, String>();
        keyParamInfo.put(ACCOUNT_NAME, tokenParams.getAccountName());
        keyParamInfo.put(SMARTSENSE_ID, tokenParams.getSmartsenseId());
        keyParamInfo.put(CLUSTER_NAME, tokenParams.getClusterName());
        return keyParamInfo;
    }
}
