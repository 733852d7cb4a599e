/*
 * Holds sets of service and host names; hosts can be replaced whole or added one at a time.
 */
package com.welridor.support.tools.server.state;

import java.util.HashSet;
import java.util.Set;

public class Diagnostics {
  private Set<String> services;
  private Set<String> hosts;

  public Set<String> getServices() {
    return services;
  }

  public void setServices(Set<String> services) {
    this.services = services;
  }

  public Set<String> getHosts() {
    return hosts;
  }

  public void setHosts(Set<String> hosts) {
    this.hosts = hosts;
  }

  public void addHost(String host) {
    // Creates the set lazily, so the first addHost works even if setHosts was never called.
    if (hosts == null) {
      hosts = new HashSet<>();
    }
    hosts.add(host);
  }
}
