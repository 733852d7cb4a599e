/*
 * Actions recorded in recommendation history, with a lookup from a RecommendationStatus to the
 * action that corresponds to it.
 */
package com.welridor.support.tools.server.state;

import java.util.HashMap;
import java.util.Map;

public enum RecommendationHistoryAction {
    APPLY, REVERT, DEFER, IGNORE, REOPEN;

    private static Map<RecommendationStatus, RecommendationHistoryAction> RECOMMENDATION_STATUS_TO_ACTION_MAP;

    static {
        RECOMMENDATION_STATUS_TO_ACTION_MAP = new HashMap<>();
        RECOMMENDATION_STATUS_TO_ACTION_MAP.put(RecommendationStatus.APPLIED, RecommendationHistoryAction.APPLY);
        RECOMMENDATION_STATUS_TO_ACTION_MAP.put(RecommendationStatus.DEFERRED, RecommendationHistoryAction.DEFER);
        RECOMMENDATION_STATUS_TO_ACTION_MAP.put(RecommendationStatus.IGNORED, RecommendationHistoryAction.IGNORE);
        RECOMMENDATION_STATUS_TO_ACTION_MAP.put(RecommendationStatus.REVERTED, RecommendationHistoryAction.REVERT);
        RECOMMENDATION_STATUS_TO_ACTION_MAP.put(RecommendationStatus.OPEN, RecommendationHistoryAction.REOPEN);
    }

    /**
     * Each of the five statuses has one entry, with OPEN mapping to REOPEN; a null status finds no
     * entry in the HashMap and yields null.
     */
    public static RecommendationHistoryAction map(RecommendationStatus status) {
        return RECOMMENDATION_STATUS_TO_ACTION_MAP.get(status);
    }
}
