/*
 * Manages support bundles by combining three sources: persisted bundle, agent, request and job
 * entities reached through the DAOs; live Bundle state objects held by BundleCacheManager; and the
 * bundle archive files on disk. State changes such as triggers, cancel and force complete go
 * through fire methods on the cached Bundle, while plain field updates and deletions write the
 * entity through BundleDAO. Some of those writes also evict the cache key so the next getBundle
 * rebuilds from the stored data. Read paths build BundleInfo from entity fields, request-derived
 * diagnostics, application and error data, and the live state, stats and upload progress from the
 * cache. Purging selects aged bundles and hands them to BundlePurgeExecutors together with this
 * helper.
 */
package com.welridor.support.tools.server.util;

import com.google.inject.Inject;
import com.welridor.support.tools.server.Bundle;
import com.welridor.support.tools.server.BundleCacheManager;
import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.BundleTrigger;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.EntityNotFoundException;
import com.welridor.support.tools.server.PreConditionException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.api.client.ServicesResource;
import com.welridor.support.tools.server.dao.AgentDAO;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.dao.BundleSearchResult;
import com.welridor.support.tools.server.dao.JobDAO;
import com.welridor.support.tools.server.dao.RequestDAO;
import com.welridor.support.tools.server.entity.AgentEntity;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.entity.BundleServiceEntity;
import com.welridor.support.tools.server.entity.JobEntity;
import com.welridor.support.tools.server.entity.RequestEntity;
import com.welridor.support.tools.server.purge.BundlePurgeExecutors;
import com.welridor.support.tools.server.purge.BundlePurgeInfo;
import com.welridor.support.tools.server.security.authorization.Users;
import com.welridor.support.tools.server.state.Agent;
import com.welridor.support.tools.server.state.AgentInfo;
import com.welridor.support.tools.server.state.ApplicationInfo;
import com.welridor.support.tools.server.state.BundleErrorReport;
import com.welridor.support.tools.server.state.BundleInfo;
import com.welridor.support.tools.server.state.Diagnostics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BundleHelper class provides utilities to manage bundles.
 */
public class BundleHelper {

  /**
   * Collaborators are field-injected by Guice, so they stay null on an instance created with new,
   * and every method that touches them would then fail.
   */
  @Inject
  AgentDAO agentDAO;
  @Inject
  BundleDAO bundleDAO;
  @Inject
  RequestDAO requestDAO;
  @Inject
  JobDAO jobDAO;
  @Inject
  Configuration config;

  /**
   * Holds live Bundle state objects keyed by bundle id; getBundle, canRemoveBundle,
   * canUploadBundle and every getBundleInfo call read state through it rather than from the
   * entity.
   */
  @Inject
  BundleCacheManager bundleCacheManager;
  private static Logger logger = LoggerFactory
      .getLogger(BundleHelper.class);
  /**
   * Takes four arguments: operation, bundle id, current state and the operation again. For
   * example, cancel on bundle b1 in COMPLETED gives "Cannot cancel bundle b1 as it has
   * transitioned to COMPLETED state…".
   */
  private static final String ILLEGAL_STATE_MSG = "Cannot %s bundle %s as it has transitioned to %s state. Possibly bundle transitioned to new state just before the %s action was performed.";
  private static final String OPERATION_CANCEL = "cancel";
  private static final String OPERATION_FORCE_COMPLETE = "force complete";
  private static final String OPERATION_UPLOAD = "upload";

  /**
   * Any failure from the cache lookup, including runtime errors, is reported as
   * EntityNotFoundException carrying only the original message.
   */
  public Bundle getBundle(String id) throws SystemException {
    try {
      return bundleCacheManager.getBundle(id);
    } catch (Throwable e) {
      logger.info("Failed to find bundle {} in the cache.", id);
      throw new EntityNotFoundException(e.getMessage());
    }
  }

  public Bundle getBundle(BundleEntity entity) throws SystemException {
    return getBundle(entity.getId());
  }

  /**
   * The stored path may be null even when the bundle exists, which is why
   * verifyUploadPreconditions checks the result separately.
   */
  public String getBundlePath(String id) throws SystemException {
    BundleEntity bundle = bundleDAO.find(id);
    if(bundle == null) {
      throw new EntityNotFoundException("Unable to find bundle with id " + id);
    }
    return bundle.getPath();
  }

  /**
   * Infers a failure from the gap between request and job status: it returns true only when the
   * request is still REQUESTED_KEY and the newest job is no longer PROCESSING. For example,
   * REQUESTED_KEY with newest job COMPLETED gives true, while the same request with no jobs or a
   * PROCESSING job gives false.
   */
  public boolean isJobFailed(RequestEntity request) {
    if(!Agent.RequestStatus.REQUESTED_KEY.equals(request.getStatus())) {
      // request status is not yet updated, so cannot conclude about job failure
      // or had already failed
      return false;
    }
    // Jobs are looked up by the request key, and only the most recently created job decides the
    // outcome.
    Agent.JobStatus status = getBundleLastJobStatus(request.getRequestKey());
    if(status == null) {
      // not yet even started job
      return false;
    }
    if(!Agent.JobStatus.PROCESSING.equals(status)) {
      // the job has finished processing, but request status in DB is not yet updated,
      // it mostly indicates job failure
      return true;
    }
    return false;
  }

  public void updateBundleState(String key, BundleState state)
      throws SystemException {
    // The cached Bundle is evicted before the lookup, so the eviction happens even when the entity
    // is missing and the method then throws.
    bundleCacheManager.evict(key);
    BundleEntity bundle = bundleDAO.find(key);
    if(bundle == null) {
      throw new EntityNotFoundException("Unable to find bundle with id " + key);
    }
    bundle.setState(state);
    bundleDAO.update(bundle);
  }

  /**
   * The stored key is returned by getBundleInfo only when secured data is requested; unlike
   * updateBundleState, this leaves the cache untouched.
   */
  public void updateBundlePrivateKey(String key, String privateKey)
      throws SystemException {
    logger.info("Updating private key for bundle :" + key);
    BundleEntity bundle = bundleDAO.find(key);
    if(bundle == null) {
      throw new EntityNotFoundException("Unable to find bundle with id " + key);
    }
    bundle.setPrivateKey(privateKey);
    bundleDAO.update(bundle);
  }

  public void updateBundleToken(String key, String bundleToken)
      throws SystemException {
    logger.info("Updating token for bundle :" + key);
    BundleEntity bundle = bundleDAO.find(key);
    if(bundle == null) {
      throw new EntityNotFoundException("Unable to find bundle with id " + key);
    }
    bundle.setBundleToken(bundleToken);
    bundleDAO.update(bundle);
  }

  public void evictBundle(String key) {
    bundleCacheManager.evict(key);
  }

  /**
   * Dispatches a trigger to the matching fire method on the cached Bundle. Only the three
   * agent-scoped triggers AGENT_COMPLETED, AGENT_INITIATED and AGENT_UPLOADED reject a null agent
   * up front. AGENT_FAILED and AGENT_TIMED_OUT pass the agent through as given, even when it is
   * null.
   */
  public void fireBundleTrigger(String key, String agent, BundleTrigger trigger)
      throws SystemException {

    if(agent == null && (BundleTrigger.AGENT_COMPLETED.equals(trigger)
        || BundleTrigger.AGENT_INITIATED.equals(trigger)
        || BundleTrigger.AGENT_UPLOADED.equals(trigger))) {
      throw new SystemException("No agent(s) specified for the trigger " + trigger);
    }
    // Every error inside this block is rethrown as SystemException, including
    // EntityNotFoundException from getBundle and the IllegalArgumentException for an unknown
    // trigger.
    try {
      Bundle bundle = getBundle(key);
      if(BundleTrigger.AGENT_COMPLETED.equals(trigger)) {
        bundle.fireAgentCompleted(agent);
      } else if(BundleTrigger.AGENT_INITIATED.equals(trigger)) {
        bundle.fireAgentInitiated(agent);
      } else if(BundleTrigger.AGENT_UPLOADED.equals(trigger)) {
        bundle.fireAgentUploaded(agent);
      } else if(BundleTrigger.AGENT_FAILED.equals(trigger)) {
        bundle.fireAgentFailed(agent);
      } else if(BundleTrigger.AGENT_TIMED_OUT.equals(trigger)) {
        bundle.fireAgentTimedout(agent);
      } else if(BundleTrigger.CANCEL.equals(trigger)) {
        bundle.fireCancelation();
      } else if(BundleTrigger.FORCE_COMPLETE.equals(trigger)) {
        bundle.fireForceComplete();
      } else if(BundleTrigger.PING.equals(trigger)) {
        bundle.firePing();
      } else if(BundleTrigger.PROCESS_FAILURE.equals(trigger)) {
        bundle.fireProcessFailure();
      } else if(BundleTrigger.PROCESS_SUCCESS.equals(trigger)) {
        bundle.fireProcessSuccess();
      } else if(BundleTrigger.UPLOAD_STARTED.equals(trigger)) {
        bundle.fireUploadStarted();
      } else if(BundleTrigger.RECOMMENDATIONS_RECEIVED.equals(trigger)){
        bundle.fireRecommendationsReceived();
      } else {
        throw new IllegalArgumentException("Invalid trigger.");
      }

    } catch (Throwable e) {
      throw new SystemException(e);
    }

  }

  /**
   * Only FAILED maps to AGENT_FAILED and TIMED_OUT maps to AGENT_TIMED_OUT. Every other status
   * falls through the switch to the error log and SystemException, and a null status fails at the
   * switch itself with NullPointerException.
   */
  public BundleTrigger getBundleTrigger(Agent.RequestStatus requestStatus) throws SystemException {
    switch(requestStatus){
      case FAILED:
        logger.info("found trigger : "+BundleTrigger.AGENT_FAILED.name()+" for status : "+requestStatus.name());
        return BundleTrigger.AGENT_FAILED;
      case TIMED_OUT:
        logger.info("found trigger : "+BundleTrigger.AGENT_TIMED_OUT.name()+" for status : "+requestStatus.name());
        return BundleTrigger.AGENT_TIMED_OUT;
      default:
    }
    logger.error("Did not find a bundle trigger mapped for provided status :"+requestStatus.name());
    throw new SystemException("Did not find a bundle trigger mapped for provided status :"+requestStatus.name());
  }

  /**
   * A state counts as terminal when it is anything other than CAPTURING, INITIATED or WAITING. A
   * failed lookup is only logged and yields false, so an unknown bundle is reported as
   * non-terminal.
   */
  public boolean isTerminalState(String key) {
    boolean terminalState = false;
    try {
      Bundle bundle = getBundle(key);
      BundleState state = bundle.getState();
      terminalState = !(BundleState.CAPTURING.equals(state) || BundleState.INITIATED.equals(state)
          || BundleState.WAITING.equals(state));
    } catch (Throwable e) {
      logger.warn("Failed to identify the terminal state for the bundle {}. {}", key, e.getMessage());
    }
    return terminalState;
  }

  /**
   * Returns null instead of throwing when the bundle cannot be found in the cache.
   */
  public BundleState getBundleState(String key) {
    BundleState state = null;
    try {
      Bundle bundle = getBundle(key);
      state = bundle.getState();
    } catch (Throwable e) {
      logger.warn("Failed to get the current state for the bundle {}. {}", key, e.getMessage());
    }
    return state;
  }

  /**
   * Unions two comma-separated service lists. The null and equality shortcuts return an input
   * unchanged and skip normalization. Otherwise the tokens, which are not trimmed, are
   * deduplicated in a HashSet, normalized by ServicesResource and rejoined with commas. For
   * example, "A,B" and "B,C" give the three names A, B and C in the order normalizeServiceNames
   * returns them.
   */
  public static String consolidateService(String originalServices,
                                          String newServices) {
    if(originalServices == null) {
      return newServices;
    }
    if(newServices == null) {
      return originalServices;
    }
    if(originalServices.equals(newServices)) {
      return newServices;
    }
    Set<String> services = new HashSet<String>();
    services.addAll(Arrays.asList(originalServices.split(",")));
    String[] arr = newServices.split(",");
    for(String s : arr) {
      services.add(s);
    }
    return StringUtils.join(ServicesResource.normalizeServiceNames(services), ",") ;
  }

  /**
   * Returns true for the first agent that asks to collect a given service and component of a
   * bundle, and records that agent; every later call for the pair returns false. The method is
   * synchronized, so concurrent callers on this helper instance are serialized. A missing service
   * row is built in memory and persisted only when it is claimed. Because the agent lookup comes
   * after the claimed check, an unknown agent throws only while the pair is still unclaimed.
   */
  public synchronized boolean isServiceCollectionRequired(String requestKey, String agentId,
                                              String service, String component) throws EntityException {
    BundleEntity bundle = bundleDAO.find(requestKey);
    if(bundle == null) {
      throw new EntityException("Failed to find bundle with id " + requestKey);
    }
    BundleServiceEntity bundleService = bundleDAO.findService(bundle, service, component);
    if(bundleService == null) {
      bundleService = new BundleServiceEntity();
      bundleService.setBundle(bundle);
      bundleService.setName(service);
      bundleService.setComponent(component);
    }

    if(bundleService.getAgents().size() >= 1) {
      return false;
    }
    AgentEntity agent = agentDAO.find(agentId);
    if(agent == null) {
      throw new EntityException("Failed to find agent with id " + agentId);
    }
    if(bundleService.getAgents().contains(agent)) {
      return false;
    }
    bundleService.getAgents().add(agent);
    bundleDAO.createOrUpdateService(bundleService);
    return true;
  }

  /**
   * Returns null when the key has no jobs. With several jobs, it sorts the DAO's list in place,
   * newest created time first because j2 is compared to j1, and returns the status of element
   * zero.
   */
  private Agent.JobStatus getBundleLastJobStatus(String key) {
    List<JobEntity> jobs = jobDAO.findByKey(key);
    if(jobs.isEmpty()) {
      return null;
    }
    if(jobs.size() > 1) {
      Collections.sort(jobs, new Comparator<JobEntity>() {
        @Override
        public int compare(JobEntity j1, JobEntity j2) {
          return j2.getCreatedTime().compareTo(j1.getCreatedTime());
        }
      });
    }
    return jobs.get(0).getStatus();
  }

  /**
   * Merges requests into the bundle in the set's iteration order. Services are unioned, each
   * request's agent is added, the level becomes the last non-empty request level, and anonymized
   * stays true only if the bundle and every request are anonymized. Only a change in the service
   * string or the agent count yields true. For example, a bundle with service "A" and one agent,
   * merged with a request for "A" from the same agent, returns false even if the level changed.
   */
  private boolean updateBundleWithRequests(BundleEntity bundle,
                                           Set<RequestEntity> requests) {
    if(bundle == null || requests == null || requests.isEmpty()) {
      return false;
    }
    String level = bundle.getLevel();
    boolean anonymized = bundle.isAnonymized();
    // A null service is compared as an empty string, so a first merge that adds any service
    // reports a change.
    String origService = bundle.getService() == null ? "" : bundle.getService();
    int agentCount = bundle.getAgents().size();
    for(RequestEntity request : requests) {
      bundle.setService(consolidateService(bundle.getService(), request.getService()));
      bundle.addAgents(Collections.singleton(request.getAgent()));
      if(!StringUtils.isEmpty(request.getLevel())) {
        level = request.getLevel();
      }
      anonymized &= request.isAnonymized();
    }
    bundle.setLevel(level);
    bundle.setAnonymized(anonymized);

    return !origService.equals(bundle.getService()) || agentCount != bundle.getAgents().size();
  }

  /**
   * An existing bundle is written back only when the merge reports a change in services or agents.
   * A new bundle gets the current user as owner, the merged data, its id and case number, and
   * INITIATED state before it is created. Neither path touches the cache.
   */
  public void createOrUpdateBundle(String key, String caseNumber,
                                   Set<RequestEntity> requests) throws SystemException {
    BundleEntity bundle = bundleDAO.find(key);
    if(bundle != null) {
      if(updateBundleWithRequests(bundle, requests)) {
        bundleDAO.update(bundle);
      }
      return;
    }
    bundle = new BundleEntity();
    bundle.setOwner(Users.getCurrentUser());
    updateBundleWithRequests(bundle, requests);
    bundle.setId(key);
    bundle.setCaseNumber(caseNumber);
    bundle.setState(BundleState.INITIATED);
    bundleDAO.create(bundle);
  }

  /**
   * Fires the same transition as fireBundleTrigger with AGENT_INITIATED, but without the
   * null-agent check and without wrapping exceptions in SystemException.
   */
  public void updateBundleStateAsInitiated(String key, String agent) throws SystemException {
    Bundle bundle = getBundle(key);
    bundle.fireAgentInitiated(agent);
  }

  /*
   * Returns the id of the last active bundle of the case created within the given
   * timeout, or null if there is none.
   */
  public String getActiveBundleKey(String caseNumber, long agentRequestTimeoutInSeconds) {
    // The cutoff is now minus the timeout in milliseconds; for example, 600 seconds keeps bundles
    // created in the last ten minutes. The long parameter keeps the multiplication by 1000 in long
    // arithmetic.
    BundleEntity bundle = bundleDAO.findLastActiveBundle(caseNumber, new Date(
        System.currentTimeMillis() - agentRequestTimeoutInSeconds * 1000));
    if(bundle == null) {
      return null;
    }
    return bundle.getId();
  }

  /**
   * The default is the soft path, which marks the bundle as deleted instead of removing its row.
   */
  public void deleteBundle(String id) throws SystemException {
    deleteBundle(id, false);
  }

  /**
   * Runs in a fixed order: the cache-backed canDelete check, then either markAsDeleted or delete,
   * then cache eviction, then quiet removal of the archive file. File deletion errors are ignored,
   * and a failed cache lookup in the check propagates as EntityNotFoundException.
   */
  public void deleteBundle(String id, boolean forceDelete) throws SystemException {
    BundleEntity bundle = bundleDAO.find(id);
    if(bundle == null) {
      throw new EntityNotFoundException("Unable to find bundle with id " + id);
    }
    if(!canRemoveBundle(bundle)) {
      logger.info("Current state of the bundle (id = " + bundle.getId() +
          ") doesn't allow it to be removed.");
      throw new SystemException("Current state of the bundle with id " + bundle.getId() +
          " does not allow it to be removed.");
    }
    if (!forceDelete) {
    bundleDAO.markAsDeleted(bundle);
  } else {
    bundleDAO.delete(bundle);
    }
    bundleCacheManager.evict(id);
    if(bundle.getPath() != null) {
      FileUtils.deleteQuietly(new File(bundle.getPath()));
    }
  }

  /**
   * In UPLOADING state only the cancellation is fired. In other cancellable states, each request
   * in REQUESTED_KEY, CREATED, UPLOADED or UPLOAD_FAILED is set to CANCELLED and saved before the
   * cancellation fires. Requests in any other status, such as FAILED, keep their status.
   */
  public void cancelBundle(String id) throws SystemException {
    Bundle bundle = getBundle(id);
    if(!bundle.canCancel()){
      String responseMessage = String.format(ILLEGAL_STATE_MSG, OPERATION_CANCEL, id, bundle.getState(), OPERATION_CANCEL);
      logger.info(responseMessage);
      throw new PreConditionException(responseMessage);
    }
    if(BundleState.UPLOADING.equals(bundle.getState())) {
      logger.info ("Firing cancel while uploading.");
      bundle.fireCancelation();
    }
    else {
      List<RequestEntity> requests = requestDAO.findByKey(id);

      for (RequestEntity request : requests) {
        logger.info ("Cancelling the request {} for {}", request.getRequestKey(), request.getId());
        if (Agent.RequestStatus.REQUESTED_KEY.equals(request.getStatus()) ||
            Agent.RequestStatus.CREATED.equals(request.getStatus())||
            Agent.RequestStatus.UPLOADED.equals(request.getStatus()) ||
              Agent.RequestStatus.UPLOAD_FAILED.equals(request.getStatus())) {
          request.setStatus(Agent.RequestStatus.CANCELLED);
          requestDAO.update(request);
        }
      }
      bundle.fireCancelation();
    }

  }

  /**
   * Cancels only requests still in REQUESTED_KEY or CREATED before firing force complete, so
   * UPLOADED requests keep their status. Unlike cancelBundle, a refused state is logged at error
   * level.
   */
  public void forceCompleteBundle(String id) throws SystemException {
    Bundle bundle = getBundle(id);
    if(!bundle.canForceComplete()){
      String responseMessage = String.format(ILLEGAL_STATE_MSG, OPERATION_FORCE_COMPLETE, id, bundle.getState(), OPERATION_FORCE_COMPLETE);
      logger.error(responseMessage);
      throw new PreConditionException(responseMessage);
    }
    List<RequestEntity> requests = requestDAO.findByKey(id);
    for (RequestEntity request : requests) {
      logger.info ("Cancelling the pending request {} for {}", request.getRequestKey(), request.getId());
      if(Agent.RequestStatus.REQUESTED_KEY.equals(request.getStatus())
          || Agent.RequestStatus.CREATED.equals(request.getStatus())) {
        request.setStatus(Agent.RequestStatus.CANCELLED);
        requestDAO.update(request);
      }
    }
    bundle.fireForceComplete();
  }

  public void deleteBundles() throws SystemException {
    deleteBundles(true);
  }

  /**
   * Processes every stored bundle. Bundles whose state forbids removal are skipped and collected,
   * and one SystemException naming all of them is thrown only after the others are removed, so
   * partial success is possible. Unlike deleteBundle, the file is deleted before the database
   * change here.
   */
  public void deleteBundles(boolean softdelete) throws SystemException {
    List<String> failedBundles = new ArrayList<String>();
    List<BundleEntity> bundles = bundleDAO.findAll();
    for(BundleEntity bundle : bundles) {
      if(!canRemoveBundle(bundle)) {
        logger.info("Current state of the bundle (id = " + bundle.getId() +
            ") doesn't allow it to be removed.");
        failedBundles.add(bundle.getId());
        continue;
      }
      if(bundle.getPath() != null) {
        FileUtils.deleteQuietly(new File(bundle.getPath()));
      }
      if (softdelete) {
        bundleDAO.markAsDeleted(bundle);
      } else {
        bundleDAO.delete(bundle);
      }
      bundleCacheManager.evict(bundle.getId());
    }
    if(!failedBundles.isEmpty()) {
      throw new SystemException("Current state of the bundles " + failedBundles +
          " does not allow it to be removed.");
    }
  }

  /**
   * A non-positive page size falls back to DEFAULT_PAGE_SIZE. The number of pages comes from
   * integer division: 25 matches with size 10 gives 2, so pages 0 to 2 reach the DAO at offsets 0,
   * 10 and 20, while page 3 returns an empty list that still carries the match total. Negative
   * page numbers are not rejected here.
   */
  public BundleSearchResult searchBundles(String searchText, int page, int pageSize, boolean includeMarkedAsDeleted)
      throws EntityException {
    if(pageSize <= 0) {
      pageSize = BundleSearchResult.DEFAULT_PAGE_SIZE;
    }
    Long total = bundleDAO.findSearchMatchCount(searchText, includeMarkedAsDeleted);
    int matchedResults = (total != null) ? total.intValue() : 0;
    int pages = matchedResults / pageSize;
    if(page > pages) {
      logger.info("Requested page number " + page +
          " is invalid. The value should be between 0 and " + pages);
      return new BundleSearchResult(searchText, page, pageSize,
          matchedResults, new ArrayList<BundleEntity>(0));
    }
    List<BundleEntity> bundles = bundleDAO.search(searchText, page * pageSize, pageSize, includeMarkedAsDeleted);
    return new BundleSearchResult(searchText, page, pageSize, matchedResults, bundles);
  }

  /**
   * Resolves the entity first, so a missing bundle surfaces as EntityNotFoundException rather than
   * the generic "Invalid bundle." error.
   */
  public BundleInfo getBundleInfo(String bundleId,
                                  boolean isSecuredDataEnabled
                                 ) throws SystemException {
    BundleEntity bundle = bundleDAO.find(bundleId);
    if(bundle == null) {
      throw new EntityNotFoundException("Bundle with id " + bundleId +
          " not found.");
    }
    return getBundleInfo(bundle, isSecuredDataEnabled);
  }

  /**
   * Combines entity fields, the archive size on disk, request-derived diagnostics, application and
   * error data, and the live state, stats and upload progress from the cache. The bundle token and
   * private key are copied only when isSecuredDataEnabled is true. A failed cache lookup aborts
   * the whole call.
   */
  public BundleInfo getBundleInfo(BundleEntity bundle,
                                  boolean isSecuredDataEnabled
                                  ) throws SystemException {
    if(bundle == null) {
      throw new EntityException("Invalid bundle.");
    }
    BundleInfo bundleInfo = new BundleInfo(bundle.getId());
    bundleInfo.setService(ServicesResource.normalizeServiceNames(bundle.getService()));
    bundleInfo.setCaseNumber(bundle.getCaseNumber());
    bundleInfo.setLastUpdateTime(bundle.getLastModifiedTime());
    bundleInfo.setAnonymized(bundle.isAnonymized());
    bundleInfo.setLevel(bundle.getLevel());
    bundleInfo.setOwner(bundle.getOwner());
    // Yields 0 when no path is stored or the path is not an existing regular file.
    bundleInfo.setSize(getBundleSize(bundle));
    bundleInfo.setCreatedTime(bundle.getCreatedTime());
    bundleInfo.setCompletedTime(bundle.getCompletedTime());
    List<RequestEntity> requests = requestDAO.findByKey(bundle.getId());
    if(requests != null) {
      //set Diagnostics, Application and Error Info
      loadDiagnosticsAndApplicationInfo(requests, bundleInfo, bundle.getId());
      loadErrorReport(requests, bundleInfo);
    }
    if (isSecuredDataEnabled) {
      bundleInfo.setBundleToken(bundle.getBundleToken());
      bundleInfo.setPrivateKey(bundle.getPrivateKey());
    }
    // Status comes from the cached Bundle, not from the state column of the entity.
    Bundle bundleState = getBundle(bundle.getId());
    bundleInfo.setStatus(bundleState.getState() );
    bundleInfo.setBundleStats(bundleState.getStats());
    bundleInfo.setUploadProgress(String.valueOf(bundleState.getUploadProgress()));
    return bundleInfo;
  }

  /**
   * The break ensures each bundle is added at most once, even if a state is repeated in the
   * filter. Passing no states returns an empty list. Any failed cache lookup aborts the entire
   * call.
   */
  public List<BundleInfo> getBundlesFilterByStatus(BundleState... filterStatusArray) throws SystemException {
    List<BundleInfo> result = new ArrayList<BundleInfo>();
    List<BundleEntity> bundles = bundleDAO.findAll();
    for(BundleEntity bundle : bundles) {
      BundleState state = getBundle(bundle).getState();
      for (BundleState filterStatus: filterStatusArray) {
        if (filterStatus.equals(state)) {
          result.add(getBundleInfo(bundle, false));
          break;
        }
      }
    }
    return result;
  }

  /**
   * Returns the creation time in epoch milliseconds of the single bundle the DAO returns in
   * COMPLETED, UPLOADED or UPLOADING state, and -1 for any other result size.
   */
  public long getLastSuccessfulBundleTime()  {
      List<BundleEntity> bundles = bundleDAO.find(1, "0", new BundleState[]{BundleState.COMPLETED, BundleState.UPLOADED, BundleState.UPLOADING});
      if (bundles.size() == 1)  {
          BundleEntity bundle = bundles.get(0);
          return  bundle.getCreatedTime().getTime();
      } else {
          return -1;
      }
  }

  /**
   * The filter receives the live cached state together with the entity, so it can combine both.
   * Secured data is never included in the results.
   */
  public List<BundleInfo> filterBundles(BundleFilter filter) throws SystemException {
    if (filter == null) {
      throw new EntityException("Invalid filter to apply on bundles.");
    }
    List<BundleInfo> result = new ArrayList<BundleInfo>();
    List<BundleEntity> bundles = bundleDAO.findAll();
    for (BundleEntity bundle : bundles) {
      Bundle bundleRef = getBundle(bundle.getId());
      if (filter.accept(bundleRef.getState(), bundle)) {
        result.add(getBundleInfo(bundle, false));
      }
    }
    return  result;
  }

  /**
   * Treats INITIATED, CAPTURING and WAITING as in process, the same states isTerminalState counts
   * as non-terminal. It keeps bundles created strictly before the given time.
   */
  public List<BundleInfo> findInProcessBundlesCreatedBefore(final Date createdTime) throws SystemException {
    return filterBundles(new BundleFilter() {
      @Override
      public boolean accept(BundleState state, BundleEntity bundle) {
        return (BundleState.INITIATED.equals(state) ||
            BundleState.CAPTURING.equals(state) ||
            BundleState.WAITING.equals(state)) &&
            bundle.getCreatedTime().compareTo(createdTime) < 0;
      }
    });
  }

  /**
   * A null list yields an empty result rather than an exception.
   */
  public List<BundleInfo> getBundleInfo(List<BundleEntity> bundleEntities) throws SystemException {
    List<BundleInfo> results = new ArrayList<BundleInfo>();
    if(bundleEntities == null) {
      return results;
    }
    for(BundleEntity entity: bundleEntities) {
      results.add(getBundleInfo(entity, false));
    }
    return results;
  }

  /**
   * Returns null when there are no bundles at all.
   */
  public BundleInfo getLatestBundle() throws SystemException {
    BundleEntity entity = bundleDAO.getLatestBundle();
    if(entity == null) {
      return null;
    }
    return getBundleInfo(entity, false);
  }

  /**
   * Keeps only agents with REGISTERED status; duplicates are collapsed according to the equality
   * of AgentInfo.
   */
  public Set<AgentInfo> getRegisteredAgentsInfo() {
    List<AgentEntity> entities = agentDAO.findAll();
    Set<AgentInfo> agents = new HashSet<AgentInfo>();
    if(!entities.isEmpty()) {
      for(AgentEntity entity : entities) {
        if(Agent.AgentStatus.REGISTERED.equals(entity.getStatus())) {
          AgentInfo agentInfo = new AgentInfo(entity.getId(), entity.getIpAddress());
          agentInfo.setStatus(Agent.AgentStatus.REGISTERED);
          agents.add(agentInfo);
        }
      }
    }
    return agents;
  }

  /**
   * A blank id throws, while an unknown id yields an UNREGISTERED AgentInfo with a null address
   * instead of an exception.
   */
  public AgentInfo getAgentInfo(String agentId) throws SystemException {
    if(StringUtils.isBlank(agentId)) {
      throw new SystemException("Invalid agent id.");
    }
    AgentEntity entity = agentDAO.find(agentId);
    AgentInfo result = null;
    if(entity != null) {
      result = new AgentInfo(entity.getId(), entity.getIpAddress());
      result.setStatus(entity.getStatus());
    } else {
      result = new AgentInfo(agentId, null);
      result.setStatus(Agent.AgentStatus.UNREGISTERED);
    }
    return result;
  }

  public Set<String> getRegisteredAgents() {
    List<AgentEntity> entities = agentDAO.findAll();
    Set<String> agents = new HashSet<String>();
    if(!entities.isEmpty()) {
      for(AgentEntity entity : entities) {
        if(Agent.AgentStatus.REGISTERED.equals(entity.getStatus())) {
          agents.add(entity.getId());
        }
      }
    }
    return agents;
  }

  /**
   * Returns an absolute deadline in epoch milliseconds, not a duration: the creation time plus the
   * configured seconds times 1000L, with the long literal preventing int overflow. For example,
   * 3600 seconds gives the creation time plus 3,600,000. It returns 0 when the bundle is missing.
   */
  public long getBundleProcessingTimeout(String bundleId) {
    BundleEntity bundle = bundleDAO.find(bundleId);
    if(bundle == null) {
      return 0;
    }
    int timeoutInSeconds = config.getAgentRequestProcessingTimeout();
    return bundle.getCreatedTime().getTime() + timeoutInSeconds * 1000L;
  }

  /**
   * A null cached Bundle counts as not removable, while a failed lookup throws from getBundle.
   */
  private boolean canRemoveBundle(BundleEntity bundle) throws SystemException {
    Bundle bundleState = getBundle(bundle.getId());
    return bundleState != null ? bundleState.canDelete() : false;
  }

  private long getBundleSize(BundleEntity bundle) {
    if (StringUtils.isEmpty(bundle.getPath())) {
      return 0;
    }
    File path = new File(bundle.getPath());
    if (path.exists() && path.isFile()) {
      return path.length();
    }
    return 0;
  }

  /**
   * Long.MIN_VALUE means the size was not computed. That happens when no method is configured,
   * when the method is anything but ADD_BUFFER, or when the buffer is -1. A buffer of 0 is treated
   * as a configuration error and throws. Otherwise the buffer is added, for example 1,000 + 512 =
   * 1,512.
   */
  public long getEncryptedFileSize(long unencryptedLength) throws SystemException {
    if ( null == config.getEncryptionFileSizeMethod() ) {
      return Long.MIN_VALUE;
    }

    if ("ADD_BUFFER".equals(config.getEncryptionFileSizeMethod()))  {
      if ((-1) == config.getEncryptionFileSizeBuffer()) {
        logger.warn("Incorrect property for file size buffer. Encrypted filesize skipped. " );
        return Long.MIN_VALUE;
      }

      if (0 == config.getEncryptionFileSizeBuffer())  {
        logger.error("Incorrect property for file size buffer or not provided in config" );
        throw new SystemException("Incorrect property for file size buffer or not provided in config" );
      }
      return unencryptedLength + config.getEncryptionFileSizeBuffer();
    }
    return Long.MIN_VALUE;
  }

  public boolean canUploadBundle(String bundleId) throws SystemException {
    Bundle bundle = getBundle(bundleId);
    return bundle != null ? bundle.canUpload() : false;
  }

  /**
   * Checks run in a fixed order: a null id, then the stored path through getBundlePath (which
   * throws for unknown ids), then the upload state. The state is read again only to build the
   * error message.
   */
  public void verifyUploadPreconditions(String bundleId) throws SystemException {
    if (bundleId == null) {
      logger.error("Invalid bundle " + bundleId);
      throw new EntityNotFoundException("Failed to find bundle with id  : " + bundleId);
    }
    String path = getBundlePath(bundleId);

    if (path == null)   {
      logger.error("Invalid path for bundle " + bundleId);
      throw new EntityNotFoundException("Failed to find bundle with id  : " + bundleId);
    }

    if (!canUploadBundle(bundleId)) {
      BundleState currentState = getBundle(bundleId).getState();
      String responseMessage = String.format(ILLEGAL_STATE_MSG, OPERATION_UPLOAD, bundleId,currentState, OPERATION_UPLOAD);
      logger.error(responseMessage);
      throw new PreConditionException(responseMessage);
    }
  }

  /**
   * Considers only the first page of the search, up to the configured batch size, with
   * soft-deleted bundles included. Each bundle old enough to purge is queued. A hard purge marks
   * every queued bundle for removal, while a soft purge marks only those past the longer force
   * retention. A failure while building any BundleInfo aborts the run before anything is purged.
   */
  public void purgeBundles(int retentionDays, boolean isHardPurge)
      throws SystemException {

    logger.info(" BundlePurgeTask execution started at: "
        + new Date() + " with isHardPurge: " + isHardPurge);
    BundleSearchResult bundleSearchResult = searchBundles(null, 0, config.getBundleBatchSize(),true);
    List<BundleInfo> bundleList= getBundleInfo(bundleSearchResult.getBundles());
    logger.trace("Bundles found: " + bundleList.size());
    List<BundlePurgeInfo> bundlePurgeList = new ArrayList<BundlePurgeInfo>();
    for (BundleInfo bundleInfo : bundleList) {
      logger.info("Processing bundle:" + bundleInfo.getBundleId());
      if(isAvailableForPurge(bundleInfo, retentionDays)){
        if(isHardPurge){
          bundlePurgeList.add(new BundlePurgeInfo(bundleInfo, true));
        }else{
        bundlePurgeList.add(new BundlePurgeInfo(bundleInfo, isAvailableForForceDelete(bundleInfo, retentionDays)));
      }
    }
    }
    logger.info("Number of bundles to be purged:" + bundlePurgeList.size());
    if (bundlePurgeList == null || bundlePurgeList.isEmpty()) {
      logger.info("No bundles available for purging.");
      return;
    }
    logger.info("Bundles older than " + retentionDays + " days will be purged.");
    BundlePurgeExecutors.getInstance(config, this).purgeBundles(bundlePurgeList);
  }



  /**
   * Elapsed whole days are the absolute difference in milliseconds divided by 86,400,000 and
   * truncated. For example, 2.9 days counts as 2, which is below a retention of 3. A retention of
   * 0 selects every bundle, and creation times in the future also count by magnitude.
   */
  private boolean isAvailableForPurge(BundleInfo bundleInfo, int retentionDays)
    throws SystemException{
      logger.info("Bundle create time: " + bundleInfo.getCreatedTime());
      Date currentDate = new Date();
    long diffDays =0;
    long diff = Math.abs(currentDate.getTime() - bundleInfo.getCreatedTime().getTime());
    diffDays=(diff / (24 * 60 * 60 * 1000));
    logger.info("Days elapsed since the bundle was created: " + diffDays);
     return (diffDays >= retentionDays);

  }

  private boolean isAvailableForForceDelete(BundleInfo bundleInfo, int retentionDays)
      throws SystemException{
    // The force retention is the larger of three times the retention and the configured minimum. A
    // retention of 10 with a minimum of 45 gives 45, while a retention of 20 gives 60.
    int forceRetentionDays = (3*retentionDays)>= config.getBundleMinForcePurgeRetentionDays()
        ? (3*retentionDays) : config.getBundleMinForcePurgeRetentionDays();

    logger.debug("Applicable forceRetentionDays : "+ forceRetentionDays);
    Date currentDate = new Date();

    long diffDays =0;
    long diff = Math.abs(currentDate.getTime() - bundleInfo.getCreatedTime().getTime());
    diffDays=(diff / (24 * 60 * 60 * 1000));

    return (diffDays >= forceRetentionDays);

  }

  /**
   * A hard purge maps to forceDelete, which removes the row; otherwise the bundle is only marked
   * as deleted. The same canDelete state check applies in both cases.
   */
  public void purgeBundle(String bundleId, boolean isHardPurge)
      throws SystemException {
    logger.debug("Hard purge enabled for bundle : "+ bundleId + " : "+ isHardPurge);
    deleteBundle(bundleId, isHardPurge);
    logger.info("bundle purged: " + bundleId);
  }

  /**
   * Diagnostics hosts collect every agent whose request lists diagnostics services, but the
   * service set is overwritten each time, so the last such request wins. Application data comes
   * from the first request with a non-empty app id, and it is set only if that request's service
   * set is non-null.
   */
  private void loadDiagnosticsAndApplicationInfo(List<RequestEntity> requests, BundleInfo bundleInfo,
                                                 String bundleId) throws SystemException{
    Set<String> diagnosticsServices = null;
    Set<String> diagnosticsHosts = new HashSet<String >();
    Set<String> applicationServices = null;
    String applicationId = null;
    for(RequestEntity request : requests) {
      if(!StringUtils.isEmpty(request.getDiagnosticsServices())) {
        diagnosticsServices = request.getDiagnosticsServicesSet();
        diagnosticsHosts.add(request.getAgentId());
      }
      if(applicationId == null && !StringUtils.isEmpty(request.getAppId())) {
        applicationId = request.getAppId();
        applicationServices = request.getApplicationServicesSet();
      }
    }
    if (!diagnosticsHosts.isEmpty()) {
      Diagnostics diagnostics = new Diagnostics();
      diagnostics.setServices(diagnosticsServices);
      diagnostics.setHosts(diagnosticsHosts);
      bundleInfo.setDiagnostics(diagnostics);
    }
    if (applicationId != null && applicationServices != null) {
      ApplicationInfo application = new ApplicationInfo();
      application.setAppId(applicationId);
      application.setServices(applicationServices);
      bundleInfo.setApplication(application);
    }
  }

  /**
   * Requests with blank reports are skipped. The error list is always set on the BundleInfo, even
   * when no report was added.
   */
  private void loadErrorReport(List<RequestEntity> requests, BundleInfo bundleInfo) {
    BundleErrorReport errorReport = new BundleErrorReport();
    for(RequestEntity request : requests) {
      if(StringUtils.isBlank(request.getReport())) {
        continue;
      }
      errorReport.add(request.getAgentId(), request.getReport());
    }
    bundleInfo.setErrors(errorReport.getErrors());
  }
}
