/*
 * Contract for translating text per key type in both directions, with filtered words passed
 * through, marker strings per key type, and dictionary save and load.
 */
package com.welridor.smartsense.anonymization.masking;

import com.welridor.smartsense.anonymization.KeyType;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/*
 * This interface specifies the behavior of a Masker.
 * 
 */
public interface Masker {

	String mask(KeyType keyType, String text);

	String unmask(KeyType keyType, String text);

	boolean isFiltered(String text);

	Map<KeyType, String> getMarkers();
		
	void saveDictionary(File file) throws IOException;
	
	void loadDictionary(File file) throws IOException;
}
