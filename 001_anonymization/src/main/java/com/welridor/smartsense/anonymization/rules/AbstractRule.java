package com.welridor.smartsense.anonymization.rules;

import com.welridor.smartsense.anonymization.KeyType;
import com.welridor.smartsense.anonymization.masking.Masker;

/*
 * This class implements the apply() method in accordance with the parent Rule interface
 * to perform simple encrypt/decrypt.
 * 
 */
public abstract class AbstractRule implements Rule {
	/**
	 * The name identifies the rule; the key type selects the masker key used by apply.
	 */
	private final String name;
	private final KeyType keyType;
		
	public AbstractRule(String name, KeyType keyType) {
		this.name = name;
		this.keyType = keyType;
	}

	public String getName() {
		return name;
	}
	
	public KeyType getKeyType() {
		return keyType;
	}

	/**
	 * Unmasking applies only to SHARED. Any other key type, such as PRIVATE, is returned exactly
	 * as given.
	 */
	@Override
	public String apply(Masker masker, String path, String content, boolean mask) throws RuleException {
		
		if (mask) {
			// Perform masking.			
			return masker.mask(keyType, content);
		} else {
			// Perform un-masking.			
			return KeyType.SHARED.equals(keyType) ? masker.unmask(keyType, content) : content;
		}
	}	
}
