/*
 * Guice module that makes one Configuration available for injection and gets FileCrypto from
 * whatever CryptoStore Guice builds.
 */
package com.welridor.smartsense.anonymization;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.welridor.smartsense.anonymization.crypto.CryptoStore;
import com.welridor.smartsense.anonymization.crypto.FileCrypto;

public class AnonymizationModule extends AbstractModule {

	private final Configuration config;

	private AnonymizationModule(Configuration config) {
		this.config = config;
	}

	/**
	 * Each call returns a new module bound to the given configuration.
	 */
	public static Module getInstance(Configuration config) {
		return new AnonymizationModule(config);
	}

	@Override
	protected void configure() {
		// Binds the exact object passed in, so every injected class shares it.
		bind(Configuration.class).toInstance(config);
	}

	@Provides
	FileCrypto provideFileCrypto(CryptoStore cryptoStore) {
		return cryptoStore.getFileCrypto();
	}
}
