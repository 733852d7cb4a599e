/*
 * JPA entity for one row of HST_RECOMMENDATION_HISTORY, keyed by an event id and recommendation id
 * pair. It holds the recommendation content, the action taken, two timestamps, the owning bundle
 * and an optional parent action. It also declares a result-set mapping that lets a native query
 * return each history row together with a FeedbackEntity built from aliased columns.
 */
package com.welridor.support.tools.server.entity;

import com.welridor.support.tools.server.state.RecommendationHistoryAction;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EntityResult;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FieldResult;
import javax.persistence.Lob;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name="HST_RECOMMENDATION_HISTORY")
@SqlResultSetMapping(
	    name="RecommendationHistoryAndFeedbackEntity",
	    entities={
	        @EntityResult(entityClass=com.welridor.support.tools.server.entity.RecommendationHistoryEntity.class),
	        @EntityResult(entityClass=com.welridor.support.tools.server.entity.FeedbackEntity.class, fields= {
	        		@FieldResult(name="id", column="f_id"), 
	        		@FieldResult(name="feedback", column="f_comment"),
	        		@FieldResult(name="userRating", column="f_rating")
	        })
	    })
public class RecommendationHistoryEntity {

	@EmbeddedId
	private RecommendationHistoryId id;
	
	// Stored as a CLOB that is required and excluded from updates, so a row's content is fixed
	// once it is persisted.
	@Lob
	@Column(columnDefinition="CLOB NOT NULL", nullable=false, updatable=false)
	private String content;
	
	// Stored by constant name, so renaming a RecommendationHistoryAction constant leaves existing
	// rows unreadable.
	@Enumerated(EnumType.STRING)
	@Column(nullable=false, updatable=false)
	private RecommendationHistoryAction action;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable=false, updatable=false)
	private Date createdTime;
	
	// Unlike createdTime, this timestamp is nullable and updatable, so it can change after insert.
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModifiedTime;
	
	@Column(nullable=false, updatable=false)
	private String bundleId;

	// Has no column constraints, so rows may have no parent action, and the value can be updated.
	private String parentActionId;

	public RecommendationHistoryId getId() {
		return id;
	}

	public void setId(RecommendationHistoryId id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public RecommendationHistoryAction getAction() {
		return action;
	}

	public void setAction(RecommendationHistoryAction action) {
		this.action = action;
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

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getParentActionId() {
		return parentActionId;
	}

	public void setParentActionId(String parentActionId) {
		this.parentActionId = parentActionId;
	}
}
