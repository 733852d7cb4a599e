/*
 * Immutable pair of a recommendation entity with its feedback entity, returned together as one
 * value; either part may be null.
 */
package com.welridor.support.tools.server.entity;

public final class RecommendationAndFeedbackEntity {
  private final RecommendationEntity recommendation;
  private final FeedbackEntity feedback;

  public RecommendationAndFeedbackEntity(RecommendationEntity recommendation, FeedbackEntity feedback) {
    this.recommendation = recommendation;
    this.feedback = feedback;
  }

  public RecommendationEntity getRecommendation() {
    return recommendation;
  }

  public FeedbackEntity getFeedback() {
    return feedback;
  }
}
