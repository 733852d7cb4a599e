/*
 * Keeps a BundleErrorReport of per-agent error text that lives as collection_errors.json in a
 * bundle's meta directory. load merges an existing file into the in-memory report, update adds one
 * agent's text, and save writes the whole report back as JSON. Calling load before update and save
 * keeps earlier entries from being lost when the file is overwritten.
 */
package com.welridor.support.tools.server;

import com.welridor.support.tools.server.state.BundleErrorReport;
import com.welridor.support.tools.server.util.GsonUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleErrorReporter {
    public static final String REPORTER_FILENAME = "collection_errors.json";

    private static Logger logger = LoggerFactory.getLogger(BundleErrorReporter.class);

    private BundleErrorReport errorReport = new BundleErrorReport();

    public static String getReporterFilename() {
        return REPORTER_FILENAME;
    }

    public BundleErrorReport getErrorReport() {
        return errorReport;
    }

    /**
     * A missing, unreadable or unparsable file leaves the report unchanged; errors are logged and
     * never thrown.
     */
    public void load(File metaDir) {
        File reportFile = new File(metaDir, REPORTER_FILENAME);
        if (!reportFile.exists()) {
            logger.trace("Bundle error report file does not exist. Nothing to load.");
            return;
        }
        BundleErrorReport report = null;
        try {
            String data = FileUtils.readFileToString(reportFile);
            report = GsonUtil.fromJson(data, BundleErrorReport.class);
        } catch (Exception e) {
            logger.info("Failed to load existing bundle error report.", e);
            report = null;
        }
        if (report != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("Loading data from the existing bundle error report {}.", reportFile);
            }
            // Data is copied into the existing object rather than replacing the field, so
            // references obtained from getErrorReport stay current.
            errorReport.copy(report);
        }
    }

    public void update(String agentId, String report) {
        if (logger.isTraceEnabled()) {
            logger.trace("Updating bundle error report for agent {} with {}", agentId, report);
        }
        errorReport.add(agentId, report);
    }

    /**
     * Creates the meta directory if needed and overwrites any existing report file; write failures
     * become a BundleException.
     */
    public void save(File metaDir) throws BundleException {
        if (!metaDir.exists()) {
            metaDir.mkdirs();
        }
        File reportFile = new File(metaDir, REPORTER_FILENAME);
        if (logger.isTraceEnabled()) {
            logger.trace("Saving bundle error report to {}", reportFile);
        }
        try {
            FileUtils.writeStringToFile(reportFile, GsonUtil.toJson(errorReport));
        } catch (Exception e) {
            throw new BundleException(e);
        }
    }
}
