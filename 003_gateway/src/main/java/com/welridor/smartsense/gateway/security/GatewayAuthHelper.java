/*
 * Checks a request's masked token by rebuilding it on the server and comparing the two. The
 * SMARTSENSE_VERSION header selects the version-specific generators. Request data becomes token
 * parameters, and those yield both a plain token and a shared key. The key is written into a fresh
 * temp directory, and the masker anonymizes the token with that key file. The result must equal
 * the masked token the client sent. Configuration is static and must be set through inject before
 * authenticateToken runs, because both saving the key and building the masker's properties read
 * it.
 */
package com.welridor.smartsense.gateway.security;

import com.google.common.io.Files;
import com.google.inject.Inject;
import com.welridor.smartsense.anonymization.AnonymizationException;
import com.welridor.smartsense.common.keygen.KeyGenerationException;
import com.welridor.smartsense.common.keygen.KeyGenerator;
import com.welridor.smartsense.common.keygen.KeygenFactory;
import com.welridor.smartsense.commons.gateway.GatewayHeaders;
import com.welridor.smartsense.commons.gateway.token.TokenGeneratorFactory;
import com.welridor.smartsense.commons.gateway.token.TokenParams;
import com.welridor.smartsense.commons.gateway.token.TokenParamsGeneratorFactory;
import com.welridor.smartsense.gateway.server.Configuration;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayAuthHelper {

	private static final Logger logger = LoggerFactory.getLogger(GatewayAuthHelper.class);

	/**
	 * Static and shared; the security filter reads the gateway port from it through getConfig.
	 */
	@Inject
	private static Configuration config;

	public static Configuration getConfig() {
		return config;
	}

	public static void inject(Configuration configurations) {
		config = configurations;
	}

	/**
	 * Generate the shared key used for token match
	 */
	public String generateSharedKey(String smartsenseVersion, TokenParams tokenParams)
			throws KeyGenerationException {

		// Reflection failures while the factory loads the versioned generator are all rethrown as
		// KeyGenerationException, so callers handle a single checked type.
		KeygenFactory keygenFactory = KeygenFactory.getInstance();
		try {
			KeyGenerator keyGenerator = keygenFactory.getGatewaySharedKeyGenerator(smartsenseVersion);
			String key = keyGenerator.generateKey(tokenParams);
			logger.trace("regenerated shared key");
			return key;
		} catch (ClassNotFoundException e) {
			logger.error("Key generation failed : " + e.getMessage(), e);
			throw new KeyGenerationException(e);
		} catch (InstantiationException | IllegalAccessException e) {
			logger.error("Key generation failed : " + e.getMessage(), e);
			throw new KeyGenerationException(e);
		}
	}

	public File getTempFolder() {
		File tempFolder = Files.createTempDir();
		tempFolder.mkdirs();
		logger.info("created temp folder: " + tempFolder.getAbsolutePath());
		return tempFolder;
	}

	/**
	 * Validate token from entry and generated
	 */
	public boolean authenticateToken(String maskedToken, HttpServletRequest request) {
		// Declared outside the try so the finally block can delete the key directory. If failure
		// happens before the directory is created, it is still null and deleteQuietly does
		// nothing.
		File sharedKeyDir = null;
		String smartsenseVersion = request.getHeader(GatewayHeaders.SMARTSENSE_VERSION.name());
		try {

			TokenParams tokenParams = TokenParamsGeneratorFactory.getInstance()
					.getTokenParamsGenerator(smartsenseVersion).getTokenParams(request);
			String token = TokenGeneratorFactory.getInstance().getTokenGenerator(smartsenseVersion)
					.generateToken(tokenParams);
			String key = generateSharedKey(smartsenseVersion, tokenParams);
			sharedKeyDir = getTempFolder();
			String sharedKeyPath = sharedKeyDir.getAbsolutePath() + File.separator
					+ "shared_anonymization.key";
			config.saveKey(sharedKeyPath, key);
			// The anonymization configuration is built from these properties, with the shared-key
			// property pointing at this request's key file.
			Properties prop = config.getProperties();
			prop.setProperty("security.anonymization.shared.key", sharedKeyPath);
			com.welridor.smartsense.anonymization.Configuration configuration =
					new com.welridor.smartsense.anonymization.Configuration(prop);
			GatewayMasker gatewayMasker = new GatewayMasker(configuration);
			String regeneratedToken = gatewayMasker.mask(token);
			logger.trace("regenerated token");
			logger.info("Token match status: " + maskedToken.equals(regeneratedToken));
			// Any mismatch yields false, and each checked failure below is logged and also yields
			// false, so the caller sees only a yes or no.
			return maskedToken.equals(regeneratedToken);
		} catch (KeyGenerationException e) {
			logger.error("Exception occured during authenticateToken(): ", e);
			return false;
		} catch (AnonymizationException e) {
			logger.error("Exception occured during authenticateToken(): ", e);
			return false;
		} catch (ClassNotFoundException e) {
			logger.error("Exception occured during authenticateToken(): ", e);
			return false;
		} catch (InstantiationException e) {
			logger.error("Exception occured during authenticateToken(): ", e);
			return false;
		} catch (IllegalAccessException e) {
			logger.error("Exception occured during authenticateToken(): ", e);
			return false;
		} catch (UnsupportedEncodingException e) {
			logger.error("Exception occured during authenticateToken(): ", e);
			return false;
		} finally {
			logger.info("cleaning up folder: " + sharedKeyDir);
			FileUtils.deleteQuietly(sharedKeyDir);
		}
	}
}
