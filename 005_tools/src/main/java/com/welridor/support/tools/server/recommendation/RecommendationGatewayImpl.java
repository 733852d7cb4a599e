/*
 * Downloads a bundle's recommendations from the gateway and replaces its stored recommendations
 * with the new set. On any status other than 200, download returns the response and changes
 * nothing. Otherwise it parses the JSON and reads the old records. It then creates the new
 * records, deletes the old ones, and fires RECOMMENDATIONS_RECEIVED. A new record keeps the status
 * of the existing record with the same instance id, unless that status is APPLIED or OPEN, in
 * which case it starts as OPEN.
 */
package com.welridor.support.tools.server.recommendation;

import com.google.inject.Inject;
import com.welridor.support.tools.gateway.GatewayClientHelper;
import com.welridor.support.tools.gateway.GatewayErrorException;
import com.welridor.support.tools.gateway.GatewayWarningException;
import com.welridor.support.tools.server.BundleTrigger;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.dao.RecommendationDAO;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.entity.RecommendationEntity;
import com.welridor.support.tools.server.state.RecommendationStatus;
import com.welridor.support.tools.server.util.BundleHelper;
import com.welridor.support.tools.server.util.GsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecommendationGatewayImpl implements RecommendationGateway {
    /**
     * Key read from each recommendation object to link it with any stored record.
     */
    private static final String RECOMMENDATION_INSTANCE_ID = "instanceId";
    private static final Logger logger = LoggerFactory.getLogger(RecommendationGatewayImpl.class);

    @Inject
    BundleHelper bundleHelper;

    @Inject
    RecommendationDAO recommendationDAO;

    @Inject
    Configuration configuration;

    @Override
    public RecommendationGatewayResponse download(BundleEntity bundle) throws SystemException {
        RecommendationGatewayResponse response = gatewayDownloadRecommendations(bundle);
        if (response.getStatus() != 200) {
            return response;
        }
        // The body is parsed into a raw map. Gson turns nested JSON objects into maps and arrays
        // into lists, which the cast below relies on.
        Map<String, Object> data = GsonUtil.fromJson(response.getContent(), HashMap.class);
        // The old records must be read before the new ones are created. Otherwise the delete below
        // would also remove the records just added.
        List<RecommendationEntity> previousRecommendations = recommendationDAO.findByBundleId(bundle.getId());
        // If the "recommendations" key is absent, the list is null and the loop in
        // createRecommendations throws NullPointerException.
        createRecommendations(bundle, (List<Map<String, Object>>) data.get("recommendations"));
        cleanupRecommendations(previousRecommendations);
        // The trigger fires only after both creation and cleanup finish. An EntityException
        // earlier skips it.
        bundleHelper.fireBundleTrigger(bundle.getId(), null, BundleTrigger.RECOMMENDATIONS_RECEIVED);
        return response;
    }

    /**
     * Turns each outcome into a response object. An empty or null body becomes a 500 with a fixed
     * message. Gateway errors and warnings keep their status and message and carry no content. Any
     * other exception propagates to the caller.
     */
    protected RecommendationGatewayResponse gatewayDownloadRecommendations(BundleEntity bundle) {
        GatewayClientHelper helper = new GatewayClientHelper(configuration);
        try {
            String content = helper.getRecommendations(bundle.getId(), bundle.getBundleToken());
            if (StringUtils.isEmpty(content)) {
                return new RecommendationGatewayResponse(500, "Invalid response from the server.", null);
            }
            return new RecommendationGatewayResponse(content);
        } catch (GatewayErrorException e) {
            logger.error("Failed to download recommendations.", e);
            return new RecommendationGatewayResponse(e.getStatus(), e.getMessage(), null);
        } catch (GatewayWarningException e) {
            logger.warn("Encountered warning while downloading recommendations. Reason: {}", e.getMessage());
            return new RecommendationGatewayResponse(e.getStatus(), e.getMessage(), null);
        }
    }

    private void createRecommendations(BundleEntity bundle, List<Map<String, Object>> recommendationsData) throws EntityException {
        for (Map<String, Object> recommendationData : recommendationsData) {
            // The value is cast to String, so it is null when the key is missing and throws
            // ClassCastException for a non-string value.
            String instanceId = (String) recommendationData.get(RECOMMENDATION_INSTANCE_ID);
            RecommendationEntity recommendation = new RecommendationEntity();
            recommendation.setBundle(bundle);
            recommendation.setContent(GsonUtil.toJson(recommendationData));
            recommendation.setInstanceId(instanceId);
            // A stored record with a status other than APPLIED or OPEN passes that status to the
            // new record. No match, APPLIED or OPEN all give OPEN.
            RecommendationEntity existingRecommendation = recommendationDAO.findByInstanceId(instanceId);
            if (existingRecommendation != null && !RecommendationStatus.APPLIED.equals(existingRecommendation.getStatus()) && !RecommendationStatus.OPEN.equals(existingRecommendation.getStatus())) {
                recommendation.setStatus(existingRecommendation.getStatus());
            } else {
                recommendation.setStatus(RecommendationStatus.OPEN);
            }
            recommendationDAO.create(recommendation);
        }
    }

    /**
     * Deletes the records one at a time. A failure stops the loop and leaves the rest in place.
     */
    private void cleanupRecommendations(List<RecommendationEntity> recommendations) throws EntityException {
        for (RecommendationEntity recommendation : recommendations) {
            recommendationDAO.delete(recommendation);
        }
    }

}
