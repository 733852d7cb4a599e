/*
 * Mutable bean holding the last bundle's id, status text and numeric status code, plus the bundles
 * still in process and an alert interval. Every field has a plain getter and setter, with no check
 * between fields.
 */
package com.welridor.support.tools.server.state;

import java.util.Set;

public class BundleAlert {
  private String lastBundleId;
  private String lastBundleStatus;
  private int lastBundleStatusCode;
  /**
   * The count is stored apart from the inProcessBundles set and is not derived from it, so whoever
   * fills this bean must keep the two in agreement.
   */
  private int inProcessBundlesCount;
  private Set<String> inProcessBundles;
  private int processingAlertInterval;

  public String getLastBundleId() {
    return lastBundleId;
  }

  public void setLastBundleId(String lastBundleId) {
    this.lastBundleId = lastBundleId;
  }

  public String getLastBundleStatus() {
    return lastBundleStatus;
  }

  public void setLastBundleStatus(String lastBundleStatus) {
    this.lastBundleStatus = lastBundleStatus;
  }

  public int getLastBundleStatusCode() {
    return lastBundleStatusCode;
  }

  public void setLastBundleStatusCode(int lastBundleStatusCode) {
    this.lastBundleStatusCode = lastBundleStatusCode;
  }

  public int getInProcessBundlesCount() {
    return inProcessBundlesCount;
  }

  public void setInProcessBundlesCount(int inProcessBundlesCount) {
    this.inProcessBundlesCount = inProcessBundlesCount;
  }

  public Set<String> getInProcessBundles() {
    return inProcessBundles;
  }

  public void setInProcessBundles(Set<String> inProcessBundles) {
    this.inProcessBundles = inProcessBundles;
  }

  public int getProcessingAlertInterval() {
    return processingAlertInterval;
  }

  public void setProcessingAlertInterval(int processingAlertInterval) {
    this.processingAlertInterval = processingAlertInterval;
  }
}
