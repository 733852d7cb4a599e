/*
 * Mutable description of one bundle, identified by a bundle id fixed at construction. It holds the
 * bundle's service, case, level, anonymization flag, owner, size, state, timing, statistics,
 * upload progress, diagnostics, application, an error map, a token and a private key. Every other
 * field starts as null, false or 0 and is filled through plain setters, with no check between
 * fields.
 */
package com.welridor.support.tools.server.state;

import com.welridor.support.tools.server.BundleState;

import java.util.Date;
import java.util.Map;

public class BundleInfo {
  private final String bundleId;
  private String service;
  private String caseNumber;
  private String level;
  private boolean anonymized;
  private String owner;
  /**
   * A primitive long, so 0 stands both for an empty bundle and for a size not yet set.
   */
  private long size;
  private BundleState status;
  /**
   * createdTime, lastUpdateTime and completedTime are independent; nothing here orders them or
   * sets completedTime when the status changes.
   */
  private Date createdTime;
  private Date lastUpdateTime;
  private Date completedTime;
  private BundleStats bundleStats;
  private String uploadProgress;
  private Diagnostics diagnostics;
  private ApplicationInfo application;
  /**
   * The error map and the application are kept as given, so later changes the caller makes to
   * those objects show up here.
   */
  private Map<String, String> errors;
  private String bundleToken;
  private String privateKey;

  /**
   * The id is final and has no setter, so it cannot change after construction; it stays null if
   * null is passed in.
   */
  public BundleInfo(String bundleId) {
    this.bundleId = bundleId;
  }

  public String getBundleId() {
    return bundleId;
  }

  public String getService() {
    return service;
  }

  public void setService(String service) {
    this.service = service;
  }

  public String getCaseNumber() {
    return caseNumber;
  }

  public void setCaseNumber(String caseNumber) {
    this.caseNumber = caseNumber;
  }

  public String getLevel() {
    return level;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public boolean isAnonymized() {
    return anonymized;
  }

  public void setAnonymized(boolean anonymized) {
    this.anonymized = anonymized;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public BundleState getStatus() {
    return status;
  }

  public void setStatus(BundleState status) {
    this.status = status;
  }

  public Date getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(Date createdTime) {
    this.createdTime = createdTime;
  }

  public Date getLastUpdateTime() {
    return lastUpdateTime;
  }

  public void setLastUpdateTime(Date lastUpdateTime) {
    this.lastUpdateTime = lastUpdateTime;
  }

  public Date getCompletedTime() {
    return completedTime;
  }

  public void setCompletedTime(Date completedTime) {
    this.completedTime = completedTime;
  }

  public BundleStats getBundleStats() {
    return bundleStats;
  }

  public void setBundleStats(BundleStats bundleStats) {
    this.bundleStats = bundleStats;
  }

  public String getUploadProgress() {
    return uploadProgress;
  }

  public void setUploadProgress(String uploadProgress) {
    this.uploadProgress = uploadProgress;
  }

  public Diagnostics getDiagnostics() {
    return diagnostics;
  }

  public void setDiagnostics(Diagnostics diagnostics) {
    this.diagnostics = diagnostics;
  }

  public ApplicationInfo getApplication() {
    return application;
  }

  public void setApplication(ApplicationInfo application) {
    this.application = application;
  }

  public Map<String, String> getErrors() {
    return errors;
  }

  public void setErrors(Map<String, String> errors) {
    this.errors = errors;
  }

  public String getBundleToken() {
    return bundleToken;
  }

  public void setBundleToken(String bundleToken) {
    this.bundleToken = bundleToken;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }
}
