/*
 * Timer job that, on each run, asks a statically held resource provider to purge bundles and logs
 * any SystemException. inject must run before the timer first fires, because run calls the
 * provider directly and would hit a null reference. The provider is static, so every instance of
 * this task shares it.
 */
package com.welridor.support.tools.server.purge;

import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;

import java.util.Date;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler task to purge bundles
 */
public class BundlePurgeTask extends TimerTask {
  private static final Logger logger = LoggerFactory.getLogger(BundlePurgeTask.class);
  private static SupportToolResourceProvider provider = null;

  public static void inject(SupportToolResourceProvider resourceProvider) {
    provider = resourceProvider;
  }

  @Override
  public void run() {
    logger.info(" BundlePurgeTask execution started at: " + new Date());
    try{
      provider.purgeBundles();
    } catch(SystemException e) {
      logger.error("Exception occurred while executing Bundle Purge Scheduler :", e);
    }
  }
}
