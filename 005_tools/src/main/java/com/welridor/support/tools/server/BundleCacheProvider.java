/*
 * Builds a Guava LoadingCache bounded by BundleCacheManager's size and expiry constants, whose
 * misses are filled by a BundleCacheLoader holding the injected Injector.
 */
package com.welridor.support.tools.server;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.concurrent.TimeUnit;

@Singleton
public class BundleCacheProvider implements Provider<LoadingCache<String, Bundle>> {
    @Inject
    Injector injector;

    @Override
    public LoadingCache<String, Bundle> get() {
        // Each call builds a separate, empty cache; sharing comes only from BundleCacheManager
        // being a singleton that calls get once.
        return CacheBuilder.newBuilder()
                .maximumSize(BundleCacheManager.MAX_CACHE_SIZE)
                .expireAfterAccess(BundleCacheManager.CACHE_EXPIRY_IN_HOURS, TimeUnit.HOURS)
                .build(
                        new BundleCacheLoader(injector)
                );
    }
}
