/*
 * Builds anonymizers and file encryptors or decryptors from one Configuration. init stores the
 * configuration and creates a Guice injector from AnonymizationModule. The shared instance from
 * getInstance has neither until init is called, so init must come before any other call on it.
 */
package com.welridor.smartsense.anonymization;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.welridor.smartsense.anonymization.crypto.FileDecryptor;
import com.welridor.smartsense.anonymization.crypto.FileEncryptor;
import com.welridor.smartsense.anonymization.rules.Rules;

public class AnonymizerFactory {

	private static final AnonymizerFactory INSTANCE = new AnonymizerFactory();

	private Configuration config;
	private Injector injector;

	private AnonymizerFactory() {
	}

	public AnonymizerFactory(Configuration config) {
		init(config);
	}

	public static AnonymizerFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Calling it again replaces both the configuration and the injector.
	 */
	public void init(Configuration config) {
		this.config = config;
		this.injector = Guice.createInjector(AnonymizationModule.getInstance(config));
	}

	/**
	 * @param masking true to mask, false to unmask
	 * @return an anonymizer with the rules the configuration names
	 */
	public Anonymizer createAnonymizer(boolean masking) {
		// The rules are built anew from the configuration on every call.
		return new BundleAnonymizer(masking, Rules.createRules(config));
	}

	public FileEncryptor getFileEncryptor() {
		return injector.getInstance(FileEncryptor.class);
	}

	public FileDecryptor getFileDecryptor() {
		return injector.getInstance(FileDecryptor.class);
	}
}
