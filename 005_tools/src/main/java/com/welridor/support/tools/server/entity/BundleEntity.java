/*
 * JPA mapping of a bundle row in HST_BUNDLE. It holds the bundle's path, service, case number,
 * level, token, private key and lifecycle state, the agents linked to it and three timestamps. New
 * instances start anonymized, owned by "admin", and not marked deleted. The metadata field lives
 * only in memory and is never persisted.
 */
package com.welridor.support.tools.server.entity;

import com.welridor.support.tools.server.BundleState;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "HST_BUNDLE")
public class BundleEntity {
	@Id
	private String id;
	private String path;
	private String service;
	private String caseNumber;
	private String level;
	private boolean anonymized = true;
	private String owner = "admin";
	private boolean scriptsProcessed;
	/**
	 * Widened to 2048 characters so a stored key string fits in the column.
	 */
	@Column(length = 2048)
	private String privateKey;
	private String bundleToken;
	/**
	 * Stored as the enum constant's name, so renaming a BundleState constant breaks rows already
	 * saved.
	 */
	@Enumerated(EnumType.STRING)
	private BundleState state;

	/**
	 * Agents are linked through the BundleAgents join table, which holds bundle_id and agent_id
	 * columns.
	 */
	@OneToMany
	@JoinTable(name = "BundleAgents", joinColumns = @JoinColumn(name = "bundle_id"), inverseJoinColumns = @JoinColumn(name = "agent_id"))
	private Set<AgentEntity> agents;

	/**
	 * Transient, so any value set here is lost when the entity is reloaded.
	 */
	@Transient
	private String metadata;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdTime;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModifiedTime;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date completedTime;
	
	/**
	 * A soft-delete flag: setting it keeps the row in the table.
	 */
	private boolean markAsDeleted = false;
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getCaseNumber() {
		return caseNumber;
	}

	public void setCaseNumber(String caseNumber) {
		this.caseNumber = caseNumber;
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

	public Date getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(Date completedTime) {
        this.completedTime = completedTime;
    }

    public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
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

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public boolean isScriptsProcessed() {
		return scriptsProcessed;
	}

	public void setScriptsProcessed(boolean scriptsProcessed) {
		this.scriptsProcessed = scriptsProcessed;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String bundlePrivateKey) {
		this.privateKey = bundlePrivateKey;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	/**
	 * Creates an empty HashSet on first access, so callers and addAgents never see null; agents
	 * equal under AgentEntity's equals are kept once.
	 */
	public Collection<AgentEntity> getAgents() {
		if (agents == null) {
			agents = new HashSet<AgentEntity>();
		}
		return agents;
	}

	public void setAgents(Set<AgentEntity> agents) {
		this.agents = agents;
	}

	/**
	 * Appends to the existing set rather than replacing it; passing null fails in addAll.
	 */
	public void addAgents(Collection<AgentEntity> entities) {
		getAgents().addAll(entities);
	}

	public BundleState getState() {
		return state;
	}

	public void setState(BundleState state) {
		this.state = state;
	}

	public String getBundleToken() {
		return bundleToken;
	}

	public void setBundleToken(String bundleToken) {
		this.bundleToken = bundleToken;
	}

	public boolean isMarkAsDeleted() {
		return markAsDeleted;
	}

	public void setMarkAsDeleted(boolean markAsDeleted) {
		this.markAsDeleted = markAsDeleted;
	}
}
