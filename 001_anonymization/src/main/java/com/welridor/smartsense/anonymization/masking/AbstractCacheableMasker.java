/*
 * Keeps a map per key type from input text to its translated text, created on first write, so a
 * subclass can look up a result before computing it. Reads go out through unmodifiable views, and
 * clearCache drops a key type's whole map.
 */
package com.welridor.smartsense.anonymization.masking;

import com.welridor.smartsense.anonymization.KeyType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * This base class implements the work-in memory caching data structure and its
 * accessors (getter, setter, etc.) 
 * 
 */
public abstract class AbstractCacheableMasker implements CacheableMasker {
		
	/**
	 * Outer map is a plain HashMap; only the per-type maps created in cache() are concurrent.
	 */
	private final Map<KeyType, Map<String, String>> anonymizationCache = new HashMap<>();
		
	@Override	
	public Map<KeyType, Map<String, String>> getCache() {		
		return Collections.unmodifiableMap(anonymizationCache);
	}
	
	@Override	
	public Map<String, String> getCache(KeyType keyType) {		
		if (!anonymizationCache.containsKey(keyType)) {
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(anonymizationCache.get(keyType));
	}
		
    protected boolean isCached(KeyType keyType, String key) {

    	Map<String, String> cache = anonymizationCache.get(keyType);
        return (cache != null && cache.containsKey(key));
    }

    protected String getCachedValue(KeyType keyType, String key) {

    	Map<String, String> cache = anonymizationCache.get(keyType);
        // With no map for the type the key itself comes back, so callers check isCached first.
        return cache == null ? key : cache.get(key);
    }

    protected void cache(KeyType keyType, String key, String value) {

    	Map<String, String> cache = anonymizationCache.get(keyType);
        if (cache == null) {
            cache = new ConcurrentHashMap<>();
            anonymizationCache.put(keyType, cache);
        }

        cache.put(key, value);
    }
        
	@Override	
	public void clearCache(KeyType keyType) {

		if (!anonymizationCache.containsKey(keyType)) {
			return;
		}
		
		// Clearing after removal also empties any view of this type's map that a caller still
		// holds.
		Map<String, String> cache = anonymizationCache.remove(keyType);
		if (cache != null) {
			cache.clear();
		}
	}

}
