package com.welridor.smartsense.anonymization.masking;

import com.welridor.smartsense.anonymization.KeyType;

import java.util.Map;

/*
 * This interface specifies the behavior of a Masker that maintains a run-time memory cache
 * of encrypt/decrypt values and a dictionary of encrypt/decrypt data.
 * 
 * Implementations of this interface needs to provide the work-in memory cache data structures 
 * and its accessors. 
 * 
 */
public interface CacheableMasker extends Masker {

	/**
	 * Holds every key type's cache, each mapping input text to its masked or unmasked result.
	 */
	Map<KeyType, Map<String, String>> getCache();

	Map<String, String> getCache(KeyType keyType);	

	/**
	 * Drops all cached entries for one key type.
	 */
	void clearCache(KeyType keyType);
}
