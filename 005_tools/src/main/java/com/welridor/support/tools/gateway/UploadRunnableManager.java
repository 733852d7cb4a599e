/*
 * Keeps the Future of each running bundle upload keyed by bundle id, so that a second upload of
 * the same bundle can be refused and a running one cancelled. The map is static, so every instance
 * of this class shares the same entries. Each lookup, change and clear locks on the map, and with
 * debug logging enabled every entry is also logged around lookups and changes.
 */
package com.welridor.support.tools.gateway;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadRunnableManager {
    private static final Logger logger = LoggerFactory.getLogger(UploadRunnableManager.class);

    /**
     * A ConcurrentHashMap lets the unlocked debug loops iterate while other threads change the
     * map.
     */
    private static Map<String, Future<?>> uploadFuturesMap= new ConcurrentHashMap<String, Future<?>>();

    @Inject
    Injector injector;

    public Future<?> getUploadRunnableFuture(String bundleId) {
        // A null id is rejected before reaching the map, because ConcurrentHashMap does not accept
        // null keys.
        if (bundleId == null) throw new IllegalArgumentException("Invalid bundle id to load.");
        if (logger.isDebugEnabled()){
            for (String key : uploadFuturesMap.keySet()) {
                logger.debug(key + " " + uploadFuturesMap.get(key));
            }
        }
        // Locking makes the containsKey and get pair atomic with respect to evict, add and clear.
        synchronized (uploadFuturesMap) {
            if (uploadFuturesMap.containsKey(bundleId)) {
                logger.debug("Found bundle id in the UploadRunnableMap: " + bundleId);
                return uploadFuturesMap.get(bundleId);
            } else
                return null;
        }
    }

    public void evict(String bundleId) {
        if (logger.isDebugEnabled()){
            for (String key : uploadFuturesMap.keySet()) {
                logger.debug(key + " " + uploadFuturesMap.get(key));
            }
        }
        // Unlike the lookup, this null check runs only after the first debug dump.
        if (bundleId == null) throw new IllegalArgumentException("Invalid bundle id to evict.");
        synchronized (uploadFuturesMap) {
            logger.debug("Removing bundle id in the UploadRunnableMap: " + bundleId);
            // Removing an absent id is only logged, so eviction by both the cancel path and the
            // runnable's own cleanup causes no error.
            if (uploadFuturesMap.containsKey(bundleId)) {
                uploadFuturesMap.remove(bundleId);
            } else {
                logger.debug("Did not find bundle id for removing in UploadRunnableMap: " + bundleId);
            }
        }
        if (logger.isDebugEnabled()){
            for (String key : uploadFuturesMap.keySet()) {
                logger.debug(key + " " + uploadFuturesMap.get(key));
            }
        }
    }

    public void clear() {
        synchronized (uploadFuturesMap) {
            uploadFuturesMap.clear();
        }
    }

    public void addUploadRunnableFuture(String bundleId, Future<?> newUploadFuture) {

        if (logger.isDebugEnabled()){
            for (String key : uploadFuturesMap.keySet()) {
                logger.debug(key + " " + uploadFuturesMap.get(key));
            }
        }

        synchronized (uploadFuturesMap) {
            logger.debug("Adding bundle id in the UploadRunnableMap: " + bundleId);
            // An existing entry for the same id is replaced without any check, and a null id makes
            // the ConcurrentHashMap throw NullPointerException.
            uploadFuturesMap.put(bundleId, newUploadFuture);
        }

        if (logger.isDebugEnabled()){
            for (String key : uploadFuturesMap.keySet()) {
                logger.debug(key + " " + uploadFuturesMap.get(key));
            }
        }
    }
}
