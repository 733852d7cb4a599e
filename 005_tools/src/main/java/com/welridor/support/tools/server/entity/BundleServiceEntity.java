/*
 * JPA mapping of a service row in HST_BUNDLE_SERVICE that belongs to a bundle and is linked to its
 * agents through the ServiceAgents join table. The unique constraint allows each name and
 * component pair only once within a bundle.
 */
package com.welridor.support.tools.server.entity;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "HST_BUNDLE_SERVICE", uniqueConstraints = { @UniqueConstraint(columnNames = { "name", "component", "bundle_id" }) })
public class BundleServiceEntity {
	@Id
	private String id;
	private String name;
	private String component;

	private BundleEntity bundle;

	@OneToMany
	@JoinTable(name = "ServiceAgents", joinColumns = @JoinColumn(name = "service_id"), inverseJoinColumns = @JoinColumn(name = "agent_id"))
	private Set<AgentEntity> agents;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public BundleEntity getBundle() {
		return bundle;
	}

	public void setBundle(BundleEntity bundle) {
		this.bundle = bundle;
	}

	// Creates an empty set lazily, so callers can add agents without checking for null.
	public Set<AgentEntity> getAgents() {
		if (agents == null) {
			agents = new HashSet<AgentEntity>();
		}
		return agents;
	}

	public void setAgents(Set<AgentEntity> agents) {
		this.agents = agents;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}
}
