/*
 * Holds one capture request as read from or written to JSON through Gson, with the annotation
 * names fixing the wire keys. The constructor sets only the agent, case, command and service map,
 * and isValid checks that these four are present. The other fields arrive through setters or
 * deserialization. Getters add defaults and normalization: case numbers lose any dotted suffix,
 * the script version falls back to a fixed value, and diagnostics services pass through
 * ServicesResource normalization on every read.
 */
package com.welridor.support.tools.server.state;

import com.google.gson.annotations.SerializedName;
import com.welridor.support.tools.server.api.client.ServicesResource;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Request {

  /**
   * Returned by getScriptVersion when no version was set or the version is empty.
   */
  public static final String DEFAULT_SCRIPT_VERSION = "1.0.0";

  @SerializedName("agentId")
  private final String agentId;

  @SerializedName("caseNumber")
  private final String caseNumber;

  @SerializedName("command")
  private final String command;

  /**
   * Maps each service name to the set of component names requested for it.
   */
  @SerializedName("services")
  private Map<String, Set<String>> serviceMap;

  @SerializedName("diagnostics_services")
  private Set<String> diagnosticsServices;

  @SerializedName("application_services")
  private Set<String> applicationServices;

  @SerializedName("appId")
  private String appId;

  @SerializedName("agent_capture_level")
  private String level;

  @SerializedName("anonymize")
  private boolean anonymize;

  @SerializedName("request_key")
  private String requestKey;

  @SerializedName("executed_commands")
  private List<String> executedCommands;

  @SerializedName("script_version")
  private String scriptVersion;

  public Request(String agentId, Map<String, Set<String>> serviceMap, String caseNumber, String command) {
    this.agentId = agentId;
    this.caseNumber = caseNumber;
    this.command = command;
    this.serviceMap = serviceMap;
  }

  public boolean isValid() {
    return agentId != null && caseNumber != null && command != null && serviceMap != null;
  }

  public String getAgentId() {
    return agentId;
  }

  /**
   * Returns the map's key set, which is backed by the map, or an empty set when no map was given.
   */
  public Set<String> getServices() {
    if (serviceMap == null) {
      return Collections.emptySet();
    }
    return serviceMap.keySet();
  }

  /**
   * Membership and lookup use serviceName as passed; the normalized form only decides the empty
   * check, which returns null just like an unknown service does.
   */
  public Set<String> getComponents(String serviceName) {
    String normalizedServiceName = ServicesResource.normalizeServiceNames(serviceName);
    if (StringUtils.isEmpty(normalizedServiceName) || !serviceMap.containsKey(serviceName)) {
      return null;
    }

    return serviceMap.get(serviceName);
  }

  public String getCaseNumber() {
    // Keeps the text before the first dot, so "12345.2" becomes "12345"; StringUtils.split drops
    // empty tokens, so ".5" gives "5".
    if (caseNumber != null && caseNumber.contains(".")) {
      return StringUtils.split(caseNumber, ".")[0];
    }
    return caseNumber;
  }

  public String getCommand() {
    return command;
  }

  public String getLevel() {
    return level;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public boolean isAnonymize() {
    return anonymize;
  }

  public void setAnonymize(boolean anonymize) {
    this.anonymize = anonymize;
  }

  public String getRequestKey() {
    return requestKey;
  }

  public void setRequestKey(String requestKey) {
    this.requestKey = requestKey;
  }

  public List<String> getExecutedCommands() {
    return executedCommands;
  }

  public void setExecutedCommands(List<String> executedCommands) {
    this.executedCommands = executedCommands;
  }

  public String getScriptVersion() {
    return !StringUtils.isEmpty(scriptVersion) ? scriptVersion : DEFAULT_SCRIPT_VERSION;
  }

  public void setScriptVersion(String scriptVersion) {
    this.scriptVersion = scriptVersion;
  }

  public Set<String> getDiagnosticsServices() {
    return ServicesResource.normalizeServiceNames(diagnosticsServices);
  }

  public void setDiagnosticsServices(Set<String> diagnosticsServices) {
    this.diagnosticsServices = diagnosticsServices;
  }

  public Set<String> getApplicationServices() {
    return applicationServices;
  }

  public void setApplicationServices(Set<String> applicationServices) {
    this.applicationServices = applicationServices;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }
}
