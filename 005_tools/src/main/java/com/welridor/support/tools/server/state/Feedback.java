/*
 * A mutable record of one feedback entry tied to an instance, a rule and a bundle. It carries an
 * action and a group, an auto-apply flag, a numeric rating, a comment and a creation time.
 */
package com.welridor.support.tools.server.state;

import com.google.gson.annotations.SerializedName;

import org.codehaus.jackson.annotate.JsonProperty;

public class Feedback {
    private String instanceId;
    private String ruleId;
    private String bundleId;
    private String action;
    private String group;
    private boolean autoApply;
    /**
     * Zero when never set; this class puts no range on the rating.
     */
    private int userRating;
    /**
     * Annotated for both Gson and Jackson, so the comment text is read and written under the JSON
     * key userComment in either library, while Java code reaches it as feedback.
     */
    @SerializedName("userComment")
    @JsonProperty("userComment")
    private String feedback;
    /**
     * A primitive long, so it reads 0 when never set; this class does not fix its unit.
     */
    private long createDate;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isAutoApply() {
        return autoApply;
    }

    public void setAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
    }

    public int getUserRating() {
        return userRating;
    }

    public void setUserRating(int userRating) {
        this.userRating = userRating;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }
}
