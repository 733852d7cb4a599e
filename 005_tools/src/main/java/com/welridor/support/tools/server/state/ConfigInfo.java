/*
 * Mutable settings holder bound to JSON by Jackson, where each private field carries the JSON key
 * it reads and writes, so the wire names differ from the Java names. The getters and setters only
 * copy values in and out without checking them. A key absent from the input leaves its field at
 * the initializer value: null for the two strings, false for the three flags and 0 for the
 * timeout.
 */
package com.welridor.support.tools.server.state;

import org.codehaus.jackson.annotate.JsonProperty;

public class ConfigInfo {

    @JsonProperty("ssh_key")
    private String sshKey = null;

    @JsonProperty("passwordless_ssh_enabled")
    private boolean allowPasswordlessSsh = false;

    @JsonProperty("CORS_enabled")
    private boolean httpCORSEnabled = false;

    @JsonProperty("ssl_enabled")
    private boolean sslEnabled = false;

    @JsonProperty("capture_level")
    private String captureLevel = null;

    /**
     * The JSON key is capture_timeout while the Java name speaks of request processing; the long
     * is stored as given with no range check, so 0 or a negative number passes through.
     */
    @JsonProperty("capture_timeout")
    private long requestProcessingTimeoutInSeconds = 0;

    public String getSshKey() {
        return sshKey;
    }

    public void setSshKey(String sshKey) {
        this.sshKey = sshKey;
    }

    public boolean isAllowPasswordlessSsh() {
        return allowPasswordlessSsh;
    }

    public void setAllowPasswordlessSsh(boolean allowPasswordlessSsh) {
        this.allowPasswordlessSsh = allowPasswordlessSsh;
    }

    public boolean isHttpCORSEnabled() {
        return httpCORSEnabled;
    }

    public void setHttpCORSEnabled(boolean httpCORSEnabled) {
        this.httpCORSEnabled = httpCORSEnabled;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public String getCaptureLevel() {
        return captureLevel;
    }

    public void setCaptureLevel(String captureLevel) {
        this.captureLevel = captureLevel;
    }

    public long getRequestProcessingTimeoutInSeconds() {
        return requestProcessingTimeoutInSeconds;
    }

    public void setRequestProcessingTimeoutInSeconds(long requestProcessingTimeoutInSeconds) {
        this.requestProcessingTimeoutInSeconds = requestProcessingTimeoutInSeconds;
    }
}
