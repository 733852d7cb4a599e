/*
 * A mutable result that pairs a numeric code and a bundle state with a message. The message can be
 * plain text, a message ID plus a map of values to interpolate, or both. Fields stay null or zero
 * until set, and the map is stored by reference.
 */
package com.welridor.support.tools.server.state;

import com.welridor.support.tools.server.BundleState;

import java.util.Map;

public class CheckForRecommendationsResult {
    private int code;
    private BundleState state;
    private String message;
    private String messageId;
    private Map<String, Object> interpolations;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public BundleState getState() {
        return state;
    }

    public void setState(BundleState state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Map<String, Object> getInterpolations() {
        return interpolations;
    }

    public void setInterpolations(Map<String, Object> interpolations) {
        this.interpolations = interpolations;
    }
}
