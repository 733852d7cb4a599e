/*
 * Checks that a server-side shared key generator, which reads its values from settings, and the
 * gateway's generator for version "1.0.0", which reads them from TokenParams, produce the same
 * key. The expected key is computed here independently as the Base64 SHA-256 of the three values
 * joined without separators. A request with a different cluster name must give a different key.
 */
package com.welridor.smartsense.common.keygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.welridor.smartsense.commons.gateway.token.TokenParams;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SharedKeyGeneratorTest {

    private static final String TEST_ACCOUNT = "Acme Corp";
    private static final String TEST_SMARTSENSE_ID = "A-00000000-C-00000000";
    private static final String TEST_CLUSTER = "cluster1";

    /**
     * The server's shared key (from its own settings) and the gateway's (from the request's values) are the same
     * SHA-256 key of account name, SmartSense id and cluster name.
     */
    @Test
    public void gatewayDerivesTheServersSharedKeyFromTheRequestValues() throws Exception {
        // The anonymous subclass supplies fixed values through the file-based parameter lookup. It
        // is called only with a KeygenContext, so the TokenParams lookup can return null.
        KeyGenerator serverSide = new ASharedKeyGenerator() {
            @Override
            public void generateEncryptionKeyPair(String outputDir) {
            }

            @Override
            protected Map<String, String> getKeyGenParameters(File file) {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ACCOUNT_NAME, TEST_ACCOUNT);
                params.put(SMARTSENSE_ID, TEST_SMARTSENSE_ID);
                params.put(CLUSTER_NAME, TEST_CLUSTER);
                return params;
            }

            @Override
            protected Map<String, String> getKeyGenParameters(TokenParams tokenParams) {
                return null;
            }
        };
        // The version string goes through the factory's json mapping, so this test also covers
        // that "1.0.0" is mapped there.
        KeyGenerator gatewaySide = KeygenFactory.getInstance().getGatewaySharedKeyGenerator("1.0.0");

        // The digest input is "Acme CorpA-00000000-C-00000000cluster1" in UTF-8. Its 32 digest
        // bytes encode to 44 Base64 characters.
        String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest((TEST_ACCOUNT + TEST_SMARTSENSE_ID + TEST_CLUSTER).getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, serverSide.generateKey(new KeygenContext()));
        assertEquals(expected, gatewaySide.generateKey(new TokenParams(TEST_ACCOUNT, TEST_SMARTSENSE_ID, TEST_CLUSTER)));
        // Only the cluster name changes, so the key must depend on every value.
        assertNotEquals(expected, gatewaySide.generateKey(new TokenParams(TEST_ACCOUNT, TEST_SMARTSENSE_ID, "cluster2")));
    }
}
