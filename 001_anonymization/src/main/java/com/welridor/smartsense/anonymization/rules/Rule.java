package com.welridor.smartsense.anonymization.rules;

import com.welridor.smartsense.anonymization.masking.Masker;

/*
 * This interface defines a pattern based search and replace rule for data masking.
 * </br>
 * A rule is defined in the {@link RuleDef} object from configuration.
 * </br>
 * Each rule is designated a set of unique characteristics to help identifying the relevant
 * lines in the content: path pattern, match pattern, replacement value.
 * </br>
 * Different implementations of this interface are responsible for anonymizing certain SmartSense 
 * bundle artifacts.  
 *    
 */
public interface Rule {
	/**
	 * Returns the masked (mask true) or unmasked content. The path may restrict which content a
	 * rule touches, and the result may be the content unchanged.
	 */
	String apply(Masker masker, String path, String content, boolean mask) throws RuleException;
}
