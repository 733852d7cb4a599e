/*
 * Serves as the business layer behind the support-tool resources. It keeps agent registration
 * rows, creates per-agent capture requests grouped under a shared bundle key, and starts shell
 * jobs that run capture or schedule-refresh commands on agent hosts. It also handles the single
 * schedule row, the version metainfo row, configuration views and streaming output. Most bundle,
 * upload, purge and recommendation calls are passed to the injected helpers after null checks,
 * with checked library exceptions wrapped in SystemException. Request creation shares one lock
 * object, so concurrent callers for the same case reuse one active bundle key instead of each
 * generating a new one.
 */
package com.welridor.support.tools.server.controller;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welridor.smartsense.anonymization.crypto.CryptoException;
import com.welridor.smartsense.gateway.client.GatewayClientException;
import com.welridor.support.tools.gateway.GatewayHelper;
import com.welridor.support.tools.gateway.UploadExecutors;
import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.BundleTrigger;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.EntityNotFoundException;
import com.welridor.support.tools.server.PreConditionException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.ValidationException;
import com.welridor.support.tools.server.api.client.ServicesResource;
import com.welridor.support.tools.server.dao.AgentDAO;
import com.welridor.support.tools.server.dao.BundleSearchResult;
import com.welridor.support.tools.server.dao.JobDAO;
import com.welridor.support.tools.server.dao.MetainfoDAO;
import com.welridor.support.tools.server.dao.RecommendationHistorySearchResult;
import com.welridor.support.tools.server.dao.RequestDAO;
import com.welridor.support.tools.server.dao.ScheduleDAO;
import com.welridor.support.tools.server.entity.AgentEntity;
import com.welridor.support.tools.server.entity.JobEntity;
import com.welridor.support.tools.server.entity.MetainfoEntity;
import com.welridor.support.tools.server.entity.RequestEntity;
import com.welridor.support.tools.server.entity.ScheduleEntity;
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
import com.welridor.support.tools.server.streaming.StreamingOutputFactory;
import com.welridor.support.tools.server.util.BundleHelper;
import com.welridor.support.tools.server.util.ConfigValidator;
import com.welridor.support.tools.server.util.Job;
import com.welridor.support.tools.server.util.RecommendationHistoryHelper;
import com.welridor.support.tools.server.util.RecommendationsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class that provides data to the various resources. Contains
 * all the required business logic.
 */
@Singleton
public class SupportToolResourceProviderImpl implements SupportToolResourceProvider {

  /**
   * Matches every character other than ASCII letters, digits and hyphen. formatString deletes
   * these before names are embedded in keys, so "My Cluster_1" becomes "MyCluster1" before
   * lowercasing.
   */
  private static final String KEY_ESCAPE_PATTERN = "[^a-zA-Z0-9\\-]";
  
  /**
   * Relative path that getConfigPatchPath joins onto the configured updates directory.
   */
  private static final String CONFIG_PATCH_FILE = "upload/config-update.tgz";

  /**
   * Bundle states that make shouldCancelAgentProcessing tell an agent to stop; UPLOAD_FAILED is
   * not among them, so an upload failure does not cancel agent work.
   */
  private static final List<BundleState> CANCELLED_BUNDLE_STATES = Arrays.asList(BundleState.CANCELED,
                                                                   BundleState.FAILED, BundleState.TIMED_OUT);

  /**
   * Collaborators are field-injected by Guice, so they stay null if this class is built with new
   * rather than obtained from the injector.
   */
  @Inject
  RequestDAO requestDAO;

  @Inject
  AgentDAO agentDAO;

  @Inject
  BundleHelper bundleHelper;

  @Inject
  Configuration config;

  @Inject
  JobDAO jobDAO;

  @Inject
  ScheduleDAO scheduleDAO;

  @Inject
  MetainfoDAO metainfoDAO;

  @Inject
  RecommendationsHelper recommendationsHelper;

  @Inject
  RecommendationHistoryHelper recommendationHistoryHelper;

  private static Logger logger = LoggerFactory.getLogger(SupportToolResourceProviderImpl.class);

  /**
   * Monitor used only in createRequest(Request, RequestStatus) around the find-or-generate of a
   * bundle key, so two creators for the same case cannot both miss the active key and allocate
   * separate bundles.
   */
  private Integer createRequestLock = new Integer(0);

  @Override
  public Set<String> getRegisteredAgents() throws SystemException {
    return bundleHelper.getRegisteredAgents();
  }
  
  @Override
  public Set<AgentInfo> getRegisteredAgentsInfo() throws SystemException {
	  return bundleHelper.getRegisteredAgentsInfo();
  }
  
  @Override
  public AgentInfo getAgentInfo(String id) throws SystemException {
	  return bundleHelper.getAgentInfo(id);
  }

  /**
   * Upserts the agent row. An existing agent is set to REGISTERED with the new IP, version and
   * timestamp, and an unknown id gets a fresh entity with the same fields. Repeated calls only
   * refresh these values.
   */
  @Override
  public void registerAgent(String id, String ipAddress, String version) throws SystemException {
    AgentEntity entity = agentDAO.find(id);
    Date now = new Date();
    if (entity != null) {
      entity.setLastModifiedTime(now);
      entity.setStatus(Agent.AgentStatus.REGISTERED);
      entity.setVersion(version);
      entity.setIpAddress(ipAddress);
      agentDAO.update(entity);
    } else {
      entity = new AgentEntity();
      entity.setId(id);
      entity.setStatus(Agent.AgentStatus.REGISTERED);
      entity.setVersion(version);
      entity.setIpAddress(ipAddress);
      entity.setLastModifiedTime(now);
      agentDAO.create(entity);
    }
  }

  @Override
  public void unregisterAgent(String id) throws SystemException {
    // One id may map to several rows, and every returned row is marked UNREGISTERED rather than
    // deleted, so it drops out of the REGISTERED count used by getContextInfo. A null or empty
    // result throws EntityNotFoundException.
    List<AgentEntity> entities = agentDAO.findAllById(id);

    if ((entities == null) || entities.isEmpty()) {
      throw new EntityNotFoundException("Failed to find agent with id " + id);
    }

    for (AgentEntity entity : entities) {
      entity.setLastModifiedTime(new Date());
      entity.setStatus(Agent.AgentStatus.UNREGISTERED);
      agentDAO.update(entity);
    }
  }

  @Override
  public void deleteAgent(String id) throws SystemException {
    // Unlike unregisterAgent, this removes every row stored for the id; a null or empty lookup
    // throws before anything is deleted.
    List<AgentEntity> entities = agentDAO.findAllById(id);
    if ((entities == null) || entities.isEmpty()) {
      throw new EntityNotFoundException("Failed to find agent with id " + id);
    }
    
    for (AgentEntity entity : entities)
      agentDAO.delete(entity);
  }

  @Override
  public void updateAgentStatus(String id, Agent.AgentStatus status) throws SystemException {
    // Sets the given status on every row for the id but leaves lastModifiedTime unchanged, unlike
    // unregisterAgent.
    List<AgentEntity> entities = agentDAO.findAllById(id);
    if ((entities == null) || entities.isEmpty()) {
      throw new EntityNotFoundException("Failed to find agent with id " + id);
    }
    
    for (AgentEntity entity : entities) {
      entity.setStatus(status);
      agentDAO.update(entity);
    }
  }
  
  /**
   * Same upsert shape as registerAgent, but an existing agent keeps its status and IP, so an
   * unregistered agent stays unregistered while its version and timestamp refresh. A new id is
   * stored as REGISTERED with no IP address.
   */
  @Override
  public void checkForUpdates(String id, String version) throws SystemException {
    AgentEntity entity = agentDAO.find(id);
    Date now = new Date();
    if (entity != null) {
      entity.setLastModifiedTime(now);
      entity.setVersion(version);
      agentDAO.update(entity);
    } else {
      entity = new AgentEntity();
      entity.setId(id);
      entity.setStatus(Agent.AgentStatus.REGISTERED);
      entity.setVersion(version);
      entity.setLastModifiedTime(now);
      agentDAO.create(entity);
    }
  }

  /**
   * Builds at most one COLLECT_DATA command for this agent, naming only the service components the
   * bundle still needs from it. It throws if no request row exists for the agent and key, and
   * returns an empty list when no services were requested or none still need collection.
   */
  @Override
  public List<String> getNextExecutionCommands(Request request) throws SystemException {
    // ensure that the request entity exists
    RequestEntity entity = requestDAO.findByAgentAndKey(request.getAgentId(),
      request.getRequestKey());
    if (entity == null) {
      throw new SystemException("Failed to find request entity for agent " + request.getAgentId()
        + " and request key " + request.getRequestKey());
    }
    
    List<String> commands = new ArrayList<>();
    
    Set<String> services = request.getServices();
    if (services.isEmpty())
      return commands;
    
    // Output shape, traced for service svcA with component compX:
    // COLLECT_DATA={"collection_scope":"SERVICE","services":{"svcA":{"components":["compX",
    // "*"]}}}. Component and service order follow set iteration.
    StringBuilder builder = new StringBuilder(Agent.Command.COLLECT_DATA.name());
    builder.append("={\"collection_scope\":\"SERVICE\",");
    
    builder.append("\"services\":{");
    int numServiceSelected = 0;
    for (String srv : services) {
      Set<String> serviceComponents = request.getComponents(srv);
      
      // A service that the request has no component set for is skipped with a warning instead of
      // failing the whole command.
      if (serviceComponents == null) {
        logger.warn("Service {} not supported by the request.", srv);
        continue;
      }
      
      // The wildcard "*" is added to the set returned by the request, so it is checked for
      // collection along with the named components.
      serviceComponents.add("*");
      List<QuotedString> components = new ArrayList<>();
      
      for (String comp : serviceComponents) {
        // A component is kept only while bundleHelper reports collection still required for this
        // key, agent, service and component, so later polls drop work already done.
        if (bundleHelper.isServiceCollectionRequired(request.getRequestKey(), request.getAgentId(), srv, comp)) {
          components.add(new QuotedString(comp));
        }
      }
      
      if (components.isEmpty()) {
        logger.debug("No components collection required for service {} from the agent {}", srv, request.getAgentId());
        continue;
      }
      
      // The comma goes only between services actually written, so skipped services leave no stray
      // separators in the payload.
      if (numServiceSelected > 0)
        builder.append(",");
      
      builder.append("\"");
      builder.append(srv);
      builder.append("\":{");
      builder.append("\"components\":");
      // Appending the list calls List.toString, which gives "[a, b]" with each entry rendered by
      // QuotedString as a double-quoted name.
      builder.append(components);
      builder.append("}");
      ++numServiceSelected;    
    }
    builder.append("}}");
    
    // When every service was skipped, the partly built string is dropped, so the agent receives no
    // command with an empty services map.
    if (numServiceSelected > 0)
      commands.add(builder.toString());
    
    return commands;
  }

  /**
   * The synchronized modifier serializes whole calls through this overload; capture() calls the
   * two-argument overload directly, which locks only around key allocation.
   */
  @Override
  public synchronized String createRequest(Request request) throws SystemException {
    return createRequest(request, Agent.RequestStatus.CREATED);
  }
  
  /**
   * Finds or allocates the bundle key, upserts this agent's RequestEntity under it, attaches it to
   * the bundle and validates configuration, then returns the key. A caller-supplied key is only
   * checked with getBundle, whose result is ignored. The bundle must exist before the request row
   * is attached to it.
   */
  public String createRequest(Request request, Agent.RequestStatus requestStatus) throws SystemException {
    int agentRequestSyncupInterval = config.getAgentRequestSyncupInterval();
    long start = System.currentTimeMillis();
    String currentRequestKey = request.getRequestKey();

    if (currentRequestKey == null) {
      // new request being created, so synchronize the creation
      synchronized(createRequestLock) {
        // Reuses a bundle still active for the same case number within the configured sync-up
        // interval, so agents reporting on one case join a single bundle.
        currentRequestKey = bundleHelper.getActiveBundleKey(request.getCaseNumber(), agentRequestSyncupInterval);
        
        if (currentRequestKey == null) {
          currentRequestKey = generateRequestKey(request.getCaseNumber());
          // The bundle is created with no requests while still under the lock, so the next
          // caller's getActiveBundleKey finds this key instead of generating another.
          bundleHelper.createOrUpdateBundle(currentRequestKey, request.getCaseNumber(), new HashSet<RequestEntity>(0));
        }
      }
    } else {
      // bundle should exist
      bundleHelper.getBundle(currentRequestKey);
    }

    // If any request under this key is already CANCELLED, the whole key is treated as cancelled
    // and no new request may join it.
    long cancelledRequests = requestDAO.getRequestsCountWithStatus(currentRequestKey, Agent.RequestStatus.CANCELLED);
    if (cancelledRequests > 0l) {
      throw new SystemException("The current request is cancelled.");
    }
    
    // Without an agent id only the "create" command is accepted. It returns the bundle key without
    // storing any request row, which reserves a key ahead of the agents.
    if (request.getAgentId() == null) {
      if (!"create".equals(request.getCommand())) {
        throw new SystemException("Agent id is required for create request.");
      }
      
      return currentRequestKey;
    }

    // Check if there is any pending agent request for the same agent.
    RequestEntity existingEntity = requestDAO.findByAgentAndKey(request.getAgentId(),
        currentRequestKey);

    // An existing row for this agent and key can be reused only while it is in REQUESTED_KEY, the
    // placeholder status capture() writes. Any other status means a request is already underway,
    // so the call is refused.
    if (existingEntity != null && !Agent.RequestStatus.REQUESTED_KEY.equals(existingEntity.getStatus())) {
      throw new SystemException("Already a capture request is in process, retry after few minutes.");
    }

    // A reused row keeps its id and agent link. Only a new row gets a random UUID and the agent
    // looked up by id, which is null when the agent is unknown.
    RequestEntity newEntity = existingEntity;

    if (newEntity == null) {
      newEntity = new RequestEntity();
      newEntity.setId(UUID.randomUUID().toString());
      newEntity.setRequestKey(currentRequestKey);
      newEntity.setAgent(agentDAO.find(request.getAgentId()));
    }

    newEntity.setCaseNumber(request.getCaseNumber());
    // Services are stored as one comma-joined string, so {a, b} is saved as "a,b" in set iteration
    // order.
    newEntity.setService(StringUtils.join(request.getServices(), ","));
    newEntity.setCommand(request.getCommand());
    newEntity.setStatus(requestStatus);
    newEntity.setLevel(request.getLevel());
    newEntity.setAnonymized(request.isAnonymize());
    newEntity.setDiagnosticsServicesSet(request.getDiagnosticsServices());
    // Application id and services are written only when an app id is given, so a reused row
    // otherwise keeps its earlier application settings.
    if (request.getAppId() != null) {
      newEntity.setAppId(request.getAppId());
      newEntity.setApplicationServicesSet(request.getApplicationServices());
    }


    // Create or update depends on whether a row was found, not on whether the entity already has
    // an id.
    if (existingEntity == null) {
      requestDAO.create(newEntity);
    } else {
      requestDAO.update(newEntity);
    }

    bundleHelper.createOrUpdateBundle(currentRequestKey, request.getCaseNumber(), Collections.singleton(newEntity));
    
    // Only CREATED requests mark the bundle initiated for this agent. capture() passes
    // REQUESTED_KEY, so its placeholder rows do not start the bundle.
    if (Agent.RequestStatus.CREATED.equals(requestStatus)) {
      bundleHelper.updateBundleStateAsInitiated(currentRequestKey, newEntity.getAgentId());
    }
    
    // Validation runs after the row is saved. On failure validateConfigForRequest sets the stored
    // row to FAILED and reports the agent failure to the bundle before throwing, so nothing is
    // rolled back.
    validateConfigForRequest(newEntity);

    if (logger.isTraceEnabled()) {
      logger.trace("Total time for createRequest({}) : {} ms", newEntity.getAgentId(), System.currentTimeMillis() - start);
    }

    return currentRequestKey;
  }

  /**
   * Records status, path and timestamp on the agent's request but fires no bundle trigger, unlike
   * the overload that takes the status as a String.
   */
  public void updateRequestStatus(String agent, String key, String path, Agent.RequestStatus status) throws SystemException {
    RequestEntity entity = requestDAO.findByAgentAndKey(agent, key);
    if (entity == null) {
      throw new SystemException("Failed to find request key " + key + " for agent " +
        agent);
    }
    entity.setStatus(status);
    entity.setLastModifiedTime(new Date());
    entity.setPath(path);
    
    requestDAO.update(entity);
  }

  @Override
  public ContextInfo getContextInfo() {
    // Counts only REGISTERED agents; a null count is reported as 0.
    Long numAgents = agentDAO.findNumberOfAgents(Agent.AgentStatus.REGISTERED);

    return new ContextInfo(
      config.getSmartSenseId(),
      config.getAccountName(),
      config.getClusterName(),
      (numAgents != null) ? numAgents.intValue() : 0,
      config.getServerVersion()
    );
  }

  @Override
  public Map<String, Object> getConfigInfo() {
    // Copies every configuration property into a map, replacing dots in keys with underscores and
    // converting values with formatValue. For example, "a.b.c"="30" becomes key "a_b_c" with Long
    // 30.
    Map<String, Object> configInfo = new HashMap<>();

    for (Object key : config.getProperties().keySet()) {
      // The value comes from config.getProperty with the key's string form, not straight from the
      // properties entry.
      String value = config.getProperty(String.valueOf(key));
      String configKey = String.valueOf(key).replace(".", "_");
      configInfo.put(configKey, formatValue(value));
    }

    return configInfo;
  }
  
  /**
   * A null id is rejected before delegating; the same guard precedes the other bundle-id
   * delegations below.
   */
  @Override
  public BundleInfo getBundleInfo(String id, boolean isSecuredDataEnabled) throws SystemException {
    if (id == null)
      throw new SystemException("Invalid bundle id.");

    return bundleHelper.getBundleInfo(id, isSecuredDataEnabled);
  }

  /**
   * Combines the latest bundle's failure status with the ids of bundles that have stayed in
   * process longer than a configured fraction of the processing timeout.
   */
  @Override
  public BundleAlert getBundleAlert() throws SystemException {
    BundleAlert alert = new BundleAlert();

    BundleInfo currentBundle = bundleHelper.getLatestBundle();
    if (currentBundle != null) {
      alert.setLastBundleId(currentBundle.getBundleId());
      // Only FAILED, TIMED_OUT and UPLOAD_FAILED set a status code and a lowercase status name.
      // Any other state sets only the bundle id and leaves code and status as BundleAlert's
      // defaults.
      if (BundleState.FAILED.equals(currentBundle.getStatus())) {
        alert.setLastBundleStatusCode(9);
        alert.setLastBundleStatus(BundleState.FAILED.toString().toLowerCase());
      }
      else if (BundleState.TIMED_OUT.equals(currentBundle.getStatus())) {
        alert.setLastBundleStatusCode(8);
        alert.setLastBundleStatus(BundleState.TIMED_OUT.toString().toLowerCase());
      }
      else if (BundleState.UPLOAD_FAILED.equals(currentBundle.getStatus())) {
        alert.setLastBundleStatusCode(10);
        alert.setLastBundleStatus(BundleState.UPLOAD_FAILED.toString().toLowerCase());
      }
    }
    
    double alertTimeoutPercent = config.getBundleAlertProgressTimeoutPercent();
    // The configured timeout is multiplied by 1000 to get milliseconds. Worked example: 3600 with
    // a percent of 0.5 gives 3,600,000 × 0.5 = 1,800,000 ms.
    double requestProcessingTimeout = 1000l * config.getAgentRequestProcessingTimeout(); //in milliseconds
    long processingAlertInterval = Math.round(requestProcessingTimeout * alertTimeoutPercent);
    
    // The cutoff is now minus the interval, so only in-process bundles created before it are
    // counted; with the figures above, those older than 30 minutes.
    List<BundleInfo> bundles = bundleHelper.findInProcessBundlesCreatedBefore(new Date(System.currentTimeMillis() - processingAlertInterval));
    alert.setInProcessBundlesCount(bundles.size());
    Set<String> bundleIds = new HashSet<String>(bundles.size());
    for (BundleInfo bundle : bundles)
      bundleIds.add(bundle.getBundleId());
    alert.setInProcessBundles(bundleIds);
    
    // Reported in whole minutes by integer division; 1,800,000 ms gives 30, and 90,000 ms gives 1.
    alert.setProcessingAlertInterval((int) (processingAlertInterval/(60 * 1000l)));
    return alert;
  }

  @Override
  public String getBundlePath(String id) throws SystemException {
    if (id == null)
      throw new SystemException("Invalid bundle id.");

    return bundleHelper.getBundlePath(id);
  }
  
  @Override
  public long getBundleProcessingTimeout(String id) throws SystemException {
    if (id == null)
      throw new SystemException("Invalid bundle id.");

    return bundleHelper.getBundleProcessingTimeout(id);
  }
  
  @Override
  public long getLastSuccessfulBundleTime() throws SystemException{
	  return bundleHelper.getLastSuccessfulBundleTime();
  }

  /**
   * Both a bundle id and a target state are required; either one null is rejected before the
   * helper is called.
   */
  @Override
  public void updateBundleStatus(String id, BundleState state) throws SystemException {
    if (id == null)
      throw new SystemException("Invalid bundle id.");

    if (state == null)
      throw new SystemException("Invalid state to update.");
    
    bundleHelper.updateBundleState(id, state);
  }

  @Override
  public void evictBundle(String id) throws SystemException {
    if (id == null)
      throw new SystemException("Invalid bundle id.");

    bundleHelper.evictBundle(id);
  }

  @Override
  public void fireBundleTrigger(String id, String agent, BundleTrigger trigger) throws SystemException {
    if (id == null)
      throw new SystemException("Invalid bundle id.");

    bundleHelper.fireBundleTrigger(id, agent, trigger);
  }

  @Override
  public void deleteBundle(String id) throws SystemException {
    if (id == null)
      throw new SystemException("Invalid bundle id.");

    bundleHelper.deleteBundle(id);
  }
  
  /**
   * A null id raises PreConditionException here, whereas the sibling bundle methods raise plain
   * SystemException.
   */
  @Override
  public void cancelBundleRequests(String id) throws SystemException {
    if (id == null)
      throw new PreConditionException("Invalid bundle id.");

    bundleHelper.cancelBundle(id);
  }
  
  @Override
  public boolean canCancelBundle(String id) throws SystemException {
    if (id == null)
      throw new SystemException("Invalid bundle id.");

    // getBundle resolves the key and the decision comes from that bundle's own canCancel.
    return bundleHelper.getBundle(id).canCancel();
  }
  
  @Override
  public void forceCompleteBundle(String id) throws SystemException {
    if (id == null)
      throw new SystemException("Invalid bundle id.");

    bundleHelper.forceCompleteBundle(id);
  }

  /**
   * Wraps a paged bundle search in a Report that carries the current context info, the paging
   * metadata, the total match count from the search and the bundle details.
   */
  @Override
  public Report searchBundles(String searchText, int page, int pageSize, boolean includeMarkedAsDeleted) throws SystemException {
    BundleSearchResult result = bundleHelper.searchBundles(searchText, page, pageSize, includeMarkedAsDeleted);
    
    Report report = new Report(getContextInfo());
    report.updateMetadata(searchText, page, pageSize, result.getCount());
    report.setBundles(bundleHelper.getBundleInfo(result.getBundles()));
    
    return report;
  }
  
  @Override
  public void deleteBundles() throws SystemException {
    bundleHelper.deleteBundles();
  }

  @Override
  public JobInfo getJob(String id) throws SystemException {
    if (id == null)
      throw new SystemException("Invalid job id.");

    JobEntity entity = jobDAO.find(id);
    if (entity == null)
      throw new EntityNotFoundException("Job with id " + id + " not found.");

    // The status is reported as its enum name, so a stored job must have a non-null status.
    return new JobInfo(entity.getId(), entity.getCommand(), entity.getStatus().name(), entity.getStdout(),
                       entity.getStderr(), entity.getExitCode());
  }

  @Override
  public List<JobInfo> getJobsForBundle(String bundleId) throws SystemException {
    if (bundleId == null)
      throw new SystemException("Invalid bundle id.");

    // A null result from the DAO is passed on as null, while an empty list yields an empty list.
    List<JobEntity> entities = jobDAO.findByKey(bundleId);
    if (entities == null)
      return null;

    List<JobInfo> jobs = new ArrayList<>();
    for (JobEntity entity : entities) {
      jobs.add(new JobInfo(entity.getId(), entity.getCommand(), entity.getStatus().name(),
                           entity.getStdout(), entity.getStderr(), entity.getExitCode()));
    }

    return jobs;
  }

  @Override
  public void deleteJob(String id) throws SystemException {
    if (id == null)
      throw new SystemException("Invalid job id.");

    JobEntity entity = jobDAO.find(id);
    if (entity == null)
      throw new SystemException("Failed to find job with id " + id);

    // A job still PROCESSING cannot be deleted; any other status is removed. A missing job throws
    // plain SystemException here, while getJob throws EntityNotFoundException.
    if (Agent.JobStatus.PROCESSING.equals(entity.getStatus()))
      throw new SystemException("Cannot delete a job which is still processing.");

    jobDAO.delete(entity);
  }

  /**
   * Writes a REQUESTED_KEY placeholder request for every registered agent, then starts one shell
   * job that runs a capture command on each target host through a parallel SSH runner script.
   * Returns the job id.
   */
  @Override
  public String capture(CaptureInfo captureInfo) throws SystemException {
    // Refuses to start unless passwordless SSH is enabled or a client key path is configured,
    // since the runner needs one of them to reach hosts.
    if (!config.isPasswordLessSSHEnabled() &&
        (config.getClientSSHKeyPath() == null)) {
      throw new SystemException("Either passwordless SSH should be enabled or " +
        "SSH key should be provided.");
    }

    String caseNumber = captureInfo.getCaseNumber();
    // A blank or null case number becomes "0", which also forces the all-agents path below.
    if ((caseNumber == null) || (caseNumber.trim().length() == 0))
      caseNumber = "0";

    Set<String> selectedAgents = captureInfo.getAgents();
    if (selectedAgents == null)
      selectedAgents = Collections.emptySet();

    // all the registered agents
    Set<String> registeredAgents = getRegisteredAgents(), unselectedAgents;
    unselectedAgents = new HashSet<>(registeredAgents);

    String diagnosticServicesCmd = "";
    String requestKey = null;
    String service = null;

    Set<String> services = captureInfo.getServices();
    // With no services chosen or case "0", every registered agent is treated as selected,
    // captureInfo's agent list is ignored and no "-d" option is added. Otherwise chosen agents get
    // "-d" with the quoted service list.
    if ((services == null) || services.isEmpty() || caseNumber.equals("0")) {
      selectedAgents = unselectedAgents;
      unselectedAgents = Collections.emptySet();
    } else {
      service = StringUtils.join(services, ",");
      diagnosticServicesCmd = String.format("-d %s", quote(service));
      // The agents left in unselectedAgents are the registered ones not chosen; a chosen host that
      // is not registered still gets its own command line below.
      unselectedAgents.removeAll(selectedAgents);
    }

    Set<String> applicationServices = captureInfo.getApplicationServices();
    // "-a" with the quoted application services and app id is added only when both are present. It
    // reaches only selected agents, because only their command uses diagnosticServicesCmd.
    if (!StringUtils.isEmpty(captureInfo.getApplicationId()) && applicationServices != null
        && !applicationServices.isEmpty()) {
      diagnosticServicesCmd = String.format("%s -a %s %s", diagnosticServicesCmd, quote(StringUtils.join(applicationServices, ",")),
          quote(captureInfo.getApplicationId()));
    }  

    Map<String, Set<String>> allServices = new HashMap<>();
    // Every supported service maps to an empty component set, so each placeholder request lists
    // all services.
    for (String svrName : ServicesResource.getSupportedServiceNames())
      allServices.put(svrName, new HashSet<String>(0));

    // Each call goes through createRequest's key lookup, and the key from the last call is the one
    // the job is tied to; with no registered agents it stays null. The REQUESTED_KEY status lets
    // the agent later reuse the same row, per createRequest's reuse rule.
    for (String agent : registeredAgents) {
      requestKey = createRequest(new Request(agent, allServices, caseNumber,
                                             "capture"), Agent.RequestStatus.REQUESTED_KEY);
    }

    // Runner option chosen by SSH mode: "-n" when passwordless SSH is on, otherwise "-i" followed
    // by the configured key path.
    String cmdOptions = "-n";
    if (!config.isPasswordLessSSHEnabled() && (config.getClientSSHKeyPath() != null)) {
      cmdOptions = "-i " + config.getClientSSHKeyPath();
    }

    List<String> args = new ArrayList<>();

    Map<String, String> argsKeyValue = new HashMap<>();
    argsKeyValue.put("metrics_collection_granularity", captureInfo.getMetricsGranularity());
    argsKeyValue.put("starttime", captureInfo.getMetricsStartTime());
    argsKeyValue.put("endtime", captureInfo.getMetricsEndTime());
    argsKeyValue.put("timezone", captureInfo.getTimeZone());

    // Only non-empty metric values become options, each a "-C" followed by quoted key=value. For
    // example, timezone UTC adds -C "timezone=UTC". Option order follows HashMap iteration.
    for (String key : argsKeyValue.keySet()) {
      String value = argsKeyValue.get(key);
      if (!StringUtils.isEmpty(value)) {
      args.add("-C");
      args.add(quote(key + "=" + value));
      }
    }

    // Each entry has the form "<agent> <command>", the line format of the agents file passed to
    // the runner.
    Set<String> lines = new HashSet<>(selectedAgents.size());
    if (!selectedAgents.isEmpty()) {
      String command = String.format("hst capture %s -c %s %s ",
                                     diagnosticServicesCmd, quote(caseNumber), StringUtils.join(args, " "));
      
      for (String agent : selectedAgents)
        lines.add(agent + " " + command);
    }

    if (!unselectedAgents.isEmpty()) {
      // Unselected agents get the same capture command and metric options but without the
      // diagnostic or application options.
      String command = String.format("hst capture -c %s %s", quote(caseNumber), StringUtils.join(args, " "));
      for (String agent : unselectedAgents)
        lines.add(agent + " " + command);
    }

    // The agents file path goes both into the runner command and into the job's path list.
    String inputPath = createTemporaryAgentsFile(lines);

    // The command is wrapped in /bin/sh -c, so the whole formatted string, including the quoted
    // arguments, is parsed by the shell.
    String execCmd = String.format("python /usr/hdp/share/hst/parallel-sh.py %s %s",
                                   cmdOptions, inputPath);
    List<String> cmd = new ArrayList<>();
    cmd.add("/bin/sh");
    cmd.add("-c");
    cmd.add(execCmd);

    Job job = runJob(requestKey, cmd, Collections.singletonList(inputPath));

    return job.getJobId();
  }
  
  /**
   * Stamps the current time and returns true only if the supplied modification time is newer than
   * the stored stamp; for example, stored 1000 ms and supplied 1000 returns false. The stored
   * value is the present time, not the supplied one. An unknown agent throws.
   */
  @Override
  public boolean updateAgentConfigUpdatedTime(String id, long configLastModifiedTime) throws SystemException {
    AgentEntity entity = agentDAO.find(id);
    if (entity == null) {
      throw new EntityNotFoundException("Failed to find agent with id " + id);
    }
    
    if ((entity.getConfigUpdatedTime() != null) && 
        (configLastModifiedTime <= entity.getConfigUpdatedTime().getTime())) {
      return false;
    }
    
    entity.setConfigUpdatedTime(new Date());
    agentDAO.update(entity);
    
    return true;
  }
  
  /**
   * Returns true when the bundle's state is one of CANCELLED_BUNDLE_STATES; a null state means
   * processing should continue.
   */
  @Override
  public boolean shouldCancelAgentProcessing(String agentId, String key) throws SystemException {
    BundleState bundleState = bundleHelper.getBundleState(key);
    return (bundleState != null) && CANCELLED_BUNDLE_STATES.contains(bundleState);
  }

  @Override
  public ScheduleInfo getSchedule() throws SystemException {
    // Reads the single schedule row and copies its fields into a ScheduleInfo, calling update()
    // only after every field is set. A missing row throws EntityNotFoundException.
    ScheduleEntity entity = scheduleDAO.find();
    if (entity == null) {
      throw new EntityNotFoundException("Failed to find schedule.");
    }

    ScheduleInfo job = new ScheduleInfo();
    job.setCommand(entity.getCommand());
    job.setSchedule(entity.getSchedule());
    job.setStatus(entity.getStatus().name());
    job.setUser(entity.getUser());
    job.setCustom(entity.isCustom());
    job.update();

    return job;
  }

  @Override
  public void createOrUpdateSchedule(ScheduleInfo job) throws SystemException {
    // Upserts the single schedule row, creating it when absent. Create or update is chosen by
    // whether the entity already has an id.
    ScheduleEntity entity = scheduleDAO.find();
    if (entity == null)
      entity = new ScheduleEntity();

    entity.setCommand(job.getCommand());
    entity.setSchedule(job.getSchedule());
    // The status string must match an Agent.ScheduleStatus name exactly; otherwise Enum.valueOf
    // throws IllegalArgumentException, or NullPointerException for null.
    entity.setStatus(Agent.ScheduleStatus.valueOf(job.getStatus()));
    entity.setUser(job.getUser());
    entity.setCustom(job.isCustom());

    if (entity.getId() != null)
      scheduleDAO.update(entity);
    else
      scheduleDAO.create(entity);
  }

  @Override
  public String refreshSchedule(Set<String> hosts) throws SystemException {
    if (!config.isPasswordLessSSHEnabled() &&
        (config.getClientSSHKeyPath() == null)) {
      throw new SystemException("Either passwordless SSH should be enabled or " +
        "SSH key should be provided.");
    }

    // Uses the given hosts when there are any, otherwise every registered agent; with neither it
    // throws.
    Set<String> selectedAgents = (hosts != null) && !hosts.isEmpty() ? hosts : getRegisteredAgents();
    if (selectedAgents.isEmpty()) {
      throw new SystemException("No agents provided or none registered.");
    }

    // The file holds bare host names, one per line, unlike capture's file, because this command is
    // passed on the runner's own command line.
    String inputPath = createTemporaryAgentsFile(selectedAgents);

    String cmdOptions = "-n";
    if (!config.isPasswordLessSSHEnabled() && (config.getClientSSHKeyPath() != null)) {
      cmdOptions = "-i " + config.getClientSSHKeyPath();
    }

    String execCmd = String.format("python /usr/hdp/share/hst/parallel-sh.py %s 'hst refresh-schedule' %s",
                                   cmdOptions, inputPath);

    List<String> cmd = new ArrayList<>();
    cmd.add("/bin/sh");
    cmd.add("-c");
    cmd.add(execCmd);

    // The job key combines "RefreshSchedule" with the current time in milliseconds, so the job is
    // not tied to a bundle key.
    String key = "RefreshSchedule" + System.currentTimeMillis();
    Job job = new Job(jobDAO, key, cmd, Collections.singletonList(inputPath));
    job.start();

    return job.getJobId();
  }
  
  @Override
  public void initMetainfoTable() throws SystemException {
    // Keeps one "version" metainfo row in step with the server version: it is created on first run
    // and afterwards updated only when the stored value differs.
    String version = config.getServerVersion();
    
    MetainfoEntity entity = metainfoDAO.findVersion();
    if (entity == null) {
      entity = new MetainfoEntity();
      entity.setKey("version");
      entity.setValue(version);
      
      metainfoDAO.create(entity);
      return;
    }
    
    // update the metainfo if version is different
    if (!version.equals(entity.getValue())) {
      entity.setValue(version);
      metainfoDAO.update(entity);
    }
  }
  
  @Override
  public String getClusterName(boolean formatted) {
    // The formatted form goes through formatString, which keeps only letters, digits and hyphens,
    // cuts to 32 characters and lowercases; an empty or null name is returned unchanged.
    String clusterName = getConfig().getClusterName();
    if (!formatted)
      return clusterName;
    
    return formatString(clusterName, 32);
  }
  
  /**
   * Builds a Job for the key, command and file paths and starts it before returning, so callers
   * only read its id.
   */
  protected Job runJob(String requestKey, List<String> command, List<String> paths) throws EntityException {
    Job job = new Job(jobDAO, requestKey, command, paths);
    job.start();
    
    return job;
  }
  
  /**
   * Checks the current configuration. On ValidationException it reloads the request row by id,
   * marks it FAILED, reports the agent failure to the bundle and throws SystemException with the
   * validator's errors.
   */
  private void validateConfigForRequest(RequestEntity request) throws SystemException {
    ConfigValidator validator = new ConfigValidator();
    
    try {
      validator.validate(getConfig());
    } catch (ValidationException e) {
      RequestEntity entity = requestDAO.find(request.getId());
      entity.setStatus(Agent.RequestStatus.FAILED);
      requestDAO.update(entity);
      
      bundleHelper.getBundle(request.getRequestKey()).fireAgentFailed(entity.getAgentId());
      
      throw new SystemException("Validation failed. " + e.getErrors());
    }
  }

  /**
   * Creates the temp directory if needed and writes the lines to a uniquely named
   * "capture-*.agents" file, then returns its absolute path. Any failure while creating or writing
   * the file is wrapped in SystemException.
   */
  private String createTemporaryAgentsFile(Set<String> lines) throws SystemException {
    File path = new File(config.getTmpDirectory());
    if (!path.exists())
      path.mkdirs();

    try {
      path = File.createTempFile("capture-", ".agents", path);
      FileUtils.writeLines(path, lines);
    } catch (Exception e) {
      throw new SystemException(e);
    }

    return path.getAbsolutePath();
  }

  /**
   * Builds the key as id_cluster_case_YYYY-MM-DD_HH-MM-SS from local time, each name part cleaned
   * by formatString and capped at 30, 64 and 32 characters. For example, id "Abc-1", cluster "My
   * Cluster" and case "00123" give a key beginning "abc-1_mycluster_00123_".
   */
  private String generateRequestKey(String caseNumber) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(formatString(config.getSmartSenseId(), 30));
    buffer.append("_").append(formatString(config.getClusterName(), 64));
    buffer.append("_").append(formatString(caseNumber, 32));

    Calendar today = Calendar.getInstance();
    buffer.append("_").append(today.get(Calendar.YEAR));
    // Calendar.MONTH counts from zero, so 1 is added to get the calendar month.
    buffer.append("-").append(getPadded(today.get(Calendar.MONTH) + 1));
    buffer.append("-").append(getPadded(today.get(Calendar.DATE)));
    buffer.append("_").append(getPadded(today.get(Calendar.HOUR_OF_DAY)));
    buffer.append("-").append(getPadded(today.get(Calendar.MINUTE)));
    buffer.append("-").append(getPadded(today.get(Calendar.SECOND)));

    return buffer.toString();
  }

  /**
   * Null or empty input is returned unchanged. Otherwise the characters matched by
   * KEY_ESCAPE_PATTERN are removed and the result is cut to maxLength, then lowercased. For
   * example, "Prod_Cluster#7" with 8 becomes "ProdClus", then "prodclus".
   */
  private String formatString(String s, int maxLength) {
    if ((s == null) || (s.length() == 0))
      return s;

    String formattedStr = s.replaceAll(KEY_ESCAPE_PATTERN, "");
    if (formattedStr.length() > maxLength) {
      formattedStr = formattedStr.substring(0, maxLength);
    }

    return formattedStr.toLowerCase();
  }

  /**
   * Wraps the value in double quotes for the shell command line. CR and LF become spaces, and each
   * double quote, backslash, dollar sign and backtick gets a backslash in front; for example,
   * a"b$c becomes "a\"b\$c". A null value throws NullPointerException.
   */
  private String quote(String value) {
    return "\"" + value.replaceAll("[\r\n]", " ").replaceAll("([\"\\\\$`])", "\\\\$1") + "\"";
  }

  /**
   * Zero-pads to two digits, so 7 becomes "07".
   */
  private String getPadded(int v) {
    return String.format("%02d", v);
  }

  /**
   * Strings that NumberUtils treats as numbers are parsed, and plain digits get an "L" suffix so
   * "30" becomes Long 30. "true" or "false" in any case, ignoring surrounding whitespace, become
   * Boolean. Everything else stays a String, and null stays null.
   */
  private Object formatValue(String value) {
    if (value == null)
      return value;

    if (NumberUtils.isNumber(value)) {
      if (NumberUtils.isDigits(value))
        value += "L";

      return NumberUtils.createNumber(value);
    }

    if ("true".equalsIgnoreCase(StringUtils.trim(value)) || "false".equalsIgnoreCase(StringUtils.trim(value))) {
      return BooleanUtils.toBoolean(value);
    }

    return value;
  }

  /**
   * Holds a component name whose toString wraps it in double quotes, so a list of these prints as
   * quoted entries in the collect command; a null name prints as null.
   */
  class QuotedString {
    final String str;

    public QuotedString(String str) {
      this.str = str;
    }

    @Override
    public String toString() {
      if (str == null)
        return null;

      return String.format("\"%s\"", str);
    }
  }

  /**
   * Initializes the shared factory instance with the current configuration on every call before
   * asking it for the file's output. WebApplicationException and CryptoException are wrapped in
   * SystemException.
   */
  @Override
  public StreamingOutput getStreamingOutput(File file, boolean isEncrypted) throws SystemException {
    
    StreamingOutput streamingOutput = null;
    try {
      StreamingOutputFactory streamingFactory = StreamingOutputFactory.getInstance();
      streamingFactory.init(config);
      streamingOutput = streamingFactory.getStreamingOutput(file, isEncrypted);
      
    } catch (WebApplicationException e) {
        throw new SystemException(e);
    } catch (CryptoException e) {
        throw new SystemException(e);
    }

    return streamingOutput;
  }
  
  /**
   * Same factory sequence as the file overload, but for an in-memory byte array.
   */
  @Override
  public StreamingOutput getStreamingOutput(byte[] data) throws SystemException {
    
    StreamingOutput streamingOutput = null;
    try {
      StreamingOutputFactory streamingFactory = StreamingOutputFactory.getInstance();
      streamingFactory.init(config);
      streamingOutput = streamingFactory.getStreamingOutput(data);
      
    } catch (WebApplicationException e) {
        throw new SystemException(e);
    } catch (CryptoException e) {
        throw new SystemException(e);
    }

    return streamingOutput;
  }
  
  @Override
  public String getConfigPatchPath() throws SystemException {
    // Any exception from the configuration lookup or the path join is wrapped in SystemException.
    try {
      String updatesDir = config.getConfigUpdatesDir();
      return FilenameUtils.concat(updatesDir, CONFIG_PATCH_FILE);
    } catch (Exception e) {
      throw new SystemException(e);
    }
  }
  
  @Override
  public long getEncryptedFileSize(long unencryptedLength) throws SystemException {
    return bundleHelper.getEncryptedFileSize(unencryptedLength);
  }
  
  /**
   * The status must match an Agent.RequestStatus constant name exactly, as checked by
   * EnumUtils.isValidEnum. A valid status is saved and the matching bundle trigger fired; an
   * invalid one throws, and the timestamp already set on the entity is not saved.
   */
  @Override
  public void updateRequestStatus(String agentId, String key, String status) throws SystemException {
    RequestEntity entity = requestDAO.findByAgentAndKey(agentId, key);
    if (entity == null) {
      throw new EntityNotFoundException("Failed to find request with key : " + key + " for agent : " + agentId);
    }
    entity.setLastModifiedTime(new Date());
    if (EnumUtils.isValidEnum(Agent.RequestStatus.class, status)) {
      entity.setStatus(Agent.RequestStatus.valueOf(status));
      requestDAO.update(entity);
      bundleHelper.fireBundleTrigger(key, agentId, bundleHelper.getBundleTrigger(entity.getStatus()));
    } else {
      throw new SystemException("Invalid Request status provided for update : " + status);
    }
  }
  
  @Override
  public void updateRequestReport(String agentId, String key, String report) throws SystemException {
    // Stores the report text and timestamp on the agent's request without firing any bundle
    // trigger; an unknown agent and key pair throws EntityNotFoundException.
    RequestEntity entity = requestDAO.findByAgentAndKey(agentId, key);
    if (entity == null) {
      throw new EntityNotFoundException("Failed to find request with key : " + key + " for agent : " + agentId);
    }
    entity.setLastModifiedTime(new Date());
    entity.setReport(report);
    requestDAO.update(entity);
  }

  @Override
  public Configuration getConfig() {
    return config;
  }

  @Override
  public BundleHelper getBundleHelper() {
    return bundleHelper;
  }

  @Override
  public void uploadBundle(String bundleId) throws SystemException {
    // The bundle records upload start before the shared UploadExecutors instance is asked to run
    // the upload.
    bundleHelper.getBundle(bundleId).fireUploadStarted();
    UploadExecutors.getInstance(config, bundleHelper).uploadBundle(bundleId);
  }

  @Override
  public void cancelUploadBundle(String bundleId) throws SystemException {
    UploadExecutors.getInstance(config, bundleHelper).cancelUploadBundle(bundleId);
  }

  @Override
  public void testGatewayConnectivity() throws SystemException{
    // A new GatewayHelper is built from the configuration on each call, and GatewayClientException
    // is rethrown as SystemException with the same message.
    GatewayHelper gatewayHelper = new GatewayHelper(config);
    try {
      gatewayHelper.testGatewayConnectivity();
    } catch (GatewayClientException e) {
        throw new SystemException(e.getMessage(), e);
    }
  }
  
  @Override
  public void verifyUploadPreConditions(String bundleId) throws SystemException {
    bundleHelper.verifyUploadPreconditions(bundleId);
  }
  
  @Override
  public void purgeBundles(int retentionDays, boolean isHardPurge) throws SystemException {
    bundleHelper.purgeBundles(retentionDays, isHardPurge);
  }
  
  @Override
  public void purgeBundles() throws SystemException {
    // The default purge uses the configured minimum retention days and passes false for the
    // hard-purge flag.
    bundleHelper.purgeBundles(config.getBundleMinRetentionDays(), false);
  }
  
  @Override
  public void purgeBundle(String bundleId, boolean isHardPurge) throws SystemException {
    // A single-bundle purge goes to deleteBundle with the hard-purge flag, not to purgeBundles.
    bundleHelper.deleteBundle(bundleId, isHardPurge);
  }

  @Override
  public Recommendations getLatestRecommendations() throws SystemException {
    return recommendationsHelper.getLatestRecommendations();
  }

  @Override
  public Recommendations getBundleRecommendations(String bundleId) throws SystemException {
    return recommendationsHelper.getBundleRecommendations(bundleId);
  }

  @Override
  public Recommendation getRecommendation(String id) throws SystemException {
    return recommendationsHelper.getRecommendation(id);
  }

  @Override
  public Recommendation updateRecommendation(Recommendation recommendation) throws SystemException {
    // Both the recommendation and its id are required. Status, user rating and feedback are passed
    // to the helper, with null as its last argument.
    if (recommendation == null || recommendation.getId() == null)
      throw new SystemException("Invalid recommendation to update.");

    return recommendationsHelper.updateRecommendation(recommendation.getId(), 
                                                      recommendation.getStatus(), recommendation.getUserRating(), 
                                                      recommendation.getFeedback(), null);
  }

  @Override
  public CheckForRecommendationsResult checkRecommendations() throws SystemException {
    return recommendationsHelper.checkRecommendation();
  }

  @Override
  public List<Feedback> getRecommendationsFeedback(String ruleId) throws SystemException {
    return recommendationsHelper.getRecommendationsFeedback(ruleId);
  }
  
  @Override
  public List<RecommendationHistoryEvent> getRecommendationHistory() throws SystemException {
    return recommendationHistoryHelper.getRecommendationHistory();
  }
  
  @Override
  public RecommendationHistoryReport searchRecommendationHistory(String searchText, int page, int pageSize) throws SystemException {
    // Same shape as searchBundles, but the report carries no context info: paging metadata, the
    // total count and the matching history events.
    RecommendationHistorySearchResult result =  recommendationHistoryHelper.search(searchText, page, pageSize);
    RecommendationHistoryReport report = new RecommendationHistoryReport();
    report.updateMetadata(searchText, page, pageSize, result.getCount());
    report.setHistoryEvents(result.getHistoryEvents());
    return report;
  }
  
  @Override
  public RecommendationHistoryEvent getRecommendationHistory(String eventId) throws SystemException {
    return recommendationHistoryHelper.getRecommendationHistory(eventId);
  }
  
  @Override
  public RecommendationHistoryValidationResult validateApplyRecommendations(List<Recommendation> recommendations)
    throws SystemException {
    return recommendationHistoryHelper.validateApply(recommendations);
  }
  
  @Override
  public RecommendationHistoryEvent applyRecommendations(List<Recommendation> recommendations) throws SystemException {
    return recommendationHistoryHelper.apply(recommendations);
  }
  
  @Override
  public RecommendationHistoryValidationResult validateRevertRecommendations(String eventId, RecommendationHistoryEvent historyEvent)
    {
    // Unlike the other recommendation-history calls, this one declares no checked exception and
    // returns the helper's result directly.
    return recommendationHistoryHelper.validateRevert(eventId, historyEvent);
  }
  
  
  @Override
  public RecommendationHistoryEvent revertRecommendations(String eventId, RecommendationHistoryEvent historyEvent) throws SystemException {
    return recommendationHistoryHelper.revert(eventId, historyEvent);
  }
  
  @Override
  public RecommendationHistoryEvent reopenRecommendations(String eventId) throws SystemException {
    return recommendationHistoryHelper.reopen(eventId);
  }
  
  @Override
  public void addRecommendationsFeedback(String eventId, String recId, Feedback feedback) throws SystemException {
    recommendationHistoryHelper.addFeedback(eventId, recId, feedback);
  }
  
  @Override
  public RecommendationHistoryEvent deferRecommendations(List<Recommendation> recommendations) throws SystemException {
    return recommendationHistoryHelper.defer(recommendations);
  }
  
  @Override
  public RecommendationHistoryEvent ignoreRecommendations(List<Recommendation> recommendations) throws SystemException {
    return recommendationHistoryHelper.ignore(recommendations);
  }

  @Override
  public String getGatewayDetails() throws SystemException {
    // Same pattern as testGatewayConnectivity: a fresh helper per call, with the gateway client
    // error wrapped in SystemException.
    GatewayHelper gatewayHelper = new GatewayHelper(config);
    try {
      return gatewayHelper.getGatewayDetails();
    } catch (GatewayClientException e) {
        throw new SystemException(e.getMessage(), e);
    }
  }
}
