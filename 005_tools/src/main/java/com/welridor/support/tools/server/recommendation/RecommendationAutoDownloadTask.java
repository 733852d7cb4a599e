/*
 * Runs on a timer and asks the recommendation gateway to download recommendations for each bundle
 * the DAO returns for the UPLOADED state and the configured expiry in days. Bundles without a
 * private key, or outside the download window, are skipped. run catches every Throwable so that
 * the timer thread keeps running.
 */
package com.welridor.support.tools.server.recommendation;

import com.google.inject.Inject;
import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.entity.BundleEntity;

import java.util.List;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler task to auto download recommendations
 */
public class RecommendationAutoDownloadTask extends TimerTask {
    private static Logger logger = LoggerFactory.getLogger(RecommendationAutoDownloadTask.class);

    @Inject
    BundleDAO bundleDAO;

    @Inject
    RecommendationGateway recommendationGateway;

    @Inject
    Configuration configuration;

    @Override
    public void run() {
        try {
            downloadRecommendations();
        } catch (Throwable e) {
            logger.error("Failed to download recommendations. " + e.getMessage(), e);
        }
    }

    /**
     * Only SystemException is caught here, so the loop moves on to the next bundle. Any other
     * exception leaves the loop and is logged by run.
     */
    protected void proceedWithDownload(BundleEntity bundle) {
        try {
            recommendationGateway.download(bundle);
        } catch (SystemException e) {
            logger.error("Failed to download recommendations for bundle {}. Reason: {}", bundle.getId(), e.getMessage());
        }
    }

    private void downloadRecommendations() {
        int expiryInDays = configuration.getRecommendationAutoDownloadBundleExpiryInDays();
        List<BundleEntity> bundles = bundleDAO.findByStatus(expiryInDays, BundleState.UPLOADED);

        for (BundleEntity bundle : bundles) {
            // isBlank also treats null and whitespace-only keys as missing.
            if (StringUtils.isBlank(bundle.getPrivateKey())) {
                logger.debug("Bundle key missing for {}, skipping recommendations download", bundle.getId());
                continue;
            }
            if (!canDownloadRecommendations(bundle)) {
                logger.debug("Skipping download as the elapsed time is more than 1hr and not of 2hr interval");
                continue;
            }
            proceedWithDownload(bundle);
        }
    }

    /**
     * Counts whole minutes since the bundle was last modified. Up to 60 minutes it always allows a
     * download. After that it allows one only while elapsed % 120 is below the task interval
     * divided by 60, which reads the setting as seconds. Example: an interval of 600 gives 10
     * minutes, so 245 elapsed minutes (245 % 120 = 5) passes and 300 (300 % 120 = 60) does not. An
     * interval under 60 gives 0, so after the first hour it always returns false.
     */
    private boolean canDownloadRecommendations(BundleEntity bundle) {
        //logic to attempt to download recommendations after 2hrs of getting first recommendations for bundle.
        long elapsedTimeInMinutes = (System.currentTimeMillis() - bundle.getLastModifiedTime().getTime()) / (1000 * 60);
        //Exception to 1 hr
        if (elapsedTimeInMinutes <= 60) {
            return true;
        }
        long downloadTaskIntervalMinutes = configuration.getRecommendationAutoDownloadTaskInterval() / 60;
        return (elapsedTimeInMinutes % 120) < downloadTaskIntervalMinutes;
    }
}
