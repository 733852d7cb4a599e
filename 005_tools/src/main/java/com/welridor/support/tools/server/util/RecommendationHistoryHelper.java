/*
 * Records and reports a history of actions on recommendations: defer, ignore, apply, revert,
 * reopen, plus feedback on past actions. Apply, defer, ignore, revert and reopen each create a
 * random event id and write one history row per recommendation under it. They then update the
 * recommendation's status, through the recommendations helper or the recommendation DAO, and
 * reload the event with getRecommendationHistory(eventId) to return it. The validateApply and
 * validateRevert methods run their checks against the same data but collect errors and warnings in
 * a validation result instead of throwing. canRevert and setCannotRevertReason run for every event
 * read back and decide whether it may be reverted or reopened, and why not.
 */
package com.welridor.support.tools.server.util;

import com.google.inject.Inject;
import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.EntityNotFoundException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.dao.FeedbackDAO;
import com.welridor.support.tools.server.dao.RecommendationDAO;
import com.welridor.support.tools.server.dao.RecommendationHistoryDAO;
import com.welridor.support.tools.server.dao.RecommendationHistorySearchResult;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.entity.FeedbackEntity;
import com.welridor.support.tools.server.entity.RecommendationEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryAndFeedbackEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryId;
import com.welridor.support.tools.server.state.Feedback;
import com.welridor.support.tools.server.state.Recommendation;
import com.welridor.support.tools.server.state.RecommendationConfiguration;
import com.welridor.support.tools.server.state.RecommendationHistoryAction;
import com.welridor.support.tools.server.state.RecommendationHistoryEvent;
import com.welridor.support.tools.server.state.RecommendationHistoryValidationResult;
import com.welridor.support.tools.server.state.RecommendationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no state between calls beyond its Guice-injected collaborators, so an instance must come
 * from the injector for these package-private fields to be set.
 */
public class RecommendationHistoryHelper {
	private static final Logger logger = LoggerFactory.getLogger(RecommendationHistoryHelper.class);
	
	/**
	 * Keys of the JSON content maps read from or written to recommendations and history rows; "id"
	 * is always overwritten with the history row's recommendation id when an event is built.
	 */
	private static final String PROP_RECOMMENDATION_ID = "id";
	private static final String PROP_TAGLINE = "tagLine";
	private static final String PROP_RULE_ID = "ruleId";
	private static final String PROP_STATUS = "status";
	/**
	 * Feedback text and rating are copied under these keys into a recommendation's map only when a
	 * feedback row exists for it.
	 */
	private static final String PROP_FEEDBACK = "userComment";
	private static final String PROP_USER_RATING = "userRating";
	private static final String PROP_AUTO_APPLY = "autoApply";
	private static final String PROP_RECOMMENDATION_DEPENDENCY_GROUP = "dependencyGroup";

	/**
	 * Keys inside each entry of the "configurations" list; the map-based merge matches entries by
	 * "property" alone, and revert validation compares "beforeRevert" with "recommended".
	 */
	private static final String PROP_CONFIGURATIONS = "configurations";
	private static final String PROP_CONFIG_PROPERTY = "property";
	private static final String PROP_CONFIG_FILE = "configFile";
	private static final String PROP_CONFIG_RECOMMENDED_VALUE = "recommended";
	private static final String PROP_CONFIG_BEFORE_REVERT_VALUE = "beforeRevert";
	
	@Inject
	RecommendationDAO recommendationDAO;

	@Inject
	RecommendationHistoryDAO recommendationHistoryDAO;

	@Inject
	FeedbackDAO feedbackDAO;
	
	@Inject
	BundleDAO bundleDAO;
	
	@Inject
	Configuration configuration;
	
	@Inject
	RecommendationsHelper recommendationsHelper;
	
	/**
	 * Builds every event from joined history and feedback rows, starting a new event only when the
	 * event id differs from the previous row's. Rows of one event must therefore arrive next to
	 * each other: rows (E1,r1), (E1,r2), (E2,r3) give E1 with two recommendations and E2 with one,
	 * but E1, E2, E1 would list E1 twice.
	 */
	public List<RecommendationHistoryEvent> getRecommendationHistory() throws SystemException {
		List<RecommendationHistoryAndFeedbackEntity> entities = recommendationHistoryDAO.findAllWithFeedbacks();
		List<RecommendationHistoryEvent> result = new ArrayList<RecommendationHistoryEvent>();
		RecommendationHistoryEvent last = null;
		for (RecommendationHistoryAndFeedbackEntity entity: entities) {
			RecommendationHistoryEntity historyEvent = entity.getHistory();
			
			// Compares with the previous row only, not with all events built so far.
			if (last == null || !last.getId().equals(historyEvent.getId().getEventId())) {
				last = new RecommendationHistoryEvent();
				last.setId(historyEvent.getId().getEventId());
				last.setBundleId(historyEvent.getBundleId());
				last.setAction(historyEvent.getAction());
				last.setCreatedTime(historyEvent.getCreatedTime());
				// canRevert must run before setCannotRevertReason, which reads event.isCanRevert()
				// for defer and ignore and may turn canRevert off for apply.
				last.setCanRevert(canRevert(historyEvent));
				setCannotRevertReason(historyEvent, last);
				
				result.add(last);
			}
			
			// Each row's content is parsed into its own map, so setting "id" and the feedback keys
			// changes no other row.
			Map<String, Object> recMap = GsonUtil.fromJson(historyEvent.getContent(), HashMap.class);
			recMap.put(PROP_RECOMMENDATION_ID, historyEvent.getId().getRecId().toString());
			last.addRecommendation(recMap);
			
			// Feedback is optional; without it the map has neither feedback key.
			FeedbackEntity feedback = entity.getFeedback();
			if (feedback != null) {
				recMap.put(PROP_FEEDBACK, feedback.getFeedback());
				recMap.put(PROP_USER_RATING, feedback.getUserRating());
			}
		}
		
		return result;
	}
	
	/**
	 * Pages are zero-based, the offset being page * pageSize, and a pageSize of zero or less falls
	 * back to the default. The count query runs first so an out-of-range page can be answered
	 * without loading rows.
	 */
	public RecommendationHistorySearchResult search(String searchText, int page, int pageSize) throws SystemException {
		
		if (pageSize <= 0) {
			pageSize = RecommendationHistorySearchResult.DEFAULT_PAGE_SIZE;
		}
		
		Long total = recommendationHistoryDAO.findAllWithFeedbacksCount(searchText);
		// A null count from the DAO is treated as zero matches.
		int matchedResults = total !=null ? total.intValue() : 0;
		// Integer division: 25 matches with pageSize 10 gives pages = 2, so pages 0 to 2 are
		// queried and page 3 returns an empty list that still carries the total of 25.
		int pages = matchedResults/pageSize;
		if (page > pages) {
			logger.info("Requested page number " + page + " is invalid. The value should be between 0 and " + pages);
			return new RecommendationHistorySearchResult(searchText, page, pageSize, matchedResults, new ArrayList<>(0));	
		}
		
		// Rows come back with feedback already joined and are grouped exactly as in the
		// no-argument getRecommendationHistory, so the same adjacency rule applies.
		List<RecommendationHistoryAndFeedbackEntity> entities = recommendationHistoryDAO.findAllWithFeedbacks(searchText, page*pageSize, pageSize);
		List<RecommendationHistoryEvent> result = new ArrayList<RecommendationHistoryEvent>();
		RecommendationHistoryEvent last = null;
		for (RecommendationHistoryAndFeedbackEntity entity: entities) {
			RecommendationHistoryEntity historyEvent = entity.getHistory();
			
			if (last == null || !last.getId().equals(historyEvent.getId().getEventId())) {
				last = new RecommendationHistoryEvent();
				last.setId(historyEvent.getId().getEventId());
				last.setBundleId(historyEvent.getBundleId());
				last.setAction(historyEvent.getAction());
				last.setCreatedTime(historyEvent.getCreatedTime());
				last.setCanRevert(canRevert(historyEvent));
				setCannotRevertReason(historyEvent, last);
				
				result.add(last);
			}
			
			Map<String, Object> recMap = GsonUtil.fromJson(historyEvent.getContent(), HashMap.class);
			recMap.put(PROP_RECOMMENDATION_ID, historyEvent.getId().getRecId().toString());
			last.addRecommendation(recMap);
			
			FeedbackEntity feedback = entity.getFeedback();
			if (feedback != null) {
				recMap.put(PROP_FEEDBACK, feedback.getFeedback());
				recMap.put(PROP_USER_RATING, feedback.getUserRating());
			}
		}
		
		// The result echoes the search text and page, and carries the effective page size, not the
		// one requested.
		return new RecommendationHistorySearchResult(searchText, page, pageSize, matchedResults, result);
	}

	/**
	 * Loads every row of one event and throws EntityNotFoundException when none exist. Event-level
	 * fields come from the first row only, and feedback is fetched with one query per
	 * recommendation. The apply, revert, reopen and defer/ignore paths end here to return what
	 * they just stored.
	 */
	public RecommendationHistoryEvent getRecommendationHistory(String eventId) throws SystemException {
		List<RecommendationHistoryEntity> entities = recommendationHistoryDAO.findByEventId(eventId);
		if (entities.isEmpty()) {
			throw new EntityNotFoundException("Unable to find history event for id " + eventId);
		}
		
		RecommendationHistoryEvent result = null;
		for (RecommendationHistoryEntity entity: entities) {
			if (result == null) {
				result = new RecommendationHistoryEvent();
				result.setId(entity.getId().getEventId());
				result.setBundleId(entity.getBundleId());
				result.setAction(entity.getAction());
				result.setCreatedTime(entity.getCreatedTime());
				result.setCanRevert(canRevert(entity));
				setCannotRevertReason(entity, result);
			}

			Map<String, Object> recMap = GsonUtil.fromJson(entity.getContent(), HashMap.class);
			recMap.put(PROP_RECOMMENDATION_ID, entity.getId().getRecId().toString());
			result.addRecommendation(recMap);

			FeedbackEntity feedback = feedbackDAO.findByRecommendationId(entity.getId().getRecId());
			if (feedback != null) {
				recMap.put(PROP_FEEDBACK, feedback.getFeedback());
				recMap.put(PROP_USER_RATING, feedback.getUserRating());
			}
		}

		return result;
	}

	/**
	 * Defer and ignore differ only in the status and action pair handed to performAction.
	 */
	public RecommendationHistoryEvent defer(List<Recommendation> recommendations) throws SystemException {
		RecommendationStatus newStatus = RecommendationStatus.DEFERRED;
		RecommendationHistoryAction action = RecommendationHistoryAction.DEFER;
		
		return performAction(recommendations, action, newStatus);
	}

	public RecommendationHistoryEvent ignore(List<Recommendation> recommendations) throws SystemException {
		RecommendationStatus newStatus = RecommendationStatus.IGNORED;
		RecommendationHistoryAction action = RecommendationHistoryAction.IGNORE;
		
		return performAction(recommendations, action, newStatus);
	}
	
	/**
	 * Reports problems instead of throwing. The order matters: first a current, unexpired analyzed
	 * bundle, then non-empty input, then membership, status and group checks. The configuration
	 * value checks run only when those pass, because validateRecommendedConfigValues reads each
	 * input id's bundle copy without a null check.
	 */
	public RecommendationHistoryValidationResult validateApply(List<Recommendation> inputRecommendations) {
		RecommendationHistoryValidationResult result = new RecommendationHistoryValidationResult(RecommendationHistoryAction.APPLY);
		
		// A null bundle argument makes validateBundleExpiry look up the latest analyzed bundle; a
		// null return means an error has already been added.
		BundleEntity bundle = validateBundleExpiry(result, null);
		if (bundle == null) {
			return result;
		}

		if (inputRecommendations == null || inputRecommendations.isEmpty()) {
			logger.debug("No recommendations found to validate apply.");
			result.addError("Invalid input, validate apply requires one or more recommendations as input.");
			return result;
		}

		// Indexes this bundle's recommendations by id for every later lookup.
		Map<String, Recommendation> bundleRecommendations = mapBundleRecommendations(bundle);
		
		if (validateRecommendationExpiryAndGroups(inputRecommendations, bundle, bundleRecommendations, result)) {
			validateRecommendedConfigValues(inputRecommendations, bundleRecommendations, result);
		}
		return result;
	}
	
	/**
	 * Throws on the first bad input rather than collecting errors, and runs none of
	 * validateApply's bundle, group or configuration checks. Each recommendation needs an id, an
	 * existing record and a status that may move to APPLIED. Rows written for earlier
	 * recommendations are not undone here when a later one throws.
	 */
	public RecommendationHistoryEvent apply(List<Recommendation> inputRecommendations) throws SystemException {
		// find the latest analyzed bundle
		List<BundleEntity> bundles = bundleDAO.find(1, true, BundleState.ANALYZED);
		if (bundles.isEmpty()) {
			throw new SystemException("No bundle found with recommendations ready for review.");
		}

		if (inputRecommendations == null || inputRecommendations.isEmpty()) {
			logger.debug("No recommendations found to apply.");
			throw new SystemException("Invalid input, apply requires one or more recommendations as input.");
		}
		
		// One event id groups all rows of this apply call.
		String eventId = UUID.randomUUID().toString();
		for (Recommendation recInput: inputRecommendations) {
			// find the recommendation
			if (StringUtils.isEmpty(recInput.getId())) {
				throw new SystemException("Recommendation id is invalid or missing.");
			}
			
			RecommendationEntity recommendation = recommendationDAO.find(recInput.getId());
			if (recommendation == null) {
				throw new SystemException("Failed to find recommendation with id " + recInput.getId());
			}
			
			checkStatusTransition(recommendation.getStatus(), RecommendationStatus.APPLIED);
			
			// history event
			RecommendationHistoryEntity entity = new RecommendationHistoryEntity();
			entity.setId(new RecommendationHistoryId(eventId, recInput.getId()));
			entity.setBundleId(recommendation.getBundle().getId());
			entity.setAction(RecommendationHistoryAction.APPLY);
			
			// The row stores the recommendation's current content with status APPLIED and the
			// caller's configuration entries merged in by property. It therefore keeps what the
			// caller sent, such as the values before the apply.
			Map<String, Object> contentMap = GsonUtil.fromJson(recommendation.getContent(), HashMap.class);
			contentMap.put(PROP_STATUS, RecommendationStatus.APPLIED.name());
			mergeRecommendedConfigs(recInput.toMap(), contentMap);
			entity.setContent(GsonUtil.toJson(contentMap));
			
			recommendationHistoryDAO.create(entity);
			// The status update follows the history row, so an exception here leaves the row
			// already created.
			recommendationsHelper.updateRecommendation(recommendation.getId(), RecommendationStatus.APPLIED,
					0, null);
		}
		
		return getRecommendationHistory(eventId);
	}
	
	/**
	 * Stops at the first structural problem, such as a blank event id, empty input, a missing id,
	 * an unknown event or recommendation, or an expired bundle. A later application of the same
	 * recommendation instance only adds an error and the loop goes on, so configuration mismatches
	 * are still reported alongside it.
	 */
	public RecommendationHistoryValidationResult validateRevert(String eventId,
			RecommendationHistoryEvent historyEvent) {
		RecommendationHistoryValidationResult result = new RecommendationHistoryValidationResult(
				RecommendationHistoryAction.REVERT);
		// A null, empty or blank event id is rejected before any lookup.
		if (eventId == null || StringUtils.isEmpty(eventId.trim())) {
			logger.debug("Can not revert the recommendation. Invalid event id '{}'", eventId);
			result.addError("Can not revert the recommendation. Invalid event id '" + eventId + "'");
			return result;
		}
		// Both the raw recommendation maps and their typed list must be present and non-empty.
		if (historyEvent == null || historyEvent.getRecommendations() == null || historyEvent.getRecommendations().isEmpty())
		{
			logger.debug("Can not revert the recommendation. Invalid input.");
			result.addError("Can not revert the recommendation. Invalid input");
			return result;
		}
			List<Recommendation> inputRecommendations = historyEvent.getRecommendationList();

			if (inputRecommendations == null || inputRecommendations.isEmpty()) {
				logger.debug("No recommendations found to validate revert.");
				result.addError("Invalid input, validate revert requires one or more recommendations as input.");
				return result;
			}

			// Indexes the caller's current recommendation data by id; one empty id ends
			// validation.
			Map<String, Recommendation> recommendationsMap = new HashMap<String, Recommendation>();
			for (Recommendation recommendation : inputRecommendations) {
				String recId = recommendation.getId();
				if (StringUtils.isEmpty(recId)) {
					logger.debug("Can not revert the recommendation. Invalid recommendation id '{}'", recId);
					result.addError("Can not revert the recommendation. Invalid recommendation id '" + recId + "'");
					return result;
				}
				recommendationsMap.put(recId, recommendation);
			}

			// Only the first row's recommendation bundle is looked up and checked for expiry;
			// later rows reuse it.
			BundleEntity bundle = null;
			List<RecommendationHistoryEntity> entities = recommendationHistoryDAO.findByEventId(eventId);
			if (entities.isEmpty()) {
				logger.info("Can not revert the recommendation. Invalid event id '{}'", eventId);
				result.addError("Can not revert the recommendation. Invalid event id '" + eventId + "'");
				return result;
			}
			for (RecommendationHistoryEntity entity : entities) {
				String recId = entity.getId().getRecId();
				Map<String, Object> contentMap = GsonUtil.fromJson(entity.getContent(), HashMap.class);
				// Used only in messages; it prints as "null" when the content has no tag line.
				String tagLine = (String) contentMap.get(PROP_TAGLINE);

				RecommendationEntity rec = recommendationDAO.find(recId);
				if (rec == null) {
					logger.info("Can not revert the recommendation. Recommendation '{}' no longer exist(s).", tagLine);
					result.addError("Can not revert the recommendation. Recommendation '" + tagLine + "' no longer exist(s).");
					return result;
				}

				if (bundle == null) {
					bundle = rec.getBundle();
					if (bundle == null || validateBundleExpiry(result, bundle) == null) {
						return result;
					}
				}

				// check if there have been later instances of same recommendation applied
				List<RecommendationHistoryEntity> recentEntities = recommendationHistoryDAO
						.findByRecommendationAppliedAfter(rec.getInstanceId(), entity.getCreatedTime());
				if (!recentEntities.isEmpty()) {
					String ruleId = (String) contentMap.get(PROP_RULE_ID);
					logger.info(
							"There are further instances of recommendation '{}' applied after this instance. This change can not be reverted until later applications of '{}' have been reverted."
							,ruleId, ruleId);
					result.addError(
							"There are further instances of recommendation '" + tagLine + "' applied after this instance. "
									+ "This change can not be reverted until later applications of '" + tagLine + "' have been reverted.");
				}
				// Every recommendation in the history event needs matching data from the caller.
				if (!recommendationsMap.containsKey(recId)) {
					logger.debug("Current recommendation data not found for {}", recId);
					result.addError("Current recommendation data not found for " + tagLine);
					return result;
				}
				// Puts the caller's current values next to the stored applied values. For example,
				// stored {property: p, recommended: "5"} and caller {property: p, beforeRevert:
				// "7"} merge to both keys, and the next check warns that 7 differs from 5.
				mergeRecommendedConfigs(recommendationsMap.get(recId).toMap(), contentMap);
				if (!validateRevertRecommendationValueMatch(recId, contentMap, result)) {
					return result;
				}
			}
			return result;
		}

	/**
	 * Throws instead of collecting errors, and does not call validateRevert or canRevert itself.
	 * The blank id, empty input, unknown event and missing caller data checks all finish before
	 * anything is written. Then each row gets a REVERT row under a new event id, a status update
	 * and a link from the original row to the new event.
	 */
	public RecommendationHistoryEvent revert(String eventId, RecommendationHistoryEvent historyEvent)
			throws SystemException {
		if (eventId == null || StringUtils.isEmpty(eventId.trim())) {
			throw new SystemException("Invalid action id to revert.");
		}
		if (historyEvent == null || historyEvent.getRecommendations() == null || historyEvent.getRecommendations().isEmpty())
	{
			throw new SystemException("Invalid input to revert.");
		}

		List<Recommendation> inputRecommendations = historyEvent.getRecommendationList();

		if (inputRecommendations == null || inputRecommendations.isEmpty()) {
			logger.debug("No recommendations found to revert.");
			throw new SystemException("Invalid input, revert requires one or more recommendations as input.");
		}

		List<RecommendationHistoryEntity> entities = recommendationHistoryDAO.findByEventId(eventId);
		if (entities.isEmpty()) {
			logger.debug("Invalid event id {} to revert.", eventId);
			throw new SystemException("Invalid event id " + eventId + " to revert.");
		}
		Map<String, Recommendation> recommendationsMap = new HashMap<String, Recommendation>();
		for (Recommendation recommendation: inputRecommendations) {
			String recId = recommendation.getId();
			if (StringUtils.isEmpty(recId)) {
				throw new SystemException("Recommendation id is invalid.");
			}
			recommendationsMap.put(recId, recommendation);
		}
		// Checked for every row up front, so missing caller data stops the revert before any row
		// is written.
		for (RecommendationHistoryEntity entity : entities) {
			if (!recommendationsMap.containsKey(entity.getId().getRecId())) {
				throw new SystemException("Current recommendation data not found for " + entity.getId().getRecId());
			}
		}

		String newActionId = UUID.randomUUID().toString();
		for (RecommendationHistoryEntity entity : entities) {
			String recId = entity.getId().getRecId();
			Map<String, Object> contentMap = GsonUtil.fromJson(entity.getContent(), HashMap.class);
			Recommendation inputRecommendation = recommendationsMap.get(recId);

			RecommendationEntity recommendation = recommendationDAO.find(recId);
			if (recommendation == null) {
				throw new SystemException("Failed to find recommendation with id " + recId);
			}
			// The status check happens inside the write loop, so a failing later recommendation
			// leaves earlier ones already reverted.
			checkStatusTransition(recommendation.getStatus(), RecommendationStatus.REVERTED);

			// The merge runs before the status is put, and only the configurations list is changed
			// by it.
			mergeRecommendedConfigs(inputRecommendation.toMap(), contentMap);

			// entity
			RecommendationHistoryEntity newEntity = new RecommendationHistoryEntity();
			newEntity.setId(new RecommendationHistoryId(newActionId, recId));
			newEntity.setBundleId(entity.getBundleId());
			newEntity.setAction(RecommendationHistoryAction.REVERT);

			contentMap.put(PROP_STATUS, RecommendationStatus.REVERTED.name());
			newEntity.setContent(GsonUtil.toJson(contentMap));

			recommendationHistoryDAO.create(newEntity);
			
			recommendationsHelper.updateRecommendation(recommendation.getId(), RecommendationStatus.REVERTED,
					0, null, newEntity);
			// Linking the original row to the revert event makes canRevert false for it from now
			// on. setCannotRevertReason finds the revert row through this id and the
			// recommendation id to show its date.
			entity.setParentActionId(newEntity.getId().getEventId());
			recommendationHistoryDAO.update(entity);
		}

		return getRecommendationHistory(newActionId);
	}
	
	/**
	 * Reopens a defer or ignore event whose rows have no parent and whose bundle is the latest
	 * analyzed one. The status is set to OPEN through the recommendation DAO directly, not the
	 * recommendations helper. A REOPEN row is written under a new event id, and each original row
	 * is linked to it so it cannot be reopened twice.
	 */
	public RecommendationHistoryEvent reopen(String eventId) throws SystemException {
		if (eventId == null || StringUtils.isEmpty(eventId.trim())) {
			throw new SystemException("Invalid event id to reopen.");
		}
		
		List<RecommendationHistoryEntity> entities = recommendationHistoryDAO.findByEventId(eventId);
		if (entities.isEmpty()) {
			logger.debug("Invalid event id {} to reopen.", eventId);
			throw new SystemException("Invalid event id " + eventId + " to reopen.");
		}
		
		String newEventId = UUID.randomUUID().toString();
		for (RecommendationHistoryEntity entity: entities) {
			// check the correct state of the recommendation
			if (!RecommendationHistoryAction.DEFER.equals(entity.getAction())
					&& !RecommendationHistoryAction.IGNORE.equals(entity.getAction())) {
				throw new SystemException("Current state of event " + eventId + " does not allow reopen.");
			}
			
			// canRevert returns false here when the row already has a parent or its bundle is not
			// the latest analyzed bundle.
			if (!canRevert(entity)) {
				throw new SystemException("Can not reopen event with id " + eventId + " as it is blocked.");
			} 
			
			RecommendationEntity recommendation = recommendationDAO.find(entity.getId().getRecId());
			if (recommendation == null) {
				throw new SystemException("Failed to find recommendation with id " + entity.getId().getRecId());
			}
			
			recommendation.setStatus(RecommendationStatus.OPEN);
			recommendationDAO.update(recommendation);
			
			// entity
			RecommendationHistoryEntity newEntity = new RecommendationHistoryEntity();
			newEntity.setId(new RecommendationHistoryId(newEventId, recommendation.getId()));
			newEntity.setBundleId(entity.getBundleId());
			newEntity.setAction(RecommendationHistoryAction.REOPEN);

			// The REOPEN row takes the recommendation's current content, not the deferred row's
			// stored content.
			Map<String, Object> contentMap = GsonUtil.fromJson(recommendation.getContent(), HashMap.class);
			contentMap.put(PROP_STATUS, RecommendationStatus.OPEN.name());
			newEntity.setContent(GsonUtil.toJson(contentMap));
			
			recommendationHistoryDAO.create(newEntity);
			
			entity.setParentActionId(newEntity.getId().getEventId());
			recommendationHistoryDAO.update(entity);
		}
		
		return getRecommendationHistory(newEventId);
	}
	
	/**
	 * With a null recId the feedback goes to every recommendation in the event; otherwise only the
	 * matching row is used, and no match throws. No history row is written. The feedback and
	 * rating travel through updateRecommendation with a null status.
	 */
	public void addFeedback(String eventId, String recId, Feedback feedback) throws SystemException {
		if (eventId == null || StringUtils.isEmpty(eventId.trim())) {
			throw new SystemException("Invalid event id for feedback.");
		}
		
		List<RecommendationHistoryEntity> entities = recommendationHistoryDAO.findByEventId(eventId);
		if (entities.isEmpty()) {
			logger.debug("Invalid event id {} for feeback.", eventId);
			throw new SystemException("Invalid event id " + eventId + " ta add feedback.");
		}
		
		boolean foundRecommendation = false;
		for (RecommendationHistoryEntity entity: entities) {
			// A null recId skips no rows.
			if (recId != null && !recId.equals(entity.getId().getRecId())) {
				continue;
			}
			foundRecommendation = true;
			
			// recommendation
			RecommendationEntity recommendation = recommendationDAO.find(entity.getId().getRecId());
			if (recommendation == null) {
				logger.info("Recommendation with id {} not found.", entity.getId().getRecId());
				throw new EntityException("Invalid recommendation id to add feedback.");
			}
			
			// The history row is passed along with the feedback, together with a null status.
			recommendationsHelper.updateRecommendation(recommendation, null,
					feedback.getUserRating(), feedback.getFeedback(), entity);
		}
		
		if (!foundRecommendation) {
			throw new SystemException("Failed to find recommendation with id " + recId + " in the event " + eventId);
		}
	}
	
	//********* Utility methods
	
	private RecommendationHistoryEvent performAction(List<Recommendation> recommendations,
			RecommendationHistoryAction action, RecommendationStatus newStatus) throws SystemException {
		// Shared by defer and ignore. All rows get one new event id, and each recommendation's
		// status transition is checked before its row is written. The caller's rating and feedback
		// go into the same status update, so one call can defer or ignore and record feedback
		// together.
		if (recommendations == null || recommendations.isEmpty()) {
			throw new SystemException("No recommendations provided to defer.");
		}
		
		String eventId = UUID.randomUUID().toString();
		for (Recommendation recInput: recommendations) {
			// find the recommendation
			if (StringUtils.isEmpty(recInput.getId())) {
				throw new SystemException("Recommendation id is invalid or missing.");
			}
			
			RecommendationEntity recommendation = recommendationDAO.find(recInput.getId());
			if (recommendation == null) {
				throw new SystemException("Failed to find recommendation with id " + recInput.getId());
			}
			
			// A recommendation whose status cannot move to the new one throws here, after earlier
			// recommendations were already written.
			checkStatusTransition(recommendation.getStatus(), newStatus);
			
			// history event
			RecommendationHistoryEntity entity = new RecommendationHistoryEntity();
			entity.setId(new RecommendationHistoryId(eventId, recommendation.getId()));
			entity.setBundleId(recommendation.getBundle().getId());
			entity.setAction(action);
			
			Map<String, Object> contentMap = GsonUtil.fromJson(recommendation.getContent(), HashMap.class);
			contentMap.put(PROP_STATUS, newStatus.name());
			entity.setContent(GsonUtil.toJson(contentMap));
			
			recommendationHistoryDAO.create(entity);
			
			// The status update follows the history row for each recommendation.
			recommendationsHelper.updateRecommendation(recommendation, newStatus, recInput.getUserRating(), recInput.getFeedback(), entity);
		}
		
		return getRecommendationHistory(eventId);
	}
	
	/**
	 * A null on either side is rejected like a disallowed transition; the allowed pairs come from
	 * RecommendationStatus.canTransitionTo.
	 */
	private void checkStatusTransition(RecommendationStatus prevStatus, RecommendationStatus newStatus) throws SystemException {
		if (prevStatus == null || newStatus == null) {
			throw new EntityException("Invalid state transition from " + prevStatus + " to " + newStatus);
		}
		
		if (!prevStatus.canTransitionTo(newStatus)) {
			logger.info("Invalid state transition from {} to {}.", prevStatus, newStatus);
			throw new EntityException("Invalid state transition from " + prevStatus + " to " + newStatus);
		}
	}
	
	/**
	 * Typed merge matching entries by "configFile:property". It copies only non-null beforeApply
	 * and beforeRevert values from source into the matching target entries in place, and returns
	 * the target list, or whichever list is non-null. For example, a source entry for file f,
	 * property x with beforeApply "3" sets beforeApply "3" on the target's f:x entry. Source
	 * entries with no target match are dropped.
	 */
	private List<RecommendationConfiguration> mergeRecommendedConfigs(Recommendation source, Recommendation target) {
		List<RecommendationConfiguration> sourceConfigurations = source.getConfigurations();
		List<RecommendationConfiguration> targetConfigurations = target.getConfigurations();
		
		if (sourceConfigurations == null) {
			return targetConfigurations;
		} 
		if (targetConfigurations == null) {
			return sourceConfigurations;
		}
		Map<String, RecommendationConfiguration> sourceConfigurationMap = new HashMap<String, RecommendationConfiguration>();
		for (RecommendationConfiguration config: sourceConfigurations) {
			// String.format renders a null file as "null", so an entry with no file still matches
			// another with no file; duplicate keys keep the last entry.
			String key = String.format("%s:%s", config.getConfigFile(), config.getProperty());
			sourceConfigurationMap.put(key, config);
		}
		
		for (RecommendationConfiguration config: targetConfigurations) {
			String key = String.format("%s:%s", config.getConfigFile(), config.getProperty());
			RecommendationConfiguration sourceConfig = sourceConfigurationMap.get(key);
			if (sourceConfig == null) {
				continue;
			}
			
			if (sourceConfig.getBeforeApply() != null) {
				config.setBeforeApply(sourceConfig.getBeforeApply());
			}
			if (sourceConfig.getBeforeRevert() != null) {
				config.setBeforeRevert(sourceConfig.getBeforeRevert());
			}
		}
		
		return targetConfigurations;
	}
	
	/**
	 * Map-based merge that changes the target's own configurations list in place, matching by
	 * property only and ignoring the file. Matched entries get all source keys, source values
	 * winning, and unmatched source entries are appended as copies. For example, target [{p,
	 * recommended 5}] and source [{p, beforeRevert 7}, {q, beforeRevert 1}] give [{p, recommended
	 * 5, beforeRevert 7}, {q, beforeRevert 1}]. The unchecked casts assume the JSON shape and fail
	 * with ClassCastException otherwise.
	 */
	private void mergeRecommendedConfigs(Map<String, Object> sourceMap, Map<String, Object> targetMap) {
		List<Map<String, Object>> sourceRecommendedConfigs = (List<Map<String, Object>>) sourceMap.get(PROP_CONFIGURATIONS);
		List<Map<String, Object>> targetRecommendedConfigs = (List<Map<String, Object>>) targetMap.get(PROP_CONFIGURATIONS);
		
		// Nothing is merged when either side has no configurations list.
		if (sourceRecommendedConfigs == null || targetRecommendedConfigs == null) {
			return;
		}
		
		Map<String, Map<String, Object>> targetRecommendedConfigMap = new HashMap<String, Map<String, Object>>();
		// Entries without a property are skipped; for duplicate properties the last entry wins.
		for (Map<String, Object> config: targetRecommendedConfigs) {
			if (!config.containsKey(PROP_CONFIG_PROPERTY)) {
				continue;
			}
			
			String key = (String) config.get(PROP_CONFIG_PROPERTY);
			targetRecommendedConfigMap.put(key, config);
		}
		
		for (Map<String, Object> source: sourceRecommendedConfigs) {
			String property = (String) source.get(PROP_CONFIG_PROPERTY);
			// Source entries without a property are neither merged nor appended.
			if (property == null) {
				continue;
			}
			
			Map<String, Object> target = targetRecommendedConfigMap.get(property);
			if (target == null) {
				target = new HashMap<String, Object>(source);
				targetRecommendedConfigs.add(target);
			} else {
				target.putAll(source);
			}
		}
	}
	
	/**
	 * With a null bundle it loads the latest analyzed bundle, adding an error and returning null
	 * when there is none. A bundle created before now minus the expiry days is too old. With 30
	 * days the cutoff is 2,592,000,000 ms ago, so a bundle created 31 days ago gets an error
	 * naming the action, and null is returned.
	 */
	private BundleEntity validateBundleExpiry(RecommendationHistoryValidationResult result, BundleEntity bundle) {
		if (bundle == null) {
			List<BundleEntity> bundles = bundleDAO.find(1, true, BundleState.ANALYZED);
			if (bundles.isEmpty()) {
				logger.debug("No bundle found with recommendations ready for review.");
				result.addError("No bundle found with recommendations ready for review.");
				return null;
			}
			bundle = bundles.get(0);
		}
		
		// The trailing 1000L makes the last multiplication long, so the millisecond span does not
		// wrap at int range.
		long recommendationExpiredTime = System.currentTimeMillis() - (
				configuration.getRecommendationExpiryInDays() * 24 * 60 * 60 * 1000L );
		if (bundle.getCreatedTime().getTime() < recommendationExpiredTime) {
			// The action from the validation result, lowercased, names the operation in the
			// message.
			String op = result.getAction().toString().toLowerCase();
			logger.info("Recommendation is too old to perform " + op + " operation.");
			result.addError("Recommendation is too old to perform "+ op + " operation.");
			return null;
		}
		
		return bundle;
	}
	
	/**
	 * Every configuration entry must have a non-null "beforeRevert" value, or an error is added
	 * and false is returned. A before-revert value that differs from the applied "recommended"
	 * value is only a warning, so true is returned once every entry has one. A missing
	 * "configurations" key is also an error.
	 */
	private boolean validateRevertRecommendationValueMatch(String recId, Map<String, Object> recommendedConfigMap,
			RecommendationHistoryValidationResult result) {
		if (recommendedConfigMap == null || !recommendedConfigMap.containsKey(PROP_CONFIGURATIONS)) {
			logger.debug("Missing recommended configurations for {} ", recId);
			result.addError("Missing recommended configurations for "+ recId);
			return false;
		}
		List<Map<String, Object>> recommendedConfigs = (List<Map<String, Object>>) recommendedConfigMap
				.get(PROP_CONFIGURATIONS);
		for (Map<String, Object> config : recommendedConfigs) {
			if (config == null || !config.containsKey(PROP_CONFIG_BEFORE_REVERT_VALUE)
					|| config.get(PROP_CONFIG_BEFORE_REVERT_VALUE)==null) {
				logger.debug("Missing revert config value for the recommendation {} ", recId);
				result.addError("Missing revert config value for the recommendation "+ recId);
				return false;
			}

			// The casts assume string values. beforeRevert is non-null here, so equals is
			// null-safe, and a null recommended value is shown as "(empty)".
			String beforeRevertValue = (String) config.get(PROP_CONFIG_BEFORE_REVERT_VALUE);
			String recommendedValue = (String) config.get(PROP_CONFIG_RECOMMENDED_VALUE);
			if (!beforeRevertValue.equals(recommendedValue)) {
				logger.info(
						"Configuration '{}' of '{}' has been changed since recommendation was applied. Applied value was '{}', however current value is '{}'",
						config.get(PROP_CONFIG_PROPERTY), config.get(PROP_CONFIG_FILE),
						toNonEmptyString(recommendedValue), toNonEmptyString(beforeRevertValue));
				result.addWarning(String.format(
						"Configuration '%s' of '%s' has been changed since recommendation was applied. Applied value was '%s', however current value is '%s'",
						config.get(PROP_CONFIG_PROPERTY), config.get(PROP_CONFIG_FILE),
						toNonEmptyString(recommendedValue), toNonEmptyString(beforeRevertValue)));
			}
		}
		return true;
	}
	/**
	 * Each input recommendation gets an error when the caller sent no configurations or its bundle
	 * copy's autoApply is not true. BooleanUtils.toBoolean turns a Boolean true into "true" and
	 * then true, while null becomes "null" and then false. Otherwise the caller's before values
	 * are merged into the bundle copy's configurations and those are checked.
	 */
	private void validateRecommendedConfigValues(List<Recommendation> inputRecommendations, 
			Map<String, Recommendation> bundleRecommendations, RecommendationHistoryValidationResult result) {
		for (Recommendation recommendation : inputRecommendations) {
			String recId = recommendation.getId();
			Recommendation bundleRecommendation = bundleRecommendations.get(recId);
			// Relies on validateRecommendationExpiryAndGroups having confirmed that every input id
			// exists in the bundle map.
			String tagLine = (String) bundleRecommendation.getContentProperty(PROP_TAGLINE);

			List<RecommendationConfiguration> configs = recommendation.getConfigurations();
			if (configs == null || !BooleanUtils.toBoolean(String.valueOf(
					bundleRecommendation.getContentProperty(PROP_AUTO_APPLY)))) {
				logger.info(
						"Recommendation '{}' can not be automatically applied and needs to be manually applied", tagLine);
				result.addError("Recommendation '" + tagLine
						+ "' can not be automatically applied and needs to be manually applied");
			} else {
				// Yields the bundle copy's configuration list carrying the caller's before values,
				// or the caller's list when the bundle copy has none.
				configs = mergeRecommendedConfigs(recommendation, bundleRecommendation);
				validateRecommendedConfigValues(recId, tagLine, configs, result);
			}

		}
	}
	
	/**
	 * No configurations is an error. Each configuration otherwise adds at most one warning: a
	 * changed value takes precedence over a null recommended value.
	 */
	private void validateRecommendedConfigValues(String recId, String tagLine, List<RecommendationConfiguration> configs,
			RecommendationHistoryValidationResult result) {
		if (configs == null || configs.isEmpty()) {
			logger.debug("No configurations found for recommendation id {}.", recId);
			result.addError("No configurations found for  '" + tagLine + "'.");
		} else {
			for (RecommendationConfiguration config : configs) {
				String configuredValue = config.getConfigured();
				String recommendedValue = config.getRecommended();
				String beforeApplyValue = config.getBeforeApply();

				// A null-safe inequality: configured "4" with beforeApply "4", or both null, count
				// as unchanged, while configured null with beforeApply "4" counts as changed.
				if ((configuredValue == null && beforeApplyValue != null)
						|| (configuredValue != null && !configuredValue.equals(beforeApplyValue))) {
					logger.info(
							"Configuration '{}' of '{}' has been changed since bundle was captured. Captured value was '{}', however current value is '{}'",
							config.getProperty(), config.getConfigFile(), toNonEmptyString(configuredValue),
							toNonEmptyString(beforeApplyValue));
					result.addWarning(String.format(
							"Configuration '%s' of '%s' has been changed since bundle was captured. Captured value was '%s', however current value is '%s'",
							config.getProperty(), config.getConfigFile(), toNonEmptyString(configuredValue),
							toNonEmptyString(beforeApplyValue)));
				} else if (recommendedValue == null) {
					logger.info("In file {}, recommended value for property '{}' is null.", config.getConfigFile(),
							config.getProperty());
					result.addWarning(String.format("In file %s, recommended value for property '%s' is null.",
							config.getConfigFile(), config.getProperty()));
				} 

			}
		}
	}
	
	/**
	 * The per-recommendation checks stop at the first failure and return false: empty id, unknown
	 * id, missing or foreign bundle id, and a status that forbids apply. The dependency group
	 * check then requires every group touched by the selection to be selected in full, listing
	 * each missing member as an error. Group errors still return true, so the configuration checks
	 * run as well.
	 */
	private boolean validateRecommendationExpiryAndGroups(List<Recommendation> inputRecommendations, 
			BundleEntity bundle, 
			Map<String, Recommendation> bundleRecommendations, RecommendationHistoryValidationResult result) {
		
		Map<String, Set<String>> selectedGroupMapping = new HashMap<String, Set<String>>();
		
		for (Recommendation recommendation: inputRecommendations) {
			
			String recId = recommendation.getId();
			if (StringUtils.isEmpty(recId)) {
				logger.debug("Recommendation id '{}'is invalid.", recId);
				result.addError("Recommendation id '" + recId + "'is invalid."); 
				return false;
			}
			
			Recommendation dbRecommendation = bundleRecommendations.get(recId);
			if (dbRecommendation == null) {
				logger.debug("Recommendation with id '{}' not found in the system.", recId);
				result.addError("Recommendation with id '" + recommendation.getId() + "' not found in the system."); 
				return false;
			}
			String tagLine = (String) dbRecommendation.getContentProperty(PROP_TAGLINE);
			
			// check the recommendation belongs to selected bundle
			String recBundleId = dbRecommendation.getBundleId();
			if (recBundleId == null) {
				logger.info("Bundle id is missing or invalid for recommendation {} (id={}).", tagLine, recId);
				result.addError("Bundle id is missing or invalid for recommendation '" + tagLine + "'");
				return false;
			}
			
			if (!bundle.getId().equals(recBundleId)) {
				logger.info("One or more recommendations are not from the same bundle {}", bundle.getId());
				result.addError("One or more recommendations are not from the same bundle.");
				return false;
			}
			
			RecommendationStatus recStatus = dbRecommendation.getStatus();
			// Apply is allowed only from OPEN, DEFERRED, IGNORED or REVERTED.
			if (!(RecommendationStatus.OPEN.equals(recStatus)
					|| RecommendationStatus.DEFERRED.equals(recStatus) 
					|| RecommendationStatus.IGNORED.equals(recStatus) 
					|| RecommendationStatus.REVERTED.equals(recStatus))) {
				logger.info("Recommendation '{}' is in '{}' state which does not allow to apply recommendation.", tagLine, recStatus);
				result.addError("Recommendation '" + tagLine + "' is in '" + recStatus + "' state which does not allow to apply recommendation.");
				return false;
			}
			
			// collect the selected recommendations per dependency group
			String dependencyGroup = (String) dbRecommendation.getContentProperty(PROP_RECOMMENDATION_DEPENDENCY_GROUP);
			if (!StringUtils.isEmpty(dependencyGroup)) {
				Set<String> groupRecommendations = selectedGroupMapping.get(dependencyGroup);
				if (groupRecommendations == null) {
					groupRecommendations = new HashSet<String>();
					selectedGroupMapping.put(dependencyGroup, groupRecommendations);
				}
				groupRecommendations.add(recId);
			}
		}
		
		// For example, bundle group G holds r1, r2 and r3 and the selection is r1 and r2, so one
		// error reports r3 as missing from G.
		for (String dependencyGroup: selectedGroupMapping.keySet()) {
			Set<String> selectedGroupRecommendations = selectedGroupMapping.get(dependencyGroup);
			Set<String> bundleGroupRecommendations = findBundleGroupRecommendations(bundleRecommendations, dependencyGroup);
			if (bundleGroupRecommendations.isEmpty()) {
				logger.info("Group {} is not valid.", dependencyGroup);
				result.addError("Group " + dependencyGroup + " is not valid.");
				return false;
			}
			if (!selectedGroupRecommendations.containsAll(bundleGroupRecommendations)) {
				// some recommendations from group not selected. report those
				bundleGroupRecommendations.removeAll(selectedGroupRecommendations);
				for (String recId: bundleGroupRecommendations) {
					Recommendation rec = bundleRecommendations.get(recId);
					logger.info("Recommendation '{}' is missing in the group '{}'", rec.getId(), dependencyGroup);
					result.addError("Recommendation '" + rec.getContentProperty(PROP_TAGLINE) + "' is missing in the group '" + dependencyGroup + "'");
				}
				
			} else if (!bundleGroupRecommendations.containsAll(selectedGroupRecommendations)) {
				// some recommendation not from group selected
				selectedGroupRecommendations.removeAll(bundleGroupRecommendations);
				for (String recId: selectedGroupRecommendations) {
					Recommendation rec = bundleRecommendations.get(recId);
					logger.info("Recommendation '{}' does not belong to group '{}'", rec.getId(), dependencyGroup);
					result.addError("Recommendation '" + rec.getContentProperty(PROP_TAGLINE) + "' does not belong to group '" + dependencyGroup + "'");
				}
			}
		}
		
		return true;
		
	}
	
	/**
	 * Scans the whole bundle map once per group and returns a new set the caller may change.
	 */
	private Set<String> findBundleGroupRecommendations(Map<String, Recommendation> bundleRecommendations, String group) {
		Set<String> bundleGroupRecommendations = new HashSet<String>();
		for (String recId: bundleRecommendations.keySet()) {
			Recommendation recommendation = bundleRecommendations.get(recId);
			String dependencyGroup = (String) recommendation.getContentProperty(PROP_RECOMMENDATION_DEPENDENCY_GROUP);
			if (!StringUtils.isEmpty(dependencyGroup) && dependencyGroup.equals(group)) {
				bundleGroupRecommendations.add(recId);
			}
		}
		
		return bundleGroupRecommendations;
	}
	
	/**
	 * Copies each of the bundle's recommendation entities into a state object keyed by id,
	 * carrying its id, bundle id, status and raw content, for lookups during apply validation.
	 */
	private Map<String, Recommendation> mapBundleRecommendations(BundleEntity bundle) {
		Map<String, Recommendation> bundleRecommendations = new HashMap<String, Recommendation>();
		List<RecommendationEntity> recommendations = recommendationDAO.findByBundleId(bundle.getId());
		for (RecommendationEntity recommendation: recommendations) {
			Recommendation rec = new Recommendation();
			rec.setId(recommendation.getId());
			rec.setBundleId(recommendation.getBundle().getId());
			rec.setStatus(recommendation.getStatus());
			rec.setContent(recommendation.getContent());
			
			bundleRecommendations.put(recommendation.getId(), rec);
		}
		return bundleRecommendations;
	}
	
	/**
	 * Any row that already has a parent action is final. A defer or ignore row can be reopened
	 * only when its bundle id equals the latest analyzed bundle's id, an apply row can be
	 * reverted, and every other action returns false.
	 */
	private boolean canRevert(RecommendationHistoryEntity entity) {
		// can not revert any action with parent action
		if (entity.getParentActionId() != null) {
			return false;
		}
		
		if (RecommendationHistoryAction.DEFER.equals(entity.getAction()) || 
				RecommendationHistoryAction.IGNORE.equals(entity.getAction())) {
			// One bundle query per defer or ignore row; a null or empty result makes the row not
			// reopenable.
			List<BundleEntity> bundles = bundleDAO.find(1, true, BundleState.ANALYZED);
			return (bundles != null  && !bundles.isEmpty()) && entity.getBundleId().equals(bundles.get(0).getId());
		} 
		
		return RecommendationHistoryAction.APPLY.equals(entity.getAction());
	}
	
	/**
	 * Sets an English reason, a message key and date interpolations in epoch milliseconds, leaving
	 * all three null when nothing blocks the action. For an apply row without a parent it can also
	 * switch canRevert off when a later application of the same instance exists. For defer and
	 * ignore it reads event.isCanRevert(), so callers must set that first.
	 */
	private void setCannotRevertReason(RecommendationHistoryEntity entity, RecommendationHistoryEvent event) {
		String reason = null;
		String reasonId = null;
		Map<String, Object> interpolations = null;
		
		if (RecommendationHistoryAction.REVERT.equals(entity.getAction())) {
			reason = "Reverted recommendations can not be reverted again.";
			reasonId = "serverMessages.recommendations.history.actionRevert.alreadyReverted";
		} else if (RecommendationHistoryAction.APPLY.equals(entity.getAction())) {
			if (entity.getParentActionId() != null) {
				// The parent's row for the same recommendation holds the revert time; if it is
				// missing, the row's own creation time is shown.
				RecommendationHistoryEntity revertedEntity = recommendationHistoryDAO.find(
						new RecommendationHistoryId(entity.getParentActionId(), entity.getId().getRecId()));
				Date revertedDate = entity.getCreatedTime();
				if(revertedEntity != null) {
					revertedDate = revertedEntity.getCreatedTime();
				}
				reason = String.format("This recommendation was previously reverted on %s and can not be reverted again.",
						revertedDate);
				reasonId = "serverMessages.recommendations.history.actionRevert.wasPreviouslyReverted";
				// Dates go into the interpolation map as epoch milliseconds.
				interpolations = Collections.singletonMap("actionDate", revertedDate.getTime());
			} else {
				RecommendationEntity rec = recommendationDAO.find(entity.getId().getRecId());
				
				if (rec != null) {
					// A further history query per unparented apply row, on top of the
					// recommendation lookup.
					List<RecommendationHistoryEntity> recentEntities = recommendationHistoryDAO.findByRecommendationAppliedAfter(rec.getInstanceId(), entity.getCreatedTime());
					if (!recentEntities.isEmpty()) {
						event.setCanRevert(false);
						reason = String.format("Another instance of a similar recommendation was applied on %s. This recommendation can not be reverted until the other one is reverted", entity.getCreatedTime());
						reasonId = "serverMessages.recommendations.history.actionRevert.similarRecommendationWasApplied";
						interpolations = Collections.singletonMap("previouslyAppliedDate", entity.getCreatedTime().getTime());
					}
				}
			}
		} else if (RecommendationHistoryAction.DEFER.equals(entity.getAction())
				|| RecommendationHistoryAction.IGNORE.equals(entity.getAction())) {

			// The same parent lookup as for apply, but the parent here is the reopen event.
			if (entity.getParentActionId() != null) {
				RecommendationHistoryEntity reopenedEntity = recommendationHistoryDAO.find(
						new RecommendationHistoryId(entity.getParentActionId(), entity.getId().getRecId()));
				Date reopenedDate = entity.getCreatedTime();
				if(reopenedEntity != null) {
					reopenedDate = reopenedEntity.getCreatedTime();					
				}
				reason = String.format("This recommendation was previously reopened on %s and can not be reopened again.",
						reopenedDate);
				reasonId = "serverMessages.recommendations.history.actionRevert.wasPreviouslyReopened";
				interpolations = Collections.singletonMap("actionDate", reopenedDate.getTime());
			} else if (!event.isCanRevert()) {
				reason = "This recommendation is no longer relevant to the current cluster and can not be reopened.";
				reasonId = "serverMessages.recommendations.history.actionRevert.recommendationIsNoLongerRelevant";
			}
		} else if (RecommendationHistoryAction.REOPEN.equals(entity.getAction())) {
			reason = "Reopened recommendations can not be reopened again.";
			reasonId = "serverMessages.recommendations.history.actionRevert.alreadyReopened";
		}

		// All three fields are always set, so nulls clear earlier values.
		event.setCannotRevertReason(reason);
		event.setCannotRevertReasonId(reasonId);
		event.setInterpolations(interpolations);
	}

	/**
	 * Null and "" both become "(empty)", so messages never show a blank value between quotes.
	 */
	private String toNonEmptyString( String value){
		if(StringUtils.isEmpty(value)){
			return "(empty)";
		}
		return value;
	}
}
