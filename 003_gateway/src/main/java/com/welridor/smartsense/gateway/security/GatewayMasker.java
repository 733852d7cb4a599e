/*
 * Wraps the anonymization library's bundle masker to mask a single token string with the shared
 * key named by its configuration. A new BundleMasker is built for every call, and no other state
 * is kept.
 */
package com.welridor.smartsense.gateway.security;

import com.welridor.smartsense.anonymization.AnonymizationException;
import com.welridor.smartsense.anonymization.Configuration;
import com.welridor.smartsense.anonymization.KeyType;
import com.welridor.smartsense.anonymization.masking.BundleMasker;

import java.util.Properties;

import org.apache.log4j.Logger;

public class GatewayMasker {

	private static final Logger logger = Logger.getLogger(GatewayMasker.class);

	private final Configuration config;

	public GatewayMasker(Properties properties) {
		config = new Configuration(properties);
	}

	public GatewayMasker(Configuration conf) {
		config = conf;
	}

	/**
	 * Anonymize token
	 */
	public String mask(String token) throws AnonymizationException {

		logger.trace("Anonymizing token: " + token);
		// Built per call from the fixed configuration.
		BundleMasker masker = new BundleMasker(config);
		String maskedToken = masker.mask(KeyType.SHARED, token);
		logger.trace("Masked token from GatewayMasker");
		return maskedToken;
	}

}
