/*
 * Checked error that the Anonymizer methods throw when masking or unmasking a bundle or a text
 * fails.
 */
package com.welridor.smartsense.anonymization;

public class AnonymizationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AnonymizationException(String message) {
		super(message);
	}

	public AnonymizationException(Throwable cause) {
		super(cause);
	}
}
