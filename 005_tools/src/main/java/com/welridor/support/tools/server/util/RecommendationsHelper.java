/*
 * Reads and updates recommendations attached to captured bundles, and decides what to tell a user
 * who checks for new ones. Reads load entities through the DAOs and convert them to Recommendation
 * objects, with feedback attached when present. Updates check the status transition and save the
 * recommendation. They then write a feedback row tied to a history row, either reusing an existing
 * one or creating it. checkRecommendation maps the newest bundle's state to a coded message, and
 * calls the gateway only for UPLOADED bundles. Properties such as ruleId and autoApply are read
 * from each recommendation's JSON content.
 */
package com.welridor.support.tools.server.util;

import com.google.inject.Inject;
import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.dao.FeedbackDAO;
import com.welridor.support.tools.server.dao.RecommendationDAO;
import com.welridor.support.tools.server.dao.RecommendationHistoryDAO;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.entity.FeedbackEntity;
import com.welridor.support.tools.server.entity.RecommendationAndFeedbackEntity;
import com.welridor.support.tools.server.entity.RecommendationEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryEntity;
import com.welridor.support.tools.server.entity.RecommendationHistoryId;
import com.welridor.support.tools.server.recommendation.RecommendationGateway;
import com.welridor.support.tools.server.recommendation.RecommendationGatewayResponse;
import com.welridor.support.tools.server.state.CheckForRecommendationsResult;
import com.welridor.support.tools.server.state.Feedback;
import com.welridor.support.tools.server.state.Recommendation;
import com.welridor.support.tools.server.state.RecommendationHistoryAction;
import com.welridor.support.tools.server.state.RecommendationStatus;
import com.welridor.support.tools.server.state.Recommendations;
import com.welridor.support.tools.server.state.RecommendationsMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to manage recommendations.
 * <ul>
 * <li>Retrieve, lookup recommendations.</li>
 * <li>Update recommendation status and create feedback item.</li>
 * </ul>
 */
public class RecommendationsHelper {

  /**
   * Filled by Guice field injection; every method relies on these being set.
   */
  @Inject
  RecommendationDAO recommendationDAO;
  
  @Inject
  RecommendationHistoryDAO recommendationHistoryDAO;
  
  @Inject
  FeedbackDAO feedbackDAO;

  @Inject
  BundleDAO bundleDAO;
  
  @Inject
  RecommendationGateway recommendationGateway;
  
  @Inject
  Configuration configuration;
  
  /**
   * Keys looked up in a recommendation's JSON content.
   */
  private static final String RECOMMENDATION_RULE_ID = "ruleId";
  private static final String RECOMMENDATION_AUTO_APPLY = "autoApply";

  private static Logger logger = LoggerFactory.getLogger(RecommendationsHelper.class);

  /**
   * Returns recommendations for latest analyzed bundle.
   */
  public Recommendations getLatestRecommendations() throws SystemException {
    logger.debug("Getting latest recommendations.");
    
    // Asks for one ANALYZED bundle; with none, an empty Recommendations without metadata is
    // returned.
    List<BundleEntity> bundles = bundleDAO.find(1, true, new BundleState[] {BundleState.ANALYZED});
    if (bundles.isEmpty()) {
      return new Recommendations();
    }
    
    return getBundleRecommendations(bundles.get(0).getId()); 
  }
  
  /**
   * Returns recommendations specific to bundle.
   * 
   * @param bundleId
   * @return
   */
  public Recommendations getBundleRecommendations(String bundleId) throws SystemException {
    // Only null is rejected here; an unknown id fails at the lookup below.
    if (bundleId == null) {
      throw new SystemException("Invalid bundle id to lookup recommendations.");
    }

    logger.debug("Getting recommendations for bundle {}.", bundleId);

    BundleEntity bundle = bundleDAO.find(bundleId);
    if (bundle == null) {
      throw new SystemException("Bundle with id " + bundleId +" not found.");
    }

    // Each row pairs a recommendation with its feedback, which may be null.
    List<RecommendationAndFeedbackEntity> entities = recommendationDAO.findByBundleIdWithFeedback(bundleId);

    Recommendations result = new Recommendations();
    for (RecommendationAndFeedbackEntity entity : entities) {
      Recommendation recommendation = convertRecommendation(entity.getRecommendation(), entity.getFeedback());
      result.addRecommendation(recommendation.toMap());
    }
    RecommendationsMetadata metadata = new RecommendationsMetadata();
    metadata.setBundleId(bundleId);
    metadata.setBundleDate(bundle.getCreatedTime());
    // Staleness depends only on the bundle's creation time and the configured expiry.
    metadata.setRecommendationsStale(isRecommendationsStale(bundle));
    result.setMetadata(metadata);

    return result;
  }
  
  /** Looks up recommendation by id.
   * 
   * @param id
   * @return
   * @throws SystemException
   */
  public Recommendation getRecommendation(String id) throws SystemException {
    if (StringUtils.isEmpty(id)) {
      throw new EntityException("Invalid recommendation id for lookup.");
    }
    
    RecommendationEntity recommendation = recommendationDAO.find(id);
    
    FeedbackEntity feedback = null;
    
    // An unknown id leaves recommendation null, and convertRecommendation then throws.
    if (recommendation != null) {
      feedback = feedbackDAO.findByRecommendationId(recommendation.getId());
    }

    return convertRecommendation(recommendation, feedback); 
  }
  
  /**
   * Updates recommendation.
   * 
   * @param recommendationId
   * @param newStatus
   * @param userRating
   * @param comments
   * @return
   * @throws SystemException
   */
  public Recommendation updateRecommendation(String recommendationId, RecommendationStatus newStatus, int userRating, String comments) throws SystemException {
    // With no history given, the full overload may reuse or create one.
    return updateRecommendation(recommendationId, newStatus, userRating, comments, null);
  }
  
  /**
   * Updates recommendation along with recommendation history entity.
   * 
   * @param recommendationId
   * @param newStatus
   * @param userRating
   * @param comments
   * @param operation
   * @return
   * @throws SystemException
   */
  public Recommendation updateRecommendation(String recommendationId, RecommendationStatus newStatus, int userRating, String comments, RecommendationHistoryEntity operation) throws SystemException {
    if (recommendationId == null) {
      throw new EntityException("Invalid recommendation id to update.");
    }
    logger.debug("Updating recommendation {} with status={}, user_rating={} and comments={}",recommendationId, newStatus, userRating,  comments);

    RecommendationEntity recommendation = recommendationDAO.find(recommendationId);
    // An unknown id gets the same message as a null one.
    if (recommendation == null) {
      logger.info("Recommendation with id {} not found.", recommendationId);
      throw new EntityException("Invalid recommendation id to update.");
    }
    return updateRecommendation(recommendation, newStatus, userRating, comments, operation);
  }
  
  /**
   * Updates recommendation and creates feedback entry about this recommendation.
   * 
   * Any of following can be updated:
   * <ul>
   * <li>New user rating ranging from 1 to 5, 0 or negative for retaining current rating.</li>
   * <li>New user feedback string, null or empty for retaining current feedback.</li>
   * <li>New recommendation status, null for retaining current status.</li>
   * </ul>
   * 
   * @return updated recommendation.
   * */
  public Recommendation updateRecommendation(RecommendationEntity recommendation, RecommendationStatus newStatus, int userRating, String comments, RecommendationHistoryEntity history) throws SystemException {    
    // changed decides whether a feedback row is written; action labels that row.
    boolean changed = false;
    String action = null;
    FeedbackEntity feedback = new FeedbackEntity();

    if (newStatus != null) {
      RecommendationStatus prevStatus = recommendation.getStatus();
      // An invalid transition throws before anything is saved.
      if (! (prevStatus.canTransitionTo(newStatus))) {
        logger.info("Invalid state transition from {} to {} for recommendation {}.", recommendation.getStatus(), newStatus, recommendation.getId());
        throw new EntityException("Invalid status " + newStatus + " to update recommendation " + recommendation.getId());
      }
      recommendation.setStatus(newStatus);
      
      // The status is saved here, ahead of the history and feedback writes below.
      recommendationDAO.update(recommendation);
      
      changed = true;
      action = newStatus.toString();
    }
    else {
      // With no new status, the label is the current status text plus "Followup", e.g. APPLIED
      // gives APPLIEDFollowup.
      action = recommendation.getStatus().toString().concat("Followup");
    }
    
    // Blank comments keep the current feedback; others are stored trimmed.
    if (!StringUtils.isBlank(comments)) {
      feedback.setFeedback(comments.trim());
      changed = true;
    }
    
    // Only 1 to 5 counts as a rating; 0, negatives and values such as 7 leave the rating
    // unchanged.
    if ((userRating > 0) && (userRating <= 5)) {
      feedback.setUserRating(userRating);
      changed = true;
    }

    // Nothing to record: no feedback row is created, and the stored feedback is returned.
    if (! changed) {
      logger.info("Nothing has changed in recommendation {} to update.", recommendation.getId());
      return convertRecommendation(recommendation, feedbackDAO.findByRecommendationId(recommendation.getId()));
    }      

    feedback.setInstanceId(recommendation.getInstanceId());
    // ruleId comes from the content JSON and is cast to String; it is null when absent.
    feedback.setRuleId((String)getRecommendationContentPropertyValue(recommendation, RECOMMENDATION_RULE_ID));
    
    feedback.setAction(action);

    // For APPLIED or REVERTED recommendations without a given history, the first stored history is
    // reused, so this feedback joins that group.
    if (history == null && (RecommendationStatus.REVERTED.equals(recommendation.getStatus()) || 
        RecommendationStatus.APPLIED.equals(recommendation.getStatus()))) {
     
      List<RecommendationHistoryEntity> historyList = recommendationHistoryDAO.findByRecommendationId(recommendation.getId());
      if(!historyList.isEmpty()) {
        history = historyList.get(0);
      }
    }
    
    // Otherwise a new history entry is made, keyed by a random event id plus the recommendation
    // id.
    if (history == null) {
      history  = new RecommendationHistoryEntity();
      
      history.setId(new RecommendationHistoryId(UUID.randomUUID().toString(), recommendation.getId()));
      
      history.setBundleId(recommendation.getBundle().getId());
      
      // The history content is a copy of the recommendation content, with "status" set to the new
      // status, or to the current one when none was given.
      Map<String, Object> contentMap = GsonUtil.fromJson(recommendation.getContent(), HashMap.class);
      if(newStatus != null) {
        history.setAction(RecommendationHistoryAction.map(newStatus));
        contentMap.put("status", newStatus.name());
      }
      else {
        history.setAction(RecommendationHistoryAction.map(recommendation.getStatus()));
        contentMap.put("status", recommendation.getStatus().name());
      }
      history.setContent(GsonUtil.toJson(contentMap));
      
      recommendationHistoryDAO.create(history);
    }
    // The history row exists by now, as it was either found, passed in, or just created.
    feedback.setRecommendationHistory(history);  // set FK
    feedback.setAutoApply(checkAutoApply(recommendation));
    // The application group is the history event id, so all feedback sharing a history shares a
    // group.
    feedback.setApplicationGroup(history.getId().getEventId());
    feedback.setBundleId(recommendation.getBundle().getId());
    
    feedbackDAO.create(feedback);
    
    // Built from this call's feedback only, so a rating-only update returns null feedback text.
    return convertRecommendation(recommendation, feedback);
  }
  
  /**
   * Check for latest recommendations. Performs following steps:
   * <ul>
   * <li>Lookup latest bundle and check if new bundle has been captured and analyzed.</li>
   * <li>If there are no bundles or the bundle key is missing, asks to capture and upload a new bundle.</li>
   * <li>If the bundle is still in progress, reports that capture is in progress.</li>
   * <li>If the latest bundle has not been uploaded, reminds user to upload.</li>
   * <li>If the bundle has been uploaded, calls the recommendations service to retrieve the latest set of recommendations.</li>
   * </ul>
   */
  public CheckForRecommendationsResult checkRecommendation() throws SystemException {    
    // Bundles are looked up with this day window; the first one returned is treated as the newest.
    int bundleValidityDays = configuration.getBundleValidityDays();

    List<BundleEntity> entities = bundleDAO.findByStatus(bundleValidityDays, 
        new BundleState[] {
            BundleState.INITIATED, BundleState.CAPTURING, BundleState.WAITING, BundleState.UPLOADING,
            BundleState.COMPLETED, BundleState.UPLOAD_FAILED, BundleState.ANALYZED, BundleState.UPLOADED});

    // Every not-ready case answers 412 with a message id for the client to localize.
    if (entities.isEmpty()) {      
      // no bundles exist
      return createCheckForRecommendationsResult(412, null, 
          "Please capture and upload a new bundle to receive latest recommendations.", 
          "serverMessages.recommendations.latest.check.captureAndUpload");
    }
    
    BundleEntity bundle = entities.get(0);
    // Without a key the bundle is treated as unusable, and the user is asked to capture again.
    if (StringUtils.isBlank(bundle.getPrivateKey())) {
      // bundle key is empty
      logger.debug("Bundle key missing for {}, skipping check recommendation.", bundle.getId());
      return createCheckForRecommendationsResult(412, null, 
          "Please capture and upload a new bundle to receive latest recommendations.", 
          "serverMessages.recommendations.latest.check.captureAndUpload");          
    }

    BundleState bundleState = bundle.getState();    
    // States in which capture or upload has not finished.
    List<BundleState> inprogressStates = Arrays.asList(BundleState.INITIATED, BundleState.CAPTURING, BundleState.WAITING, BundleState.UPLOADING);
    
    if (inprogressStates.contains(bundleState)) {
      // bundle has not been captured fully
      return createCheckForRecommendationsResult(412, bundleState, 
          "There is a bundle capture in progress. Latest recommendations will be available soon after bundle is uploaded to Examplecorp.", 
          "serverMessages.recommendations.latest.check.bundleCaptureInProgress");
    }
    
    // Captured, but not successfully uploaded.
    List<BundleState> notYetUploadedStates = Arrays.asList(BundleState.COMPLETED, BundleState.UPLOAD_FAILED);
    if (notYetUploadedStates.contains(bundleState)) {
      // bundle has not been uploaded to recommendations service
      return createCheckForRecommendationsResult(412, bundleState, 
          "Upload the latest bundle to Examplecorp in order to receive latest recommendations.", 
          "serverMessages.recommendations.latest.check.uploadLatestToReceive");
    }

    // Already analyzed: 200, with bundleDate given as epoch milliseconds for interpolation.
    if (BundleState.ANALYZED.equals(bundleState)) {
      // bundle has completed and recommendations received.
      return createCheckForRecommendationsResult(200, bundleState,
          String.format("Current set of recommendations are latest as of %s", bundle.getCreatedTime()),
          "serverMessages.recommendations.latest.check.latestAsOf",
          Collections.singletonMap("bundleDate", bundle.getCreatedTime().getTime()));
    }

    // poll for recommendations from service
    if (BundleState.UPLOADED.equals(bundleState)) {
      // The download can change the bundle's state, so the bundle is re-read before its state is
      // reported.
      RecommendationGatewayResponse response = recommendationGateway.download(bundle);
      bundle = bundleDAO.find(bundle.getId());
      bundleState = bundle.getState();
      // 200 with empty content means not ready (412), and 200 with content but no message means
      // success. Any other response, e.g. 200 with a message or a 404, is passed on with the
      // gateway's own code and message and no message id.
      if (response.getStatus() == 200) {
        if(StringUtils.isEmpty(response.getContent())) {
          return createCheckForRecommendationsResult(412, bundleState,
              "Recommendations are not yet ready, try again after few minutes.", "serverMessages.recommendations.latest.check.recommendationsNotReady");
        }else if (StringUtils.isEmpty(response.getMessage())) {
          return createCheckForRecommendationsResult(response.getStatus(), bundleState,
              String.format("Latest set of recommendations (as of %s) received.", bundle.getCreatedTime()),
              "serverMessages.recommendations.latest.check.latestSetReceived",
              Collections.singletonMap("bundleDate", bundle.getCreatedTime().getTime()));
        }
      }
      return createCheckForRecommendationsResult(response.getStatus(), bundleState, response.getMessage());
    }
    
    // Reached only when the bundle's state matches none of the cases above.
    throw new SystemException("Bundle is in invalid or unsupported state.");
  }
  
  /**
   * Returns a collection of feedbacks provided for all the recommendations with similar ruleId.
   * 
   * @return
   */
  public List<Feedback> getRecommendationsFeedback(String ruleId) throws SystemException {
    // Converts every feedback row for the rule into a Feedback with text, rating and rule id.
    List<FeedbackEntity> entities = feedbackDAO.findByRuleId(ruleId);
    if (entities.isEmpty()) {
      // Returns an immutable empty list.
      return Collections.emptyList();
    }
    
    List<Feedback> feedbacks = new ArrayList<>(entities.size());
    for (FeedbackEntity entity : entities) {
      Feedback feedback = new Feedback();
      feedback.setFeedback(entity.getFeedback());
      feedback.setUserRating(entity.getUserRating());
      feedback.setRuleId(entity.getRuleId());
      feedbacks.add(feedback);
    }
    
    return feedbacks;
  }  

  /**
   * These overloads fill the missing message id and interpolations with null.
   */
  private CheckForRecommendationsResult createCheckForRecommendationsResult(int code, BundleState state, String message) {
    return createCheckForRecommendationsResult(code, state, message, null);
  }

  private CheckForRecommendationsResult createCheckForRecommendationsResult(int code, BundleState state, String message, String messageId) {
    return createCheckForRecommendationsResult(code, state, message, messageId, null);
  }

  private CheckForRecommendationsResult createCheckForRecommendationsResult(int code, BundleState state, String message, String messageId, Map<String, Object> interpolations) {
    CheckForRecommendationsResult result = new CheckForRecommendationsResult();
    result.setCode(code);
    
    result.setState(state);
    result.setMessage(message);
    result.setMessageId(messageId);
    result.setInterpolations(interpolations);
    
    return result;
  }  
  
  private Recommendation convertRecommendation(RecommendationEntity recommendation, FeedbackEntity feedback) throws SystemException {
    // Feedback may be null, but the recommendation may not.
    if (recommendation == null) {
      throw new SystemException("Invalid recommendation.");
    }
    
    Recommendation result = new Recommendation();
    result.setId(recommendation.getId());
    result.setBundleId(recommendation.getBundle().getId());
    result.setStatus(recommendation.getStatus());
    result.setLastModifiedTime(recommendation.getLastModifiedTime());
    
    if (feedback != null) {
      result.setUserRating(feedback.getUserRating());
      result.setFeedback(feedback.getFeedback());
    }
    
    result.setContent(recommendation.getContent());
    return result;
  }
  
  /**
   * A missing autoApply property means false; otherwise its string form is parsed, so a JSON true
   * gives "true" and then true.
   */
  private boolean checkAutoApply(RecommendationEntity recommendation) {
    Object autoApply = getRecommendationContentPropertyValue(recommendation, RECOMMENDATION_AUTO_APPLY);
    
    if(autoApply == null) {
      return false;
    }
    
    return BooleanUtils.toBoolean(String.valueOf(autoApply));
  }
  
  /**
   * Helper method to retrieve specific property's value from recommendation's content json.
   * 
   * @param recommendation
   * @param propertyName
   * @return
   */
  private Object getRecommendationContentPropertyValue(RecommendationEntity recommendation, String propertyName) {
    String jsonContent = recommendation.getContent();
    // Null or empty content gives null without parsing.
    if(StringUtils.isEmpty(jsonContent)) {
      return null;
    }
    
    // The whole content JSON is parsed into a map on every call.
    Map<String,Object> data = GsonUtil.fromJson(jsonContent, HashMap.class);
    if(data == null) {
      return null;
    }
    
    return data.get(propertyName);
  }
  
  /**
   * Returns whether or not recommendations from this bundle are stale or not.
   * @return
   */
  private boolean isRecommendationsStale(BundleEntity bundle) {
    // Expiry days are turned into milliseconds; with 30 days that is 2,592,000,000 ms, so a bundle
    // created 31 days ago counts as stale.
    long recommendationExpiredTime = System.currentTimeMillis() - (configuration.getRecommendationExpiryInDays()*24*60*60*1000L);
    return (bundle.getCreatedTime().getTime() < recommendationExpiredTime);
  }
}
