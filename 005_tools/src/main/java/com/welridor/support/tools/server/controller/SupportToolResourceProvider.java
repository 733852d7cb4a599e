/*
 * Declares the server-side operations behind the support tool controllers. They are grouped by
 * section comments into agents, requests, bundles, jobs, capture, scheduling, file streaming,
 * gateway upload, purging and recommendations. Callers pass plain string ids and keys or
 * state-package objects and get back state objects, strings, numbers or StreamingOutput bodies.
 * Every method except getClusterName declares the checked SystemException, so callers of any other
 * method must handle it.
 */
package com.welridor.support.tools.server.controller;

import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.BundleTrigger;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.state.Agent;
import com.welridor.support.tools.server.state.AgentInfo;
import com.welridor.support.tools.server.state.BundleAlert;
import com.welridor.support.tools.server.state.BundleInfo;
import com.welridor.support.tools.server.state.CaptureInfo;
import com.welridor.support.tools.server.state.CheckForRecommendationsResult;
import com.welridor.support.tools.server.state.ContextInfo;
import com.welridor.support.tools.server.state.Feedback;
import com.welridor.support.tools.server.state.JobInfo;
import com.welridor.support.tools.server.state.Recommendation;
import com.welridor.support.tools.server.state.RecommendationHistoryEvent;
import com.welridor.support.tools.server.state.RecommendationHistoryReport;
import com.welridor.support.tools.server.state.RecommendationHistoryValidationResult;
import com.welridor.support.tools.server.state.Recommendations;
import com.welridor.support.tools.server.state.Report;
import com.welridor.support.tools.server.state.Request;
import com.welridor.support.tools.server.state.ScheduleInfo;
import com.welridor.support.tools.server.util.BundleHelper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.StreamingOutput;

public interface SupportToolResourceProvider {

  /**
   * A boolean picks the formatting, and this is the only method here that declares no checked
   * exception.
   */
  public String getClusterName(boolean formatted);

  public ContextInfo getContextInfo() throws SystemException;

  /**
   * Configuration comes back as a loose name-to-value map with Object values, so callers must cast
   * each value they use; getConfig further down returns the typed Configuration instead.
   */
  public Map<String, Object> getConfigInfo() throws SystemException;

  // Agent operations
  public Set<String> getRegisteredAgents() throws SystemException;

  /**
   * getRegisteredAgents above yields only agent identifiers as strings, while this returns
   * AgentInfo records.
   */
  public Set<AgentInfo> getRegisteredAgentsInfo() throws SystemException;

  public AgentInfo getAgentInfo(String agentId) throws SystemException;

  /**
   * Registration takes id, IP address and version together, while the lifecycle calls below name
   * the agent by a single key string.
   */
  public void registerAgent(String agentId, String ipAddress, String agentVersion) throws SystemException;

  public void unregisterAgent(String agentKey) throws SystemException;

  public void deleteAgent(String agentKey) throws SystemException;

  public void updateAgentStatus(String agentKey, Agent.AgentStatus status) throws SystemException;

  public void checkForUpdates(String agentKey, String agentVersion) throws SystemException;

  // Request Operations
  public String createRequest(Request request) throws SystemException;

  /**
   * Takes a whole Request and returns an ordered list of command strings.
   */
  public List<String> getNextExecutionCommands(Request request) throws SystemException;

  // Bundle Operations
  public BundleAlert getBundleAlert() throws SystemException;

  /**
   * The detailed flag lets callers ask for a fuller BundleInfo for the same id.
   */
  public BundleInfo getBundleInfo(String bundleId, boolean detailed) throws SystemException;

  public List<JobInfo> getJobsForBundle(String bundleKey) throws SystemException;

  public void updateBundleStatus(String bundleId, BundleState state) throws SystemException;

  public void deleteBundle(String bundleId) throws SystemException;

  public void cancelBundleRequests(String bundleId) throws SystemException ;

  /**
   * Returns a boolean, whereas cancelBundleRequests above returns nothing.
   */
  public boolean canCancelBundle(String bundleId) throws SystemException ;

  public void forceCompleteBundle(String bundleId) throws SystemException;

  public void evictBundle(String bundleKey) throws SystemException;

  public void fireBundleTrigger(String bundleId, String agentId, BundleTrigger trigger) throws SystemException ;

  /**
   * Paging is given as a page number plus a page size rather than a row offset. searchAll is a
   * separate flag on top of the free text, and the result comes back as a Report.
   */
  public Report searchBundles(String searchText, int page, int pageSize, boolean searchAll) throws SystemException;

  public void deleteBundles() throws SystemException;

  public String getBundlePath(String bundleKey) throws SystemException;

  public long getBundleProcessingTimeout(String bundleKey) throws SystemException;

  public long getLastSuccessfulBundleTime() throws SystemException;

  // Job Operations
  public JobInfo getJob(String jobKey) throws SystemException;

  public void deleteJob(String jobKey) throws SystemException;

  // HDP API Resource Provider
  public String capture(CaptureInfo request) throws SystemException;

  // Scheduler operations
  public String refreshSchedule(Set<String> agentIds) throws SystemException;

  // Update agent config updated time.
  public boolean updateAgentConfigUpdatedTime(String agentId, long configUpdateTime) throws SystemException;

  // Streaming Resource Providers
  public StreamingOutput getStreamingOutput(File file, boolean isEncrypted) throws SystemException;

  /**
   * Overload of the File-based getStreamingOutput above. It serves an in-memory byte array and
   * takes no encryption flag.
   */
  public StreamingOutput getStreamingOutput(byte[] bytes) throws SystemException;

  public String getConfigPatchPath() throws SystemException;

  /**
   * Maps one file size to another, both held as long so sizes beyond the int range fit.
   */
  public long getEncryptedFileSize(long fileSize) throws SystemException;

  // Internal Touchpoints
  public void updateRequestStatus(String agentId, String requestKey, String status) throws SystemException;

  /**
   * Like updateRequestStatus, it addresses a request by agent id plus request key. That method
   * carries a status string and this one a report string.
   */
  public void updateRequestReport(String agentId, String requestKey, String report) throws SystemException;

  /**
   * Uses the same agent-and-request-key pair but returns a boolean answer instead of writing
   * anything.
   */
  public boolean shouldCancelAgentProcessing(String agentId, String requestKey) throws SystemException;

  public ScheduleInfo getSchedule() throws SystemException;

  /**
   * One call serves for both creating and replacing the schedule that getSchedule returns.
   */
  public void createOrUpdateSchedule(ScheduleInfo scheduleInfo) throws SystemException;

  // Upload bundle to Smartsense gateway.
  public void uploadBundle(String bundleId) throws SystemException;

  // test gateway config
  public void testGatewayConnectivity() throws SystemException;

  public Configuration getConfig() throws SystemException;

  public void cancelUploadBundle(String bundleId) throws SystemException;

  /**
   * Returns nothing, so a failed check can only surface as an exception; uploadBundle and
   * cancelUploadBundle act on the same bundle id.
   */
  public void verifyUploadPreConditions(String bundleId) throws SystemException;

  public BundleHelper getBundleHelper() throws SystemException;

  // Purge APIs
  public void purgeBundles(int retentionDays, boolean isHardPurge) throws SystemException;

  /**
   * This no-argument overload takes neither retention days nor a hard-purge flag. purgeBundle
   * below targets a single bundle with the same flag.
   */
  public void purgeBundles() throws SystemException;

  public void purgeBundle(String bundleId, boolean isHardPurge) throws SystemException;

  // Recommendation projections APIs
  public void initMetainfoTable() throws SystemException;

  // -----------------------recommendations API-----------------------------------

  public Recommendations getLatestRecommendations() throws SystemException;

  public Recommendations getBundleRecommendations(final String bundleId) throws SystemException;

  public Recommendation getRecommendation(final String recommendationId) throws SystemException;

  public Recommendation updateRecommendation(final Recommendation recRequest) throws SystemException;

  public CheckForRecommendationsResult checkRecommendations() throws SystemException;

  public List<Feedback> getRecommendationsFeedback(String ruleId) throws SystemException;

  /**
   * Overloaded: with no argument it returns the whole history list, and the version taking an
   * event id returns one event.
   */
  public List<RecommendationHistoryEvent> getRecommendationHistory() throws SystemException;

  public RecommendationHistoryReport searchRecommendationHistory(String searchText, int page, int pageSize) throws SystemException;

  public RecommendationHistoryEvent getRecommendationHistory(String recommendationEventId) throws SystemException;

  /**
   * Each validate method takes the same input as its matching action and returns a
   * RecommendationHistoryValidationResult. The action itself returns the resulting
   * RecommendationHistoryEvent.
   */
  public RecommendationHistoryValidationResult validateApplyRecommendations(List<Recommendation> requiredRecommendations) throws SystemException;

  public RecommendationHistoryEvent applyRecommendations(List<Recommendation> requiredRecommendations) throws SystemException;

  /**
   * Revert names an existing history event by id and also takes a RecommendationHistoryEvent body,
   * exactly as revertRecommendations below does.
   */
  public RecommendationHistoryValidationResult validateRevertRecommendations(String recommendationEventId, RecommendationHistoryEvent historyRequest) throws SystemException;

  public RecommendationHistoryEvent revertRecommendations(String recommendationEventId, RecommendationHistoryEvent historyRequest) throws SystemException;

  public RecommendationHistoryEvent reopenRecommendations(String recommendationEventId) throws SystemException;

  /**
   * Feedback is addressed by both the history event id and the recommendation id.
   */
  public void addRecommendationsFeedback(String recommendationEventId, String recommendationId, Feedback feedback) throws SystemException;

  /**
   * Defer and ignore take the same recommendation list as applyRecommendations and likewise return
   * a history event.
   */
  public RecommendationHistoryEvent deferRecommendations(List<Recommendation> requiredRecommendations) throws SystemException;

  public RecommendationHistoryEvent ignoreRecommendations(List<Recommendation> requiredRecommendations) throws SystemException;

  //----------------------------------------------------------------------

  public String getGatewayDetails() throws SystemException;

}
