package com.welridor.smartsense.anonymization.rules;

import java.util.List;

/*
 * The rules file: {"rules": [ {rule definition}, ... ]}
 */
public class RulesDef {
	/**
	 * Null unless it is filled from the file's 'rules' entry.
	 */
	private List<RuleDef> rules;

	public List<RuleDef> getRules() {
		return rules;
	}
}
