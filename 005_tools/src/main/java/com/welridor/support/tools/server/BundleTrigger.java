package com.welridor.support.tools.server;

/**
 * Trigger for bundle generation
 */
public enum BundleTrigger {
  AGENT_INITIATED,      // any agent initiated the bundle capture
  AGENT_COMPLETED,      // agent completed the capture in pull mode
  AGENT_UPLOADED,       // agent uploaded the bundle in push mode
  PROCESS_SUCCESS,      // server successfully assembled the uploaded items
  PROCESS_FAILURE,      // server fails to assemble the uploaded items
  UPLOAD_STARTED,       // agent upload in pull mode has started
  CANCEL,               // user canceled the bundle
  FORCE_COMPLETE,       // user force completed the bundle
  /**
   * Fired each BundleMonitor pass for INITIATED, CAPTURING and WAITING bundles. AGENT_UPLOADED
   * fires once per valid upload that is not timed out.
   */
  PING,                 // for monitoring worker to ping to all non-terminal bundles
  AGENT_FAILED,         // any agent failed to generate bundle
  AGENT_TIMED_OUT,      // agent timed out while running capture
  RECOMMENDATIONS_RECEIVED      // recommendation system returned with recommendations report
}
