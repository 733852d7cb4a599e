/*
 * Keeps one process-wide fixed-size thread pool and hands each bundle in a purge list to it as a
 * separate delete job. getInstance builds the single instance on the first call using
 * double-checked locking. Every later call returns that same instance and ignores the arguments it
 * is given, so the pool size and helper always come from the first caller. purgeBundles only
 * queues work and returns without waiting for any deletion to finish.
 */
package com.welridor.support.tools.server.purge;

import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.util.BundleHelper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class to manage ThreadPoolExecutor for bundle purge.
 */
public class BundlePurgeExecutors {
  private static final Logger logger = LoggerFactory.getLogger(BundlePurgeExecutors.class);
  
  /**
   * Volatile is required for the double-checked locking in getInstance, so a thread that reads a
   * non-null value also sees the fully constructed pool.
   */
  private static volatile BundlePurgeExecutors instance = null;

  private final ExecutorService service;
  
  Configuration config;
  BundleHelper bundleHelper;

  private BundlePurgeExecutors(Configuration conf, BundleHelper helper) {
    config = conf;
    bundleHelper = helper;
    // The configured size must be positive, because newFixedThreadPool throws
    // IllegalArgumentException otherwise.
    service = Executors.newFixedThreadPool(conf.getBundlePurgeThreadpoolSize());
    logger.debug("Purge pool executor initiated with pool size :" + conf.getBundlePurgeThreadpoolSize());
  }
  
  public static BundlePurgeExecutors getInstance(Configuration conf, BundleHelper helper) {
    if (instance == null) {
      synchronized(BundlePurgeExecutors.class) {
        if (instance == null) {
          instance = new BundlePurgeExecutors(conf, helper);
        }
      }
    }
    logger.debug("BundlePurgeExecutors getInstance");
    return instance;
  }
  
  public void purgeBundles(List<BundlePurgeInfo> bundles) {
    for(BundlePurgeInfo bundle: bundles) {
      logger.info("Processing purge for bundle : " + bundle.getBundleInfo().getBundleId());
      // Each bundle becomes its own task, and BundlePurgeRunnable logs its own failures, so one
      // failed delete does not stop the others.
      service.execute(new BundlePurgeRunnable(bundleHelper, bundle.getBundleInfo().getBundleId(), bundle.isForceDelete()));
    }
  }
}
