/*
 * The agent id and IP are fixed at construction, while the status can change afterwards and is
 * null until set.
 */
package com.welridor.support.tools.server.state;

public class AgentInfo {
  private final String id;
  private final String ip;
  private Agent.AgentStatus status;

  public AgentInfo(String id, String ip) {
    this.id = id;
    this.ip = ip;
  }

  public String getId() {
    return id;
  }

  public String getIp() {
    return ip;
  }

  public Agent.AgentStatus getStatus() {
    return status;
  }

  public void setStatus(Agent.AgentStatus status) {
    this.status = status;
  }
}
