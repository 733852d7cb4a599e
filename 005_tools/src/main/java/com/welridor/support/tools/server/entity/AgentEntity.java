/*
 * JPA entity mapped to table HST_AGENT, one agent per row keyed by its string id, with its IP
 * address, version, registration status and two timestamps. Its getters and setters are plain
 * field reads and writes with no logic.
 */
package com.welridor.support.tools.server.entity;

import com.welridor.support.tools.server.state.Agent;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "HST_AGENT")
public class AgentEntity {
	@Id
	private String id;
	private String ipAddress;
	private String version;
	/**
	 * Stored as the constant's name (REGISTERED or UNREGISTERED), so renaming a constant leaves
	 * existing rows unreadable as that value.
	 */
	@Enumerated(EnumType.STRING)
	private Agent.AgentStatus status;

	/**
	 * Both dates keep the time of day as well as the date, because TemporalType.TIMESTAMP maps
	 * them to timestamp columns.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModifiedTime;

	/**
	 * Set on its own, apart from lastModifiedTime; nothing in this class keeps the two in step.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date configUpdatedTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Agent.AgentStatus getStatus() {
		return status;
	}

	public void setStatus(Agent.AgentStatus status) {
		this.status = status;
	}

	public Date getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public Date getConfigUpdatedTime() {
		return configUpdatedTime;
	}

	public void setConfigUpdatedTime(Date configUpdatedTime) {
		this.configUpdatedTime = configUpdatedTime;
	}
}
