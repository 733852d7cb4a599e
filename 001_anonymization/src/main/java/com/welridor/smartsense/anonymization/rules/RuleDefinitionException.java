/*
 * Unchecked exception that carries the name of the rule it concerns, alongside the usual message
 * and cause, so callers need not declare it.
 */
package com.welridor.smartsense.anonymization.rules;

public class RuleDefinitionException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	private final String ruleName;
	
	/**
	 * Message and cause stay null here; only the rule name is kept.
	 */
	public RuleDefinitionException(String name) {
		this.ruleName = name;
	}      

	public RuleDefinitionException(String name, String message, Throwable cause) {
		super(message, cause);
		this.ruleName = name;
	}

	public RuleDefinitionException(String name, String message) {
		super(message);
		this.ruleName = name;
	}

	public RuleDefinitionException(String name, Throwable cause) {
		super(cause);
		this.ruleName = name;
	}
	
	public String getRuleName() {
		return ruleName;
	}
}
