/*
 * Masks a token through a bundle masker with the shared key type, using a configuration that is
 * either built from properties or passed in ready-made and is then kept for the object's lifetime.
 */
package com.welridor.smartsense.gateway.client.authentication;

import com.welridor.smartsense.anonymization.AnonymizationException;
import com.welridor.smartsense.anonymization.Configuration;
import com.welridor.smartsense.anonymization.KeyType;
import com.welridor.smartsense.anonymization.masking.BundleMasker;

import java.util.Properties;

import org.apache.log4j.Logger;

public class GatewayClientMasker {
    private static final Logger logger = Logger.getLogger(GatewayClientMasker.class);
    private final Configuration config;

    public GatewayClientMasker(Properties properties) {
        config = new Configuration(properties);
    }

    public GatewayClientMasker(Configuration conf) {
        this.config = conf;
    }

    public String mask(String token) throws AnonymizationException {
        logger.trace("Anonymizing token: " + token);
        // A new masker is built from the stored configuration on every call, so no masker state
        // carries over between calls.
        BundleMasker masker = new BundleMasker(config);
        String maskedToken = masker.mask(KeyType.SHARED, token);
        logger.trace("Masked token from GatewayMasker: " +  maskedToken);
        return maskedToken;
    }
}
