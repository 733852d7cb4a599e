/*
 * Connects a bundle's state machine to the upload executors: each call logs, then passes the
 * bundle's id to the executor that UploadExecutors.getInstance returns for the statically held
 * config and helper. SupportToolServer sets these statics through inject at startup; until then
 * both are null.
 */
package com.welridor.support.tools.gateway;

import com.welridor.support.tools.server.Bundle;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.util.BundleHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and cancels a bundle's upload from the bundle's state machine.
 */
public class UploadActionHelper {
  private static final Logger logger = LoggerFactory.getLogger(UploadActionHelper.class);
  private static Configuration config;
  private static BundleHelper bundleHelper;

  public static void inject(Configuration conf, BundleHelper helper) {
    config = conf;
    bundleHelper = helper;
  }

  public void uploadBundle(Bundle bundle) {
    logger.info("Starting upload of bundle {}", bundle.getId());
    // The bundle records that its upload started before the upload is handed to the executor.
    bundle.fireUploadStarted();
    UploadExecutors.getInstance(config, bundleHelper).uploadBundle(bundle.getId());
  }

  public void cancelUploadBundle(Bundle bundle) {
    logger.info("Cancelling upload of bundle {}", bundle.getId());
    UploadExecutors.getInstance(config, bundleHelper).cancelUploadBundle(bundle.getId());
  }
}
