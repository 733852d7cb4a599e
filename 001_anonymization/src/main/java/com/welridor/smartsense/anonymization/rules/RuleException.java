/*
 * Checked error that carries only a message about a rule.
 */
package com.welridor.smartsense.anonymization.rules;

public class RuleException extends Exception {

	private static final long serialVersionUID = 1L;

	public RuleException(String message) {
		super(message);
	}
}
