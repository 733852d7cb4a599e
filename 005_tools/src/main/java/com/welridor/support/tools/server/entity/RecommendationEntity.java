/*
 * JPA entity for table HST_RECOMMENDATION. Each recommendation belongs to one bundle, names an
 * instance and a rule, and holds its content and status. The class also declares a result-set
 * mapping that lets a native query return, on each row, a RecommendationEntity paired with a
 * FeedbackEntity.
 */
package com.welridor.support.tools.server.entity;

import com.welridor.support.tools.server.state.RecommendationStatus;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityResult;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FieldResult;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The mapping named RecommendationAndFeedbackEntity reads the recommendation from its own column
 * names. It reads the feedback's id, feedback and userRating from columns f_id, f_comment and
 * f_rating, so a native query that uses it must alias those columns exactly.
 */
@Entity
@Table(name = "HST_RECOMMENDATION")
@SqlResultSetMapping(
	    name="RecommendationAndFeedbackEntity",
	    entities={
	        @EntityResult(entityClass=com.welridor.support.tools.server.entity.RecommendationEntity.class),
	        @EntityResult(entityClass=com.welridor.support.tools.server.entity.FeedbackEntity.class, fields= {
	        		@FieldResult(name="id", column="f_id"),
	        		@FieldResult(name="feedback", column="f_comment"),
	        		@FieldResult(name="userRating", column="f_rating")
	        })
	    })
public class RecommendationEntity {
	@Id
	private String id;

	// Many recommendations may point at one bundle through the bundle_id foreign-key column.
	@ManyToOne
	@JoinColumn(name = "bundle_id")
	private BundleEntity bundle;

	private String instanceId;

	private String ruleId;

	// Content has no length cap because it is stored as a CLOB.
	@Lob
	@Column(columnDefinition = "CLOB")
	private String content;

	// Stored as the constant name of RecommendationStatus.
	@Enumerated(EnumType.STRING)
	private RecommendationStatus status;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModifiedTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public BundleEntity getBundle() {
		return bundle;
	}

	public void setBundle(BundleEntity bundle) {
		this.bundle = bundle;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public RecommendationStatus getStatus() {
		return status;
	}

	public void setStatus(RecommendationStatus status) {
		this.status = status;
	}

	public Date getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
