package com.welridor.support.tools.server;

/**
 * Persisted on BundleEntity. Entering COMPLETED, TIMED_OUT, CANCELED or FAILED sets the completion
 * time, and BundleMonitor pings INITIATED, CAPTURING and WAITING each pass.
 */
public enum BundleState {
  INITIATED,      // when bundle request is created or agent adds file for processing
  CAPTURING,      // when initiating nodes have been captured bundles and waiting for completed or timeout
  WAITING,        // when timeout expires and no uploads are pending and still Server can do some processing.
  COMPLETED,      // when bundle is completed assembling and cleanup complete or timed out.
  UPLOADING,      // when an agent uploads file, in pull mode
  UPLOAD_FAILED,  // when agent upload fails.
  UPLOADED,       // when at least one agent uploaded the bundle in push mode.
  TIMED_OUT,      // when bundle capture times out after successful capture on at least one agent.
  FAILED,         // server processing fails
  CANCELED,       // when bundle is canceled. this will terminate the workflow.
  ANALYZED,       // bundle is processed by recommendation engine and recommendations are generated
}
