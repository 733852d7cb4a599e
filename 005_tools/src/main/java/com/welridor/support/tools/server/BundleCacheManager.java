/*
 * Singleton facade over the LoadingCache from BundleCacheProvider: getBundle loads missing entries
 * through BundleCacheLoader, evict drops one id, and clear drops all ids.
 */
package com.welridor.support.tools.server;

import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BundleCacheManager {
    /**
     * At most 100 bundles are held, each discarded 4 hours after its last access;
     * BundleCacheProvider reads both constants.
     */
    public static final int MAX_CACHE_SIZE = 100;
    public static final int CACHE_EXPIRY_IN_HOURS = 4; //hours

    private static Logger logger = LoggerFactory.getLogger(BundleCacheManager.class);

    private final LoadingCache<String, Bundle> cache;

    @Inject
    public BundleCacheManager(BundleCacheProvider provider) {
        this.cache = provider.get();
    }

    public Bundle getBundle(String bundleId) {
        if (bundleId == null) {
            throw new IllegalArgumentException("Invalid bundle id to load.");
        }
        Bundle bundle;
        try {
            // On a miss Guava runs the loader, and concurrent gets for the same id wait for that
            // single load.
            bundle = cache.get(bundleId);
        } catch (Exception e) {
            logger.info("Failed to load bundle {} from the cache. {}", bundleId, e.getMessage());
            // Any load failure, including a loader returning null, becomes
            // IllegalArgumentException; the cause is only logged at info level.
            throw new IllegalArgumentException("Failed to find bundle with id " + bundleId);
        }
        return bundle;
    }

    public void evict(String bundleId) {
        if (bundleId == null) {
            throw new IllegalArgumentException("Invalid bundle id to load.");
        }
        // The next getBundle for this id loads it again through the state manager.
        cache.invalidate(bundleId);
    }

    public void clear() {
        cache.invalidateAll();
    }
}
