/*
 * Command-line tool that makes sure the anonymization private key and shared key exist at the
 * paths named in the server configuration. main builds a Configuration, then generateKeys creates
 * the private key only when its file is absent and regenerates the shared key on every run. Each
 * key comes from the factory generator for the configured server version. Failures are logged and
 * end the process with exit status -1. A separate static helper derives a key directly from an
 * algorithm and strings.
 */
package com.welridor.support.tools.server.keygen;

import com.welridor.smartsense.anonymization.KeyType;
import com.welridor.smartsense.anonymization.crypto.CryptoException;
import com.welridor.smartsense.common.keygen.ASharedKeyGenerator;
import com.welridor.smartsense.common.keygen.KeyGenerationException;
import com.welridor.smartsense.common.keygen.KeyGenerator;
import com.welridor.smartsense.common.keygen.KeygenContext;
import com.welridor.smartsense.common.keygen.KeygenFactory;
import com.welridor.support.tools.server.Configuration;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaskKeyGenerator {

	private static final Logger logger = LoggerFactory.getLogger(MaskKeyGenerator.class);

	private final Configuration config;
	
	public MaskKeyGenerator() {
		config = new Configuration();
	}
	
	private Configuration getConfig() {
		return config;
	}

	/**
	 * Only CryptoException and KeyGenerationException are caught here, and any other exception
	 * propagates out of main.
	 */
	public static void main(String... args) {
		try {
			MaskKeyGenerator maskKeyGenerator = new MaskKeyGenerator();
			generateKeys(maskKeyGenerator.getConfig());
		
		} catch (CryptoException e) {
			logger.error("Exception occured while creating masking keys", e);
			System.exit(-1);
		} catch (KeyGenerationException e) {
			logger.error("Exception occured while creating masking keys", e);
			System.exit(-1);
		}
	}
	
	/*
	 * Generate shared and private keys
	 */
	private static void generateKeys(Configuration config) throws KeyGenerationException{
		String privateKey;

		// Checked before any file is touched, so a missing private key path stops the run with
		// nothing written.
		if (null == config.getAnonymizationPrivateKeyPath()) {
			throw new CryptoException("Key property not found: security.anonymization.private.key");
		}
		
		Path path = Paths.get(config.getAnonymizationPrivateKeyPath());
		// An existing private key file is kept, so rerunning the tool does not replace it.
		if (!path.toFile().exists()) {
			privateKey = generateKeyFromFactory(KeyType.PRIVATE, config.getServerVersion());
			logger.debug("privateKey generated");
			config.saveKey(config.getAnonymizationPrivateKeyPath(), privateKey);
		}
		//update Shared key
		if (null == config.getAnonymizationSharedKeyPath()) {
			throw new CryptoException("Key property not found: security.anonymization.shared.key");
		}
		
		path = Paths.get(config.getAnonymizationSharedKeyPath());
		
		// The shared key is regenerated and saved on every run, replacing any earlier one.
		String sharedKey = generateKeyFromFactory(KeyType.SHARED, config.getServerVersion());
		logger.debug("sharedKey generated");
		config.saveKey(config.getAnonymizationSharedKeyPath(), sharedKey);
	}

	
	/**
	 * Returns the key from the private or shared generator that matches keyType and the version,
	 * and returns null for any other key type. A NullPointerException is logged as a version
	 * mismatch and, like class-loading failures, rethrown as KeyGenerationException.
	 */
	private static String generateKeyFromFactory(KeyType keyType, String smartsenseVersion) throws KeyGenerationException {
        logger.debug("smartsenseVersion: " + smartsenseVersion);
        KeygenFactory keygenFactory = KeygenFactory.getInstance();
        KeyGenerator keyGenerator = null;
        String key = null;
        // Each generator receives an empty context.
        KeygenContext keygenContext = new KeygenContext();
        try {
        	if (keyType == KeyType.PRIVATE) {
        		keyGenerator = keygenFactory.getHSTPrivateKeyGenerator(smartsenseVersion);
        		key = keyGenerator.generateKey(keygenContext);
        	}
        	if (keyType == KeyType.SHARED) {
        		keyGenerator = keygenFactory.getHSTSharedKeyGenerator(smartsenseVersion);
        		key = keyGenerator.generateKey(keygenContext);
        	}
        	return key;
        } catch (ClassNotFoundException e) {
            logger.error("Key generation failed : " + e.getMessage(), e);
            throw new KeyGenerationException(e);
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error("Key generation failed : "+ e.getMessage(), e);
            throw new KeyGenerationException(e);
        } catch (NullPointerException e) {
            logger.error("Version match failed : " + e.getMessage(), e);
            throw new KeyGenerationException(e);
        }
	}

	/**
	 * Unlike the other methods, this one turns KeyGenerationException into the unchecked
	 * CryptoException, so callers need no throws clause.
	 */
	public static String generateKey(String algorithm, String... keyStrings) {
		try {
			return ASharedKeyGenerator.generateKeyFromParams(algorithm, keyStrings);
		} catch (KeyGenerationException e) {
			logger.error("Key generation failed", e);
			throw new CryptoException(e);
		}
	}

}
