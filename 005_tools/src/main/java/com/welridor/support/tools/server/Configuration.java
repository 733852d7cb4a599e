/*
 * Keeps the server's settings in one Properties object and turns raw values into typed settings.
 * The constructor loads the class-path defaults and then lays the values of the config file over
 * them key by key, so a key missing from the file keeps its default. Each typed getter reads its
 * key through getString, which treats blank values as unset and trims the rest. It falls back to a
 * hard-coded default when the key is unset or cannot be parsed; String getters without a default
 * return null instead.
 */
package com.welridor.support.tools.server;

import com.google.inject.Singleton;
import com.welridor.smartsense.anonymization.crypto.CryptoException;
import com.welridor.smartsense.commons.config.SecurityConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HST server's settings. The defaults ship on the class path as hst-server.ini; the values of
 * /etc/hst/conf/hst-server.ini (or of the file the hst.server.config system property names) override them.
 */
@Singleton
public class Configuration implements SecurityConfig {
  private static final Logger logger = LoggerFactory.getLogger(Configuration.class);

  /**
   * Used when the system property named by CONFIG_FILE_PROPERTY is not set.
   */
  public static final String CONFIG_FILE = "/etc/hst/conf/hst-server.ini";
  public static final String CONFIG_FILE_PROPERTY = "hst.server.config";
  /**
   * The leading slash makes getResourceAsStream resolve this from the class-path root rather than
   * from this class's package.
   */
  public static final String DEFAULT_CONFIG_RESOURCE = "/hst-server.ini";

  /**
   * Keys take the section.key form built by the ini reader, e.g. server.version is the key version
   * under [server].
   */
  public static final String SERVER_VERSION = "server.version";
  public static final String TMP_DIR = "server.tmp.dir";
  public static final String STORAGE_DIR = "server.storage.dir";
  public static final String UPLOAD_PERMITS = "server.upload.permits";
  public static final String UPLOAD_INITIATE_TIMEOUT = "server.upload.initiate.timeout";
  public static final String DATA_TRANSFER_BUFFER_SIZE = "server.data.transfer.buffer.size";
  public static final String PASSWORDLESS_SSH_ENABLED = "server.ssh.passwordless.enabled";
  public static final String CLIENT_SSH_KEY_PATH = "server.ssh.key.path";
  public static final String ACCOUNT_NAME = "customer.account.name";
  public static final String SMARTSENSE_ID = "customer.smartsense.id";
  public static final String NOTIFICATION_EMAIL = "customer.notification.email";
  public static final String FLEX_SUBSCRIPTION_ID = "customer.flex.subscription.id";
  public static final String CLUSTER_NAME = "cluster.name";
  public static final String AGENT_REQUEST_PROCESSING_TIMEOUT = "agent.request.processing.timeout";
  public static final String AGENT_REQUEST_SYNCUP_INTERVAL = "agent.request.syncup.interval";
  public static final String BUNDLE_VERSION = "bundle.version";
  public static final String BUNDLE_MONITOR_INTERVAL = "bundle.monitor.interval";
  public static final String BUNDLE_BATCH_SIZE = "bundle.batch.size";
  public static final String BUNDLE_ALERT_PROGRESS_TIMEOUT_PERCENT = "bundle.alert.progress.timeout.percent";
  public static final String BUNDLE_MIN_RETENTION_DAYS = "bundle.min.retention.days";
  public static final String BUNDLE_MIN_FORCE_PURGE_RETENTION_DAYS = "bundle.min.force.purge.retention.days";
  public static final String BUNDLE_PURGE_THREADPOOL_SIZE = "bundle.purge.threadpool.size";
  public static final String BUNDLE_VALIDITY_DAYS = "bundle.validity.days";
  public static final String BUNDLE_KEEP_UPLOADED = "bundle.keep.uploaded";
  public static final String BUNDLE_MERGE = "bundle.merge";
  public static final String CLIENT_KEYS_DIR = "gateway.client.keys.dir";
  public static final String CLIENT_REGISTRATION_RESET_ENABLED = "gateway.client.registration.reset.enabled";
  public static final String GATEWAY_UPLOAD_THREADPOOL_SIZE = "gateway.upload.threadpool.size";
  public static final String GATEWAY_MAX_RETRY_ATTEMPTS = "gateway.max.retry.attempts";
  public static final String GATEWAY_RETRY_INTERVAL_INCREMENT = "gateway.retry.interval.increment";
  public static final String ANONYMIZATION_PRIVATE_KEY = "security.anonymization.private.key";
  public static final String ANONYMIZATION_SHARED_KEY = "security.anonymization.shared.key";
  public static final String ENCRYPTION_FILE_SIZE_METHOD = "security.encryption.file.size.method";
  public static final String ENCRYPTION_FILE_SIZE_BUFFER = "security.encryption.file.size.buffer";
  public static final String RECOMMENDATION_EXPIRY_DAYS = "recommendation.expiry.days";
  public static final String RECOMMENDATION_HISTORY_EXPIRY_DAYS = "recommendation.history.expiry.days";
  public static final String RECOMMENDATION_AUTO_DOWNLOAD_TASK_INTERVAL = "recommendation.auto.download.task.interval";
  public static final String RECOMMENDATION_AUTO_DOWNLOAD_BUNDLE_EXPIRY_DAYS = "recommendation.auto.download.bundle.expiry.days";
  public static final String FEEDBACK_PUSH_MAX_ENTRIES = "recommendation.feedback.push.max.entries";
  public static final String MANAGEMENT_UPDATES_DIR = "management.updates.dir";

  /**
   * Defaults merged with the file's values; getProperties hands out this same object, so changes
   * made through it show up in every later getter call.
   */
  private final Properties properties;

  public Configuration() {
    properties = readDefaults();
    // A missing file is not an error: the defaults are used alone and the path is logged.
    File file = new File(System.getProperty(CONFIG_FILE_PROPERTY, CONFIG_FILE));
    if (file.exists()) {
      // putAll replaces default values key by key; keys found only in the defaults stay.
      properties.putAll(readConfigFile(file));
    } else {
      logger.info("Server configuration {} not found, using the defaults.", file);
    }
  }

  /**
   * Reads an ini file: the key of each "key=value" line under a "[section]" becomes "section.key".
   */
  public static Properties readConfigFile(File file) {
    return com.welridor.smartsense.anonymization.Configuration.readConfig(file.getPath());
  }

  private static Properties readDefaults() {
    // A missing resource gives null rather than an exception, so the configuration falls back to
    // an empty set of defaults.
    InputStream in = Configuration.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE);
    if (in == null) {
      logger.warn("Default server configuration {} not found on the class path.", DEFAULT_CONFIG_RESOURCE);
      return new Properties();
    }
    // A read error is logged and also gives empty defaults; the finally block closes the stream on
    // both outcomes.
    try {
      return com.welridor.smartsense.anonymization.Configuration.readConfig(
          IOUtils.readLines(in, StandardCharsets.UTF_8), DEFAULT_CONFIG_RESOURCE);
    } catch (IOException e) {
      logger.error("Failed to read default server configuration. Reason: {}", e.getMessage());
      return new Properties();
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  public Properties getProperties() {
    return properties;
  }

  /**
   * Returns a fresh copy, so a caller can change it without touching the settings.
   */
  public Properties getAllProperties() {
    Properties all = new Properties();
    all.putAll(properties);
    return all;
  }

  /**
   * Returns the raw value, untrimmed, or null when the key is absent; unlike the typed getters,
   * blank values come back as they are.
   */
  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  /**
   * Writes a key to the given file, creating its folder if needed.
   */
  public void saveKey(String path, String key) {
    try {
      // writeStringToFile replaces any existing content of the file; an IOException is rethrown as
      // CryptoException with the path in its message.
      FileUtils.writeStringToFile(new File(path), key, StandardCharsets.UTF_8);
      logger.info("Key saved to {}", path);
    } catch (IOException e) {
      throw new CryptoException("Failed to save key to " + path, e);
    }
  }

  private String getString(String key) {
    // Blank or whitespace-only values count as unset: "  " gives null and " /tmp " gives "/tmp".
    String value = properties.getProperty(key);
    return StringUtils.isBlank(value) ? null : value.trim();
  }

  private String getString(String key, String defaultValue) {
    String value = getString(key);
    return value == null ? defaultValue : value;
  }

  /**
   * Parses the trimmed value, e.g. " 42 " gives 42; "abc" or "3.5" logs a warning and gives
   * defaultValue, and an unset key gives it as well but without a warning.
   */
  private int getInt(String key, int defaultValue) {
    String value = getString(key);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      logger.warn("Invalid value '{}' for {}, using {}", value, key, defaultValue);
      return defaultValue;
    }
  }

  private boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key);
    // Boolean.parseBoolean gives true only for "true" in any letter case; any other set value,
    // e.g. "yes", gives false rather than the default.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /**
   * The hard-coded defaults below apply only when the key is unset or blank in both the class-path
   * defaults and the file.
   */
  public String getServerVersion() {
    return getString(SERVER_VERSION, "1.0.0");
  }

  /**
   * This and the other directory getters with a default return either the trimmed configured path
   * or the fixed default, so they never return null.
   */
  public String getTmpDirectory() {
    return getString(TMP_DIR, "/var/lib/smartsense/hst-server/tmp");
  }

  public String getStorageDirectory() {
    return getString(STORAGE_DIR, "/var/lib/smartsense/hst-server/data");
  }

  public int getUploadPermits() {
    return getInt(UPLOAD_PERMITS, 5);
  }

  public int getUploadInitiateTimeoutInterval() {
    return getInt(UPLOAD_INITIATE_TIMEOUT, 30);
  }

  public int getDataTransferBufferSize() {
    return getInt(DATA_TRANSFER_BUFFER_SIZE, 65536);
  }

  /**
   * Defaults to true, so passwordless SSH stays on unless the key is set to something other than
   * "true".
   */
  public boolean isPasswordLessSSHEnabled() {
    return getBoolean(PASSWORDLESS_SSH_ENABLED, true);
  }

  /**
   * This and the other getters without a default return null when the key is unset or blank, so
   * callers must handle null.
   */
  public String getClientSSHKeyPath() {
    return getString(CLIENT_SSH_KEY_PATH);
  }

  public String getAccountName() {
    return getString(ACCOUNT_NAME);
  }

  public String getSmartSenseId() {
    return getString(SMARTSENSE_ID);
  }

  public String getNotificationEmail() {
    return getString(NOTIFICATION_EMAIL);
  }

  public String getFlexSubscriptionId() {
    return getString(FLEX_SUBSCRIPTION_ID);
  }

  public String getClusterName() {
    return getString(CLUSTER_NAME);
  }

  public int getAgentRequestProcessingTimeout() {
    return getInt(AGENT_REQUEST_PROCESSING_TIMEOUT, 1800);
  }

  public int getAgentRequestSyncupInterval() {
    return getInt(AGENT_REQUEST_SYNCUP_INTERVAL, 180);
  }

  public String getBundleVersion() {
    return getString(BUNDLE_VERSION, "1.0");
  }

  public int getBundleMonitorInterval() {
    return getInt(BUNDLE_MONITOR_INTERVAL, 10);
  }

  public int getBundleBatchSize() {
    return getInt(BUNDLE_BATCH_SIZE, 100);
  }

  /**
   * Parsed as a double rather than through getInt, so "0.75" is kept; an unset value gives 0.8,
   * and a value that cannot be parsed also gives 0.8 after a warning.
   */
  public double getBundleAlertProgressTimeoutPercent() {
    String value = getString(BUNDLE_ALERT_PROGRESS_TIMEOUT_PERCENT);
    if (value == null) {
      return 0.8;
    }
    try {
      return Double.parseDouble(value);
    } catch (NumberFormatException e) {
      logger.warn("Invalid value '{}' for {}, using 0.8", value, BUNDLE_ALERT_PROGRESS_TIMEOUT_PERCENT);
      return 0.8;
    }
  }

  public int getBundleMinRetentionDays() {
    return getInt(BUNDLE_MIN_RETENTION_DAYS, 30);
  }

  public int getBundleMinForcePurgeRetentionDays() {
    return getInt(BUNDLE_MIN_FORCE_PURGE_RETENTION_DAYS, 90);
  }

  public int getBundlePurgeThreadpoolSize() {
    return getInt(BUNDLE_PURGE_THREADPOOL_SIZE, 2);
  }

  public int getBundleValidityDays() {
    return getInt(BUNDLE_VALIDITY_DAYS, 30);
  }

  /**
   * Both flags stay off unless set to "true".
   */
  public boolean isKeepUploaded() {
    return getBoolean(BUNDLE_KEEP_UPLOADED, false);
  }

  public boolean isMergeBundles() {
    return getBoolean(BUNDLE_MERGE, false);
  }

  public String getClientKeysDir() {
    return getString(CLIENT_KEYS_DIR, "/var/lib/smartsense/hst-server/keys");
  }

  /**
   * Defaults to true, so an unset key leaves registration reset enabled.
   */
  public boolean isClientRegistrationResetEnabled() {
    return getBoolean(CLIENT_REGISTRATION_RESET_ENABLED, true);
  }

  public int getGatewayUploadThreadPoolSize() {
    return getInt(GATEWAY_UPLOAD_THREADPOOL_SIZE, 2);
  }

  public int getGatewayMaxRetryAttempts() {
    return getInt(GATEWAY_MAX_RETRY_ATTEMPTS, 3);
  }

  public int getGatewayRetryIntervalIncrement() {
    return getInt(GATEWAY_RETRY_INTERVAL_INCREMENT, 1000);
  }

  public String getAnonymizationPrivateKeyPath() {
    return getString(ANONYMIZATION_PRIVATE_KEY);
  }

  public String getAnonymizationSharedKeyPath() {
    return getString(ANONYMIZATION_SHARED_KEY);
  }

  public String getEncryptionFileSizeMethod() {
    return getString(ENCRYPTION_FILE_SIZE_METHOD);
  }

  /**
   * @return the buffer added to a bundle's size when encrypted, 0 when not set, -1 when not a number
   */
  public long getEncryptionFileSizeBuffer() {
    // Unlike getInt, this logs nothing for a bad value; the -1 lets callers tell a value that
    // cannot be parsed from an unset one, and " 1024 " parses to 1024 after trimming.
    String value = getString(ENCRYPTION_FILE_SIZE_BUFFER);
    if (value == null) {
      return 0;
    }
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public int getRecommendationExpiryInDays() {
    return getInt(RECOMMENDATION_EXPIRY_DAYS, 90);
  }

  public int getRecommendationHistoryExpiryInDays() {
    return getInt(RECOMMENDATION_HISTORY_EXPIRY_DAYS, 365);
  }

  /**
   * @return the interval in seconds
   */
  public int getRecommendationAutoDownloadTaskInterval() {
    // SupportToolServer multiplies this by 1000 to get the timer period, so the default 3600
    // becomes 3600000 ms, which is one hour.
    return getInt(RECOMMENDATION_AUTO_DOWNLOAD_TASK_INTERVAL, 3600);
  }

  public int getRecommendationAutoDownloadBundleExpiryInDays() {
    return getInt(RECOMMENDATION_AUTO_DOWNLOAD_BUNDLE_EXPIRY_DAYS, 7);
  }

  public int getFeedbackPushMaxEntriesPerRequest() {
    return getInt(FEEDBACK_PUSH_MAX_ENTRIES, 100);
  }

  public String getConfigUpdatesDir() {
    return getString(MANAGEMENT_UPDATES_DIR, "/var/lib/smartsense/hst-server/updates");
  }
}
