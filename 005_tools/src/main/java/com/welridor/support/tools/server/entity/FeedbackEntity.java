/*
 * JPA mapping of one feedback record in HST_FEEDBACK, tied to a recommendation history row through
 * its eventId and recId columns. Every mapped column except sent is marked not updatable. Changes
 * to them after the first insert are never written, so sent is the only field that later merges
 * update.
 */
package com.welridor.support.tools.server.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "HST_FEEDBACK")
public class FeedbackEntity {
  @Id
  private String id;
  /**
   * Both join columns must match the history row's eventId and recId, which are not null and fixed
   * after insert.
   */
  @JoinColumns(value = {
      @JoinColumn(name = "eventId", referencedColumnName = "eventId", nullable = false, updatable = false),
      @JoinColumn(name = "recId", referencedColumnName = "recId", nullable = false, updatable = false) })
  @ManyToOne
  public RecommendationHistoryEntity recommendationHistory;

  @Column(nullable = false, updatable = false)
  private String instanceId;

  @Column(nullable = false, updatable = false)
  private String ruleId;

  @Column(nullable = false, updatable = false)
  private String action;

  @Column(updatable = false)
  private String feedback;

  /**
   * A primitive int, so an unset rating is stored as 0 rather than rejected by the not-null rule.
   */
  @Column(nullable = false, updatable = false)
  private int userRating;

  @Column(updatable = false)
  private String applicationGroup;

  @Column(updatable = false)
  private boolean autoApply;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(nullable = false, updatable = false)
  private Date createdTime;

  @Column(nullable = false, updatable = false)
  private String bundleId;

  /**
   * The only mutable persisted flag, so it can be flipped after the row is saved.
   */
  private boolean sent;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public RecommendationHistoryEntity getRecommendationHistory() {
    return recommendationHistory;
  }

  public void setRecommendationHistory(RecommendationHistoryEntity recommendationHistory) {
    this.recommendationHistory = recommendationHistory;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }

  public String getFeedback() {
    return feedback;
  }

  public void setFeedback(String feedback) {
    this.feedback = feedback;
  }

  public int getUserRating() {
    return userRating;
  }

  public void setUserRating(int userRating) {
    this.userRating = userRating;
  }

  public String getRuleId() {
    return ruleId;
  }

  public void setRuleId(String ruleId) {
    this.ruleId = ruleId;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getApplicationGroup() {
    return applicationGroup;
  }

  public void setApplicationGroup(String applicationGroup) {
    this.applicationGroup = applicationGroup;
  }

  public boolean isAutoApply() {
    return autoApply;
  }

  public void setAutoApply(boolean autoApply) {
    this.autoApply = autoApply;
  }

  public Date getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(Date createdTime) {
    this.createdTime = createdTime;
  }

  public String getBundleId() {
    return bundleId;
  }

  public void setBundleId(String bundleId) {
    this.bundleId = bundleId;
  }

  public boolean isSent() {
    return sent;
  }

  public void setSent(boolean sent) {
    this.sent = sent;
  }
}
