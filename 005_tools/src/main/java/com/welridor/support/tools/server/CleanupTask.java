/*
 * Timer task that removes feedback and recommendation history through their DAOs, using the
 * configured expiry in days. Any Throwable is caught and logged, so no exception escapes to the
 * Timer thread and later scheduled runs still happen.
 */
package com.welridor.support.tools.server;

import com.google.inject.Inject;
import com.welridor.support.tools.server.dao.FeedbackDAO;
import com.welridor.support.tools.server.dao.RecommendationHistoryDAO;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupTask extends TimerTask {

  private static Logger logger = LoggerFactory.getLogger(CleanupTask.class);

  @Inject
  Configuration configuration;
  @Inject
  FeedbackDAO feedbackDAO;
  @Inject
  RecommendationHistoryDAO recommendationHistoryDAO;

  public void run() {
    try {
      executeHistoryAndFeedbackCleanup();
    } catch(Throwable e) {
      logger.error("Problem with running history cleanup task. "+e.getMessage(),e);
    }
  }

  /**
   * Feedback goes first; if its deletion throws, history deletion is skipped for this run.
   */
  private void executeHistoryAndFeedbackCleanup() throws EntityException {
    int expiryInDays = configuration.getRecommendationHistoryExpiryInDays();
    feedbackDAO.deleteAll(expiryInDays);
    recommendationHistoryDAO.deleteAll(expiryInDays);
  }

}
