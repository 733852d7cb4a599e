/*
 * Immutable snapshot of identifying details and server clock data, which Jackson serializes under
 * the keys named on its getters. The time, UTC offset and zone id are all read once in the
 * constructor, so they describe the moment the object was built, not the moment it is written out.
 */
package com.welridor.support.tools.server.state;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;
import org.codehaus.jackson.annotate.JsonProperty;

public class ContextInfo {
    /**
     * FastDateFormat instances are thread-safe, so one static formatter is shared; it formats in
     * the JVM default time zone and puts no zone marker in the text.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("MM-dd-yyyy HH:mm:ss");

    private final String smartsenseId;
    private final String customerName;
    private final String clusterName;
    private final int numAgents;
    private final String version;
    private final String serverTime;
    private final String serverTimeZone;
    private final String serverTimeZoneId;

    public ContextInfo(String smartsenseId, String customerName, String clusterName, int numAgents, String version) {
        this.smartsenseId = smartsenseId;
        this.customerName = customerName;
        this.clusterName = clusterName;
        this.numAgents = numAgents;
        this.version = version;
        this.serverTime = getCurrentTimeString();
        this.serverTimeZone = getCurrentTimeZone();
        this.serverTimeZoneId = TimeZone.getDefault().getID();
    }

    @JsonProperty("smartsenseId")
    public String getSmartsenseId() {
        return smartsenseId;
    }

    @JsonProperty("customer")
    public String getCustomerName() {
        return customerName;
    }

    @JsonProperty("numAgents")
    public int getNumAgents() {
        return numAgents;
    }

    @JsonProperty("smartsenseVersion")
    public String getVersion() {
        return version;
    }

    @JsonProperty("cluster")
    public String getClusterName() {
        return clusterName;
    }

    @JsonProperty("serverTime")
    public String getServerTime() {
        return serverTime;
    }

    @JsonProperty("serverTimeZone")
    public String getServerTimeZone() {
        return serverTimeZone;
    }

    @JsonProperty("serverTimeZoneId")
    public String getServerTimeZoneId() { return serverTimeZoneId; }

    private static String getCurrentTimeString() {
        return DATE_FORMAT.format(new Date());
    }

    private static String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // getOffset at the current instant includes daylight saving, and the sign is taken before
        // Math.abs so hours and minutes come from a positive second count. Example: -18000000 ms
        // gives 18000 s, hour 5, minute 0, so "UTC-05:00"; 19800000 ms gives hour 5, minute 30, so
        // "UTC+05:30".
        int signOffset = tz.getOffset(System.currentTimeMillis());
        int offset = Math.abs(signOffset) / 1000;
        String sign = signOffset < 0 ? "-" : "+";
        int hour = offset / 3600;
        int minute = (offset % 3600) / 60;
        return String.format("UTC%s%02d:%02d", sign, hour, minute);
    }
}
