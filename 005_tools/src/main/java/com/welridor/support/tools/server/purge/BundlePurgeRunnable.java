/*
 * Deletes one bundle on a purge pool thread by passing its id and force flag to the helper, then
 * logs the outcome. Both catch blocks log the failure and return, so no exception escapes to the
 * executor.
 */
package com.welridor.support.tools.server.purge;

import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.util.BundleHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable to call the bundle helper to delete a bundle.
 */
public class BundlePurgeRunnable implements Runnable {
  private static final Logger logger = LoggerFactory.getLogger(BundlePurgeRunnable.class);
  private BundleHelper bundleHelper;
  private final String bundleId;
  private boolean isForceDelete;

  public BundlePurgeRunnable(BundleHelper helper, String purgeBundleId, boolean isForceDelete) {
    this.bundleHelper = helper;
    this.bundleId = purgeBundleId;
    this.isForceDelete = isForceDelete;
  }

  @Override
  public void run() {
    try {
      // The flag is logged before the call, so the log shows which mode was used even when the
      // delete fails.
      logger.debug("Hard purge enabled for bundle : " + bundleId + " : " + isForceDelete);
      bundleHelper.deleteBundle(bundleId, isForceDelete);
      logger.info("bundle purged: " + bundleId);
    } catch (SystemException e) {
      logger.error("Failed to purge bundle :" + bundleId , e);
    } catch (Exception e) {
      logger.error("Failed to purge bundle :" + bundleId + ". Delete this bundle manually " +
              "from Smartsense view.", e);
    }

  }
}
