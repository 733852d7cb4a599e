/*
 * Periodically loads a batch of unsent feedback records, builds one JSON payload from them plus
 * cluster metadata, submits it to the gateway, and then marks each record as sent. The fields come
 * from Guice injection or from the two-argument constructor. If the gateway call throws, nothing
 * gets marked as sent. run catches every Throwable, so the failure is only logged.
 */
package com.welridor.support.tools.server.recommendation;

import com.google.inject.Inject;
import com.welridor.smartsense.gateway.client.GatewayClientException;
import com.welridor.support.tools.gateway.GatewayClientHelper;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.dao.FeedbackDAO;
import com.welridor.support.tools.server.entity.FeedbackEntity;
import com.welridor.support.tools.server.state.Feedback;
import com.welridor.support.tools.server.util.GsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler task to push feedback to gateway server
 */
public class FeedbackPushTask extends TimerTask {
    private static Logger logger = LoggerFactory.getLogger(FeedbackPushTask.class);

    @Inject
    FeedbackDAO feedbackDAO;

    @Inject
    Configuration configuration;

    public FeedbackPushTask() {
    }

    public FeedbackPushTask(Configuration configuration, FeedbackDAO feedbackDAO) {
        this.configuration = configuration;
        this.feedbackDAO = feedbackDAO;
    }

    @Override
    public void run() {
        try {
            pushFeedbacks();
        } catch (Throwable e) {
            logger.error("Failed to push feedbacks. Reason: {}", e.getMessage());
        }
    }

    /**
     * A new helper is built on each call from the current configuration. GatewayClientException is
     * wrapped in SystemException so callers handle a single type. The method is protected so it
     * can be overridden.
     */
    protected void gatewayFeedbackPush(String content) throws SystemException {
        logger.info("Sending feedback to gateway : {}", content);
        GatewayClientHelper helper = new GatewayClientHelper(configuration);
        try {
            helper.submitFeedback(content);
        } catch (GatewayClientException e) {
            throw new SystemException(e);
        }
    }

    private void pushFeedbacks() throws SystemException {
        int maxEntriesPerRequest = configuration.getFeedbackPushMaxEntriesPerRequest();
        // The configured limit is passed to the DAO as the batch size. With an empty result the
        // method returns before any gateway call.
        List<FeedbackEntity> feedbacks = feedbackDAO.findFeedbacksToSend(maxEntriesPerRequest);
        if (feedbacks.isEmpty()) {
            logger.trace("No feedbacks ound in the queue.");
            return;
        }

        String content = constructFeedbackPushJsonContent(feedbacks);
        // The push comes before the status updates, so records are marked only after the gateway
        // call returns without an exception.
        gatewayFeedbackPush(content);

        // Update the feedback status
        for (FeedbackEntity feedback : feedbacks) {
            feedback.setSent(true);
            // Each record is updated on its own. A failure partway through leaves the earlier
            // records marked and the later ones unmarked.
            feedbackDAO.update(feedback);
        }
    }

    /**
     * Produces a JSON object shaped like
     * {"meta":{"clusterName":..,"smartSenseId":..},"actionEvents":[..]}, with one event copied
     * field by field from each entity.
     */
    private String constructFeedbackPushJsonContent(List<FeedbackEntity> entities) {
        List<Feedback> feedbacks = new ArrayList<>(entities.size());
        for (FeedbackEntity entity : entities) {
            Feedback feedback = new Feedback();
            feedback.setInstanceId(entity.getInstanceId());
            feedback.setRuleId(entity.getRuleId());
            feedback.setAction(entity.getAction());
            feedback.setFeedback(entity.getFeedback());
            feedback.setUserRating(entity.getUserRating());
            feedback.setGroup(entity.getApplicationGroup());
            feedback.setAutoApply(entity.isAutoApply());
            // getTime() turns the creation time into a long before it is serialized.
            feedback.setCreateDate(entity.getCreatedTime().getTime());
            feedback.setBundleId(entity.getBundleId());
            feedbacks.add(feedback);
        }

        Map<String, Object> meta = new HashMap<>(2);
        meta.put("clusterName", configuration.getClusterName());
        meta.put("smartSenseId", configuration.getSmartSenseId());

        Map<String, Object> result = new HashMap<>(2);
        result.put("meta", meta);
        result.put("actionEvents", feedbacks);

        return GsonUtil.toJson(result);
    }
}
