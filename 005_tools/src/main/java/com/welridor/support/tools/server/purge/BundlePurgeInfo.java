/*
 * Pairs a bundle's state record with a flag that says whether its purge is forced;
 * BundlePurgeExecutors reads both to build each delete job.
 */
package com.welridor.support.tools.server.purge;

import com.welridor.support.tools.server.state.BundleInfo;

/**
 * Wrapper object for Bundle Info object.
 */
public class BundlePurgeInfo {

  public BundlePurgeInfo(BundleInfo bundleInfo, boolean isForceDelete) {
    this.bundleInfo = bundleInfo;
    this.isForceDelete = isForceDelete;
  }

  private BundleInfo bundleInfo;
  /**
   * Passed unchanged to BundleHelper.deleteBundle as its force argument.
   */
  private boolean isForceDelete;

  public BundleInfo getBundleInfo() {
    return bundleInfo;
  }
  public void setBundleInfo(BundleInfo bundleInfo) {
    this.bundleInfo = bundleInfo;
  }

  public boolean isForceDelete() {
    return isForceDelete;
  }

  public void setForceDelete(boolean isForceDelete) {
    this.isForceDelete = isForceDelete;
  }
}
