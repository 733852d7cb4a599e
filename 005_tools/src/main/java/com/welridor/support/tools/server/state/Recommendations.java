/*
 * Container of recommendations kept as raw maps, with metadata serialized under meta by both Gson
 * and Jackson. getRecommendationList builds typed Recommendation objects from the maps on demand
 * and is hidden from Jackson, so JSON output carries only the maps.
 */
package com.welridor.support.tools.server.state;

import com.google.gson.annotations.SerializedName;
import com.welridor.support.tools.server.util.GsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public final class Recommendations {

    /**
     * Starts as an empty list so addRecommendation can append on a freshly built object.
     */
    private List<Map<String, Object>> recommendations = new ArrayList<>();
    @SerializedName("meta")
    @JsonProperty("meta")
    private RecommendationsMetadata metadata;

    @JsonIgnore
    public List<Recommendation> getRecommendationList() {
        if (recommendations == null) {
            return Collections.emptyList();
        }
        List<Recommendation> recommendationList = new ArrayList<>(recommendations.size());
        for (Map<String, Object> recommendationMap : recommendations) {
            // Rewrites a numeric lastModifiedTime to a Date inside the stored map itself before
            // conversion, so getRecommendations afterwards shows Dates; a second call finds a Date
            // and leaves it alone.
            Object lastModifiedTime = recommendationMap.get("lastModifiedTime");
            if (lastModifiedTime instanceof Number) {
                Number value = (Number) lastModifiedTime;
                recommendationMap.put("lastModifiedTime", new Date(value.longValue()));
            }
            recommendationList.add(GsonUtil.convert(recommendationMap, Recommendation.class));
        }
        return recommendationList;
    }

    public List<Map<String, Object>> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(List<Map<String, Object>> recommendations) {
        this.recommendations = recommendations;
    }

    public RecommendationsMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(RecommendationsMetadata metadata) {
        this.metadata = metadata;
    }

    public void addRecommendation(Map<String, Object> recommendation) {
        recommendations.add(recommendation);
    }

    /**
     * Treats a null list the same as an empty one.
     */
    public boolean hasRecommendations() {
        return recommendations != null && !recommendations.isEmpty();
    }
}
