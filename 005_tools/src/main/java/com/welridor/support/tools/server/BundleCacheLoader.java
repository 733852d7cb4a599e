/*
 * Guava CacheLoader that builds a Bundle on a cache miss by getting a BundleStateManager from the
 * Guice injector and calling init with the requested id. BundleCacheProvider creates it with the
 * injector.
 */
package com.welridor.support.tools.server;

import com.google.common.cache.CacheLoader;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BundleCacheLoader extends CacheLoader<String, Bundle> {
    private static Logger logger = LoggerFactory.getLogger(BundleCacheLoader.class);
    private final Injector injector;

    public BundleCacheLoader(Injector injector) {
        this.injector = injector;
    }

    @Override
    public Bundle load(String id) throws Exception {
        logger.debug("Loading bundle with id {}.", id);
        // The state manager is looked up on every load, so its lifetime follows its own binding.
        // An exception from init propagates to the cache.
        BundleStateManager stateManager = injector.getInstance(BundleStateManager.class);
        return stateManager.init(id);
    }
}
