/*
 * Immutable pair of a recommendation history entity with its feedback entity, returned as one
 * value; either field may be null.
 */
package com.welridor.support.tools.server.entity;

public final class RecommendationHistoryAndFeedbackEntity {
  private final RecommendationHistoryEntity history;
  private final FeedbackEntity feedback;

  public RecommendationHistoryAndFeedbackEntity(RecommendationHistoryEntity history, FeedbackEntity feedback) {
    this.history = history;
    this.feedback = feedback;
  }

  public RecommendationHistoryEntity getHistory() {
    return history;
  }

  public FeedbackEntity getFeedback() {
    return feedback;
  }

}
