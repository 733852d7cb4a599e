/*
 * Mutable metadata for a recommendations result: the bundle id and date it came from and a
 * staleness flag, held without checks and serialized under meta by Recommendations.
 */
package com.welridor.support.tools.server.state;

import java.util.Date;

public class RecommendationsMetadata {
    private String bundleId;
    private Date bundleDate;
    private boolean isRecommendationsStale;

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public Date getBundleDate() {
        return bundleDate;
    }

    public void setBundleDate(Date bundleDate) {
        this.bundleDate = bundleDate;
    }

    public boolean isRecommendationsStale() {
        return isRecommendationsStale;
    }

    public void setRecommendationsStale(boolean isRecommendationsStale) {
        this.isRecommendationsStale = isRecommendationsStale;
    }
}
