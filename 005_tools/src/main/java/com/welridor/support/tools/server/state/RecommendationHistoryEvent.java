/*
 * A mutable record of one history action on a bundle: its time, whether it can be reverted and why
 * not, and the recommendations it covered. Recommendations are kept as raw maps and are turned
 * into Recommendation objects only when getRecommendationList is called.
 */
package com.welridor.support.tools.server.state;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class RecommendationHistoryEvent {
    private String id;
    private String bundleId;
    private RecommendationHistoryAction action;
    private Date createdTime;
    /**
     * canRevert defaults to false; the reason text, its message ID and the interpolation map
     * explain a refusal and stay null unless set.
     */
    private boolean canRevert;
    private String cannotRevertReason;
    private String cannotRevertReasonId;
    private Map<String, Object> interpolations;
    /**
     * Starts as an empty list, so addRecommendation never meets null; there is no setter, so
     * entries only arrive one at a time.
     */
    private List<Map<String, Object>> recommendations = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public RecommendationHistoryAction getAction() {
        return action;
    }

    public void setAction(RecommendationHistoryAction action) {
        this.action = action;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public boolean isCanRevert() {
        return canRevert;
    }

    public void setCanRevert(boolean canRevert) {
        this.canRevert = canRevert;
    }

    public String getCannotRevertReason() {
        return cannotRevertReason;
    }

    public void setCannotRevertReason(String cannotRevertReason) {
        this.cannotRevertReason = cannotRevertReason;
    }

    public String getCannotRevertReasonId() {
        return cannotRevertReasonId;
    }

    public void setCannotRevertReasonId(String cannotRevertReasonId) {
        this.cannotRevertReasonId = cannotRevertReasonId;
    }

    public Map<String, Object> getInterpolations() {
        return interpolations;
    }

    public void setInterpolations(Map<String, Object> interpolations) {
        this.interpolations = interpolations;
    }

    public List<Map<String, Object>> getRecommendations() {
        return recommendations;
    }

    public void addRecommendation(Map<String, Object> recommendation) {
        recommendations.add(recommendation);
    }

    /**
     * Hidden from Jackson so the converted list is not serialized next to the raw maps. Each call
     * builds a new list in the same order by passing every map to Recommendation.from.
     */
    @JsonIgnore
    public List<Recommendation> getRecommendationList() {
        List<Recommendation> recommendationList = new ArrayList<>(recommendations.size());
        for (Map<String, Object> recommendation : recommendations) {
            recommendationList.add(Recommendation.from(recommendation));
        }
        return recommendationList;
    }
}
