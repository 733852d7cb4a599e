/*
 * Recommendation model that moves between loose maps, JSON text and typed fields through GsonUtil.
 * from splits an incoming map into known fields plus a leftover JSON string kept in content; toMap
 * merges them back, and getContentProperty and loadConfigurationsFromContent read from that same
 * content. A parsed copy of content is cached lazily and dropped by setContent, so content must
 * change only through that setter for the cache to stay in step.
 */
package com.welridor.support.tools.server.state;

import com.google.gson.annotations.SerializedName;
import com.welridor.support.tools.server.util.GsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public final class Recommendation {
    private String id;
    private String bundleId;
    private RecommendationStatus status;
    /**
     * feedback uses the key userComment for both Gson and Jackson, matching the key toMap writes.
     */
    @SerializedName("userComment")
    @JsonProperty("userComment")
    private String feedback;
    private String content;
    private int userRating;
    private List<RecommendationConfiguration> configurations;
    private Date lastModifiedTime;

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

    public RecommendationStatus getStatus() {
        return status;
    }

    public void setStatus(RecommendationStatus status) {
        this.status = status;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public int getUserRating() {
        return userRating;
    }

    public void setUserRating(int userRating) {
        this.userRating = userRating;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        // Clears the parsed cache so the next getContentProperty parses the new text.
        this.contentProperties = null;
    }

    public Date getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Date lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public List<RecommendationConfiguration> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<RecommendationConfiguration> configurations) {
        this.configurations = configurations;
    }

    public static Recommendation load(String json) {
        return GsonUtil.fromJson(json, Recommendation.class);
    }

    public static Recommendation from(Map<String, Object> data) {
        Recommendation rec = GsonUtil.convert(data, Recommendation.class);
        if (rec == null) {
            return null;
        }
        // Works on a shallow copy so removing keys leaves the caller's map intact.
        // lastModifiedTime is removed whatever its type, but only a Number is read as epoch
        // milliseconds and turned into a Date.
        Map<String, Object> values = new HashMap<>(data);
        Object lastModified = values.remove("lastModifiedTime");
        if (lastModified instanceof Number) {
            Number value = (Number) lastModified;
            rec.setLastModifiedTime(new Date(value.longValue()));
        }
        // Every other key, configurations included, stays behind as content. Example: {id:r1,
        // status:Open, lastModifiedTime:1000, title:x} sets the date to 1000 ms and content to
        // {"title":"x"}; if nothing is left, content keeps what the conversion gave it.
        String[] fields = new String[]{"id", "bundleId", "status", "userRating", "feedback", "userComment"};
        for (String field : fields) {
            values.remove(field);
        }
        if (!values.isEmpty()) {
            rec.setContent(GsonUtil.toJson(values));
        }
        return rec;
    }

    public Map<String, Object> toMap() {
        // Starts from the parsed content so extra keys round-trip, then puts the typed fields on
        // top, overwriting any same-named key from content; lastModifiedTime goes in as a Date,
        // not as a number.
        Map<String, Object> result = content != null ?
                GsonUtil.fromJson(content, HashMap.class) :
                new HashMap<String, Object>();
        result.put("id", id);
        result.put("bundleId", bundleId);
        result.put("status", status);
        result.put("lastModifiedTime", lastModifiedTime);
        result.put("userRating", userRating);
        result.put("userComment", feedback);
        if (configurations != null) {
            List<Map<String, Object>> configurationsMap = GsonUtil.convert(configurations, ArrayList.class);
            if (configurationsMap != null) {
                result.put("configurations", configurationsMap);
            }
        }
        return result;
    }

    private transient Map<String, Object> contentProperties;

    /**
     * Parses content at most once per value and answers later lookups from the cache; returns null
     * when there is no content or the key is missing.
     */
    public Object getContentProperty(String key) {
        if (contentProperties == null && content != null) {
            contentProperties = GsonUtil.fromJson(content, HashMap.class);
        }
        if (contentProperties == null) {
            return null;
        }
        return contentProperties.get(key);
    }

    public List<RecommendationConfiguration> loadConfigurationsFromContent() {
        if (content == null) {
            return null;
        }
        Map<String, Object> contentMap = GsonUtil.fromJson(content, HashMap.class);
        if (!contentMap.containsKey("configurations")) {
            return null;
        }
        RecommendationConfiguration[] configs =
                GsonUtil.convert(contentMap.get("configurations"), RecommendationConfiguration[].class);
        // Reads the configurations entry kept in content by from, not the configurations field,
        // and returns a new mutable list, or null when content or that entry is absent.
        return configs == null ? null : new ArrayList<>(Arrays.asList(configs));
    }
}
