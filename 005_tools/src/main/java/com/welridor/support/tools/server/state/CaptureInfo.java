/*
 * A mutable holder for the settings of one capture. It holds a case number, the services and
 * agents to include, an application ID with its own service set, and a metrics window given as
 * granularity, start, end and time zone. All values are stored and returned as given; nothing here
 * checks, parses or copies them.
 */
package com.welridor.support.tools.server.state;

import java.util.Set;

public class CaptureInfo {
  private String caseNumber;
  private Set<String> services;
  private Set<String> agents;
  private String applicationId;
  private Set<String> applicationServices;
  private String metricsGranularity;
  /**
   * Start and end are kept as strings next to the time zone; this class neither parses them nor
   * checks that the start comes before the end.
   */
  private String metricsStartTime;
  private String metricsEndTime;
  private String timeZone;

  public String getCaseNumber() {
    return caseNumber;
  }

  public void setCaseNumber(String caseNumber) {
    this.caseNumber = caseNumber;
  }

  public Set<String> getServices() {
    return services;
  }

  public void setServices(Set<String> services) {
    this.services = services;
  }

  public Set<String> getAgents() {
    return agents;
  }

  public void setAgents(Set<String> agents) {
    this.agents = agents;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public Set<String> getApplicationServices() {
    return applicationServices;
  }

  public void setApplicationServices(Set<String> applicationServices) {
    this.applicationServices = applicationServices;
  }

  public String getMetricsGranularity() {
    return metricsGranularity;
  }

  public void setMetricsGranularity(String metricsGranularity) {
    this.metricsGranularity = metricsGranularity;
  }

  public String getMetricsStartTime() {
    return metricsStartTime;
  }

  public void setMetricsStartTime(String metricsStartTime) {
    this.metricsStartTime = metricsStartTime;
  }

  public String getMetricsEndTime() {
    return metricsEndTime;
  }

  public void setMetricsEndTime(String metricsEndTime) {
    this.metricsEndTime = metricsEndTime;
  }

  public String getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }
}
