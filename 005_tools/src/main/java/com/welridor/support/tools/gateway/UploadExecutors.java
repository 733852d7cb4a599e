/*
 * Runs bundle uploads on a fixed-size thread pool shared through one lazily created instance.
 * uploadBundle submits an UploadRunnable and records its Future in the UploadRunnableManager under
 * the bundle id. Both the duplicate-upload check and cancelUploadBundle look up that recorded
 * Future. The manager is a static field set through inject, which must run before any upload or
 * cancel is requested.
 */
package com.welridor.support.tools.gateway;

import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.util.BundleHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upload executor service with fixed thread pool
 */
public class UploadExecutors {
    private static final Logger logger = LoggerFactory.getLogger(UploadExecutors.class);
    /**
     * Declared volatile so that the double-checked creation in getInstance hands other threads a
     * fully constructed instance.
     */
    private static volatile UploadExecutors instance = null;
    private ExecutorService service;
    Configuration config;
    BundleHelper bundleHelper;
    private static UploadRunnableManager uploadRunnableManager;

    private UploadExecutors(final Configuration conf, final BundleHelper helper) {
      this.config = conf;
      this.bundleHelper = helper;
      // The pool size is read from configuration once, and uploads beyond that many wait in the
      // pool's queue.
      this.service = Executors.newFixedThreadPool(config.getGatewayUploadThreadPoolSize());
    }

    /**
     * Only the first call's configuration and helper are used, and later calls return the existing
     * instance and ignore their arguments.
     */
    public static UploadExecutors getInstance(final Configuration conf, final BundleHelper helper) {
      if (instance == null) {
        synchronized (UploadExecutors.class) {
          if (instance == null) {
            instance = new UploadExecutors(conf,helper);
          }
        }
      }
      logger.debug("UploadExecutors getInstance");
      return instance;
    }
    
    public static void inject(UploadRunnableManager uploadManager) {
      uploadRunnableManager = uploadManager;
    }

    /**
     * Start uploading bundle
     */
    public void uploadBundle(final String bundleId) {
        try{
            // A bundle counts as uploading while its Future is in the manager. UploadRunnable
            // removes it when it finishes, fails or is cancelled, which allows a new upload for
            // that bundle.
            if (!isBundleUploading(bundleId)) {
                Future<?> uploadFuture = service.submit(new UploadRunnable(this.bundleHelper,config,bundleId));
                uploadRunnableManager.addUploadRunnableFuture(bundleId, uploadFuture);
                logger.debug("Bundle upload thread added to uploadRunnableManager for bundle id :" + bundleId);
            } else {
                logger.warn("Upload already running so cannot trigger another upload for bundle id :" + bundleId);
            }
        } catch (Exception e) {
                logger.error("Error occured while uploading bundle id: " + bundleId , e);
        }
    }

    /**
     * cancel uploading bundle
     */
    public void cancelUploadBundle(final String bundleId) {
        boolean isCancelled = false;
        try {
            logger.info("Triggered cancelling Upload for bundle id: " + bundleId);
            Future<?> cancelUpload = uploadRunnableManager.getUploadRunnableFuture(bundleId);
            logger.debug("cancelUpload task id: " + cancelUpload);
            // A missing Future means the runnable already finished and evicted itself, and the
            // exception thrown here is caught below and logged as an error.
            if (null == cancelUpload) {
                throw new SystemException("Cannot cancel because the processing was finished before cancel for bundle : " + bundleId);
            }
            // Passing true interrupts the worker thread, and cancel returns false when the task
            // has already completed or was already cancelled.
            isCancelled = cancelUpload.cancel(true);
            if (isCancelled) {
                logger.info("Cancelled uploading bundle id: " + bundleId);
                // Eviction tolerates an absent id, since the runnable's own cleanup may already
                // have removed it.
                uploadRunnableManager.evict(bundleId);
            } else {
                logger.error("Unable to cancel uploading for bundle id because the bundle was already sent to Gateway"
                		+ "or State was already changed : " +bundleId);
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                logger.info("Cancelled uploading bundle id: " + bundleId , e);
            } else {
                logger.error("Error occured while cancelling upload bundle id: "  + bundleId , e);
            }
        }
    }

    private boolean isBundleUploading(String bundleId) {
        if (null == uploadRunnableManager.getUploadRunnableFuture(bundleId)) {
            return false;
        } else {
            return true;
        }
    }


}
