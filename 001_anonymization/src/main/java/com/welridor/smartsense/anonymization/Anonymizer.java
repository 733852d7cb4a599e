package com.welridor.smartsense.anonymization;

import java.io.File;

/**
 * For instances from AnonymizerFactory.createAnonymizer, masking or unmasking is fixed at
 * creation.
 */
public interface Anonymizer {

	/**
	 * Masks or unmasks a bundle (.tgz archive or extracted folder).
	 *
	 * @param bundle bundle to process
	 * @return the processed bundle
	 */
	File anonymize(File bundle) throws AnonymizationException;

	/**
	 * Masks or unmasks a text.
	 *
	 * @param value text to process
	 * @return the processed text
	 */
	String anonymize(String value) throws AnonymizationException;
}
