/*
 * Masks and unmasks text with one Crypto per key type, built from the configuration's reversible
 * keys or handed in directly. Each computed translation is recorded in the inherited cache, so
 * repeated text is encrypted or decrypted once. Words in the configured filter pass through
 * unchanged and are not cached. Dictionaries are JSON objects holding a list per key type: saving
 * writes the cached values, and loading unmasks each listed entry and caches the pair.
 */
package com.welridor.smartsense.anonymization.masking;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.welridor.smartsense.anonymization.Configuration;
import com.welridor.smartsense.anonymization.KeyType;
import com.welridor.smartsense.anonymization.crypto.Crypto;
import com.welridor.smartsense.anonymization.crypto.CryptoStore;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class is a encrypt/decrypt engine responsible for masking confidential information
 * within SmartSense bundles.
 * 
 * It uses work-in memory cache for efficiency.  You can also save and load the encryption
 * dictionary.
 *
 * 
 */
public class BundleMasker extends AbstractCacheableMasker {

	private static final Logger logger = LoggerFactory.getLogger(BundleMasker.class);
	
	/**
	 * Built from configuration it always holds SHARED and holds PRIVATE only for a configured
	 * private key; the three-argument constructor holds just the one given type.
	 */
	private final Map<KeyType, Crypto> cryptos; 
	private final Configuration config;
    /**
     * Exact-match list of texts that are never translated; null turns filtering off.
     */
    private List<String> filter;

    public BundleMasker(Configuration config) {
		this.config = config;
		this.cryptos = loadKeyTypeCryptos();
        this.filter = config.getAnonymizationFilter();
	}

    public BundleMasker(Configuration config, KeyType keyType, Crypto crypto) {
        this.config = config;
        this.cryptos = Collections.singletonMap(keyType, crypto);
        this.filter = config.getAnonymizationFilter();
    }
		
	@Override
	public boolean isFiltered(String text) {
        return (filter != null && filter.contains(text));
    }
	
	@Override
	public Map<KeyType, String> getMarkers() {
		return config.getAnonymizationMarkers();
	}
	
	@Override
	public void loadDictionary(File inputFile) throws IOException {

		logger.debug("Loading dictionary from file {}.", inputFile);

		Reader reader = new FileReader(inputFile);
		// Gson reads JSON arrays into lists, which the casts below treat as string collections.
		Map<String, Object> dictionary = new Gson().fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
		reader.close();
		
		Collection<String> sharedData = (Collection<String>) dictionary.get(KeyType.SHARED.name());
		for (String key : sharedData) {
			String value = unmask(KeyType.SHARED, key);
			cache(KeyType.SHARED, key, value);
		}

		// Private entries are decrypted only when the configuration reports a reversible private
		// key.
		if (config.hasReversibleKey(KeyType.PRIVATE)) {
			Collection<String> privateData = (Collection<String>) dictionary.get(KeyType.PRIVATE.name());
			for (String key : privateData) {
				String value = unmask(KeyType.PRIVATE, key);
				cache(KeyType.PRIVATE, key, value);
			}
		}
	}
	
	@Override
	public void saveDictionary(File outputFile) throws IOException {
		
		logger.debug("Saving dictionary to file {}.", outputFile);
		
		Map<String, Object> dictionary = new HashMap<>();
		// Values are whatever each cache holds: ciphertext for text that was masked, plaintext for
		// entries that were unmasked or loaded.
		dictionary.put(KeyType.SHARED.name(), new ArrayList<>(getCache(KeyType.SHARED).values()));		
		dictionary.put(KeyType.PRIVATE.name(), new ArrayList<>(getCache(KeyType.PRIVATE).values()));
		// The Marker entry is written, but loadDictionary reads only the two key-type lists.
		dictionary.put("Marker", config.getAnonymizationMarkers());
		
		Writer writer = new FileWriter(outputFile);		
		new Gson().toJson(dictionary, writer);
		writer.close();
	}
	
	/**
	 * The cache is keyed by the input, so mask and unmask share one map per type: masking x stores
	 * x to its ciphertext, and unmasking ciphertext c stores c to its plaintext.
	 */
	@Override
	public String mask(KeyType keyType, String text) {
		
		// Filtered sensitive words.
        if (isFiltered(text)) {
        	logger.debug("{} is filtered for masking", text);
            return text;
        }

        // Avoid duplicate encryption operations.
        if (isCached(keyType, text)) {
            return getCachedValue(keyType, text);
        }
                		    
        Crypto crypto = cryptos.get(keyType);
    	String cipherText = crypto.encrypt(text);        
    
        // Add the translation to the tracking cache.
    	cache(keyType, text, cipherText);
        
        return cipherText;
	}

	/**
	 * Mirrors mask with decrypt; on a cache hit the stored translation for this input comes back,
	 * whichever direction produced it.
	 */
	@Override
	public String unmask(KeyType keyType, String text) {
		
		// Filtered sensitive words.
        if (isFiltered(text)) {
        	logger.debug("{} is filtered for unmasking", text);
            return text;
        }

        // Avoid duplicate encryption operations.
        if (isCached(keyType, text)) {
            return getCachedValue(keyType, text);
        }
        
        Crypto crypto = cryptos.get(keyType);
    	String plainText = crypto.decrypt(text);
    
        // Add the translation to the tracking cache.
    	cache(keyType, text, plainText);
                
        return plainText;
	}
		
    /**
     * PRIVATE is added only for a non-null key, while SHARED is added whatever key the
     * configuration returns.
     */
    private Map<KeyType, Crypto> loadKeyTypeCryptos() {
    	
    	Map<KeyType, Crypto> cryptos = new HashMap<>();
    	
    	String privateKey = config.getReversibleKey(KeyType.PRIVATE);
    	if (privateKey != null) {
        	cryptos.put(KeyType.PRIVATE, new CryptoStore().getCrypto(CryptoStore.CryptoProvider.REVERSIBLE_PRIVATE, privateKey));
    	}
    	
    	String sharedKey = config.getReversibleKey(KeyType.SHARED);
    	cryptos.put(KeyType.SHARED, new CryptoStore().getCrypto(CryptoStore.CryptoProvider.REVERSIBLE_SHARED, sharedKey));

        return cryptos;
    }
}
