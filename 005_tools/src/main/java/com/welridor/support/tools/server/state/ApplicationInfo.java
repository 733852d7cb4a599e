/*
 * Mutable pair of an application id and its set of service names; the setter keeps the set it is
 * given rather than a copy.
 */
package com.welridor.support.tools.server.state;

import java.util.Set;

public class ApplicationInfo {
  private String appId;
  private Set<String> services;

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public Set<String> getServices() {
    return services;
  }

  public void setServices(Set<String> services) {
    this.services = services;
  }
}
