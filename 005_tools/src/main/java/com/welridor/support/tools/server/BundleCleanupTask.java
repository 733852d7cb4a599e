/*
 * Timer task that removes temporary folders left behind by finished bundles. It asks BundleDAO for
 * bundles that are canceled, failed, completed or timed out. For each bundle whose creation time
 * is older than the agent request processing timeout, it deletes the id, id_upload and
 * id_assembler directories under the configured tmp directory.
 */
package com.welridor.support.tools.server;

import com.google.inject.Inject;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.entity.BundleEntity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleCleanupTask extends TimerTask {
    private static Logger logger = LoggerFactory.getLogger(BundleCleanupTask.class);

    @Inject
    BundleDAO bundleDAO;
    @Inject
    Configuration config;

    @Override
    public void run() {

        try {
            // Catching Throwable keeps run from throwing, since an exception escaping a
            // java.util.Timer task ends the timer thread and its other tasks.
            execute();
        } catch (Throwable e) {
            logger.error("Problem with bundle cleanup task. " + e.getMessage(), e);
        }
    }

    private void execute() throws IOException {
        cleanupTempFolder();
    }

    private void cleanupTempFolder() throws IOException {
        List<BundleEntity> entities = bundleDAO.find(-1, new BundleState[]{
                BundleState.CANCELED, BundleState.FAILED, BundleState.COMPLETED, BundleState.TIMED_OUT
        });
        if (entities.isEmpty()) {
            logger.debug("No bundles found for cleanup.");
            return;
        }
        // The timeout is converted from seconds to milliseconds; the long literal keeps the
        // multiplication from overflowing int.
        long processingTimeout = config.getAgentRequestProcessingTimeout() * 1000L;
        for (BundleEntity entity : entities) {
            // With a 600-second timeout and creation at time T, the bundle is skipped until the
            // current time reaches T + 600000 ms.
            if (System.currentTimeMillis() < entity.getCreatedTime().getTime() + processingTimeout) {
                continue;
            }
            cleanupTempFolder(entity.getId());
        }
    }

    private void cleanupTempFolder(String key) {
        cleanupTempFolder(config.getTmpDirectory(), key);
    }

    public static void cleanupTempFolder(String parent, String key) {
        File tempDir = new File(parent);
        // For key "b1" the candidates are b1, b1_upload and b1_assembler.
        List<String> folders = Arrays.asList(key, key + "_upload", key + "_assembler");
        for (String folder: folders) {
            File path = new File(tempDir, folder);
            // Missing paths and plain files are skipped; only directories are deleted.
            if (!path.exists() || !path.isDirectory()) {
                continue;
            }
            // deleteQuietly swallows failures, so a folder that cannot be removed is retried on
            // the next run.
            FileUtils.deleteQuietly(path);
        }
    }
}
