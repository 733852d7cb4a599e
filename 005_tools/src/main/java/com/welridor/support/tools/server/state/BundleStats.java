/*
 * A plain mutable holder that groups agent names by the status each one reported, plus five flags
 * for which bundle operations are allowed. Every field is null or false until its setter runs.
 * Getters return the same set that was stored, so a caller that changes a returned set also
 * changes this object.
 */
package com.welridor.support.tools.server.state;

import java.util.Set;

public class BundleStats {
  /**
   * There are eight agent sets, one per reported status. Nothing here stops a name from sitting in
   * more than one set, and nothing makes a set non-null, so readers must handle null.
   */
  private Set<String> initiatedAgents;
  private Set<String> capturingAgents;
  private Set<String> completedAgents;
  private Set<String> uploadedAgents;
  private Set<String> failedAgents;
  private Set<String> timedoutAgents;
  private Set<String> cancelledAgents;
  private Set<String> unreportedAgents;
  /**
   * The permission flags default to false, so an operation counts as not allowed until its setter
   * turns it on.
   */
  private boolean deleteAllowed;
  private boolean downloadAllowed;
  private boolean uploadAllowed;
  private boolean forceCompleteAllowed;
  private boolean cancelAllowed;

  public Set<String> getInitiatedAgents() {
    return initiatedAgents;
  }

  /**
   * Keeps the caller's set exactly as given, including null, without copying it.
   */
  public void setInitiatedAgents(Set<String> initiatedAgents) {
    this.initiatedAgents = initiatedAgents;
  }

  public Set<String> getCapturingAgents() {
    return capturingAgents;
  }

  public void setCapturingAgents(Set<String> capturingAgents) {
    this.capturingAgents = capturingAgents;
  }

  public Set<String> getCompletedAgents() {
    return completedAgents;
  }

  public void setCompletedAgents(Set<String> completedAgents) {
    this.completedAgents = completedAgents;
  }

  public Set<String> getUploadedAgents() {
    return uploadedAgents;
  }

  public void setUploadedAgents(Set<String> uploadedAgents) {
    this.uploadedAgents = uploadedAgents;
  }

  public Set<String> getFailedAgents() {
    return failedAgents;
  }

  public void setFailedAgents(Set<String> failedAgents) {
    this.failedAgents = failedAgents;
  }

  public Set<String> getTimedoutAgents() {
    return timedoutAgents;
  }

  public void setTimedoutAgents(Set<String> timedoutAgents) {
    this.timedoutAgents = timedoutAgents;
  }

  public Set<String> getCancelledAgents() {
    return cancelledAgents;
  }

  public void setCancelledAgents(Set<String> cancelledAgents) {
    this.cancelledAgents = cancelledAgents;
  }

  public Set<String> getUnreportedAgents() {
    return unreportedAgents;
  }

  public void setUnreportedAgents(Set<String> unreportedAgents) {
    this.unreportedAgents = unreportedAgents;
  }

  public boolean isDeleteAllowed() {
    return deleteAllowed;
  }

  public void setDeleteAllowed(boolean deleteAllowed) {
    this.deleteAllowed = deleteAllowed;
  }

  public boolean isDownloadAllowed() {
    return downloadAllowed;
  }

  public void setDownloadAllowed(boolean downloadAllowed) {
    this.downloadAllowed = downloadAllowed;
  }

  public boolean isUploadAllowed() {
    return uploadAllowed;
  }

  public void setUploadAllowed(boolean uploadAllowed) {
    this.uploadAllowed = uploadAllowed;
  }

  public boolean isForceCompleteAllowed() {
    return forceCompleteAllowed;
  }

  public void setForceCompleteAllowed(boolean forceCompleteAllowed) {
    this.forceCompleteAllowed = forceCompleteAllowed;
  }

  public boolean isCancelAllowed() {
    return cancelAllowed;
  }

  public void setCancelAllowed(boolean cancelAllowed) {
    this.cancelAllowed = cancelAllowed;
  }
}
