/*
 * JPA entity for table HST_REQUEST: one request sent to one agent, with its case, service,
 * command, level, anonymization flag, path, status, report and timestamps. Two service lists are
 * each kept as a comma-joined string in a single column. The *Set accessors convert through the
 * private toSet and fromSet helpers, so callers work with ordered sets while the table holds text.
 */
package com.welridor.support.tools.server.entity;

import com.welridor.support.tools.server.state.Agent;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "HST_REQUEST")
public class RequestEntity {
	@Id
	private String id;
	private String requestKey;

	/**
	 * Many requests can reference one agent through the agent_id column.
	 */
	@ManyToOne
	@JoinColumn(name = "agent_id")
	private AgentEntity agent;

	private String caseNumber;
	private String service;
	private String command;
	private String level;
	private boolean anonymized;
	private String path;
	private String diagnosticsServices;
	private String appId;
	private String applicationServices;

	@Enumerated(EnumType.STRING)
	private Agent.RequestStatus status;

	@Lob
	@Column(columnDefinition = "CLOB")
	private String report;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdTime;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModifiedTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRequestKey() {
		return requestKey;
	}

	public void setRequestKey(String requestKey) {
		this.requestKey = requestKey;
	}

	public AgentEntity getAgent() {
		return agent;
	}

	public void setAgent(AgentEntity agent) {
		this.agent = agent;
	}

	/**
	 * Returns null rather than failing when no agent is linked.
	 */
	public String getAgentId() {
		return agent == null ? null : agent.getId();
	}

	public String getCaseNumber() {
		return caseNumber;
	}

	public void setCaseNumber(String caseNumber) {
		this.caseNumber = caseNumber;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public boolean isAnonymized() {
		return anonymized;
	}

	public void setAnonymized(boolean anonymized) {
		this.anonymized = anonymized;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDiagnosticsServices() {
		return diagnosticsServices;
	}

	/**
	 * Builds a fresh set on every call, so adding to the returned set leaves the stored string
	 * unchanged; call setDiagnosticsServicesSet to persist a change.
	 */
	public Set<String> getDiagnosticsServicesSet() {
		return toSet(diagnosticsServices);
	}

	public void setDiagnosticsServicesSet(Set<String> services) {
		this.diagnosticsServices = fromSet(services);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Same conversion as the diagnostics list. The raw applicationServices string has no getter or
	 * setter here, so this pair is the only way in or out.
	 */
	public Set<String> getApplicationServicesSet() {
		return toSet(applicationServices);
	}

	public void setApplicationServicesSet(Set<String> services) {
		this.applicationServices = fromSet(services);
	}

	public Agent.RequestStatus getStatus() {
		return status;
	}

	public void setStatus(Agent.RequestStatus status) {
		this.status = status;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public Date getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	/**
	 * Splits on commas and keeps first-seen order while dropping duplicates, so "a,b,a" gives [a,
	 * b]. A null or blank string gives an empty set. StringUtils.split also skips empty tokens, so
	 * "a,,b" gives [a, b], but it does not trim, so "a, b" gives [a, " b"].
	 */
	private static Set<String> toSet(String services) {
		Set<String> result = new LinkedHashSet<String>();
		if (StringUtils.isNotBlank(services)) {
			result.addAll(Arrays.asList(StringUtils.split(services, ",")));
		}
		return result;
	}

	/**
	 * Returns null for null or empty input, so an empty list is stored as a null column. Otherwise
	 * it joins in the set's iteration order, so {x, y} becomes "x,y". A value must contain no
	 * comma to come back unchanged through toSet.
	 */
	private static String fromSet(Set<String> services) {
		if (services == null || services.isEmpty()) {
			return null;
		}
		return StringUtils.join(services, ",");
	}
}
