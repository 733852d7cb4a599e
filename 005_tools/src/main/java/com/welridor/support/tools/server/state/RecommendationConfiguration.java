/*
 * Plain mutable bean of eight string values describing one configuration property, with no logic
 * or checks; Recommendation converts lists of it to and from maps and JSON through GsonUtil.
 */
package com.welridor.support.tools.server.state;

public final class RecommendationConfiguration {
    /**
     * Every value, including configured, evaluated and recommended, is held as a String and no
     * setter parses, compares or links them, so any such rule is left to callers.
     */
    private String property;
    private String configFile;
    private String ambariConfType;
    private String configured;
    private String evaluated;
    private String recommended;
    private String beforeApply;
    private String beforeRevert;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getConfigFile() {
        return configFile;
    }

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    public String getAmbariConfType() {
        return ambariConfType;
    }

    public void setAmbariConfType(String ambariConfType) {
        this.ambariConfType = ambariConfType;
    }

    public String getConfigured() {
        return configured;
    }

    public void setConfigured(String configured) {
        this.configured = configured;
    }

    public String getEvaluated() {
        return evaluated;
    }

    public void setEvaluated(String evaluated) {
        this.evaluated = evaluated;
    }

    public String getRecommended() {
        return recommended;
    }

    public void setRecommended(String recommended) {
        this.recommended = recommended;
    }

    public String getBeforeApply() {
        return beforeApply;
    }

    public void setBeforeApply(String beforeApply) {
        this.beforeApply = beforeApply;
    }

    public String getBeforeRevert() {
        return beforeRevert;
    }

    public void setBeforeRevert(String beforeRevert) {
        this.beforeRevert = beforeRevert;
    }
}
