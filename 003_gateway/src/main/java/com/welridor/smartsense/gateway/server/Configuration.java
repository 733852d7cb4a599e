/*
 * Holds the gateway's settings in one Properties object. The constructors start from
 * gateway.properties on the class path and can load a settings file over it, where the later load
 * wins key by key. The typed getters trim values and parse numbers from it. Through
 * SecurityConfig, the same properties also supply the certificate authority's keys directory and
 * passphrase. saveKey writes a key to a given path and is unrelated to the properties.
 */
package com.welridor.smartsense.gateway.server;

import com.welridor.smartsense.common.keygen.KeyGenerationException;
import com.welridor.smartsense.commons.config.SecurityConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The gateway's settings: the defaults of gateway.properties (on the class path), overridden by a settings file.
 */
public class Configuration implements SecurityConfig {

  /**
   * The leading slash makes getResourceAsStream look at the class path root, not this class's
   * package.
   */
  public static final String DEFAULTS_RESOURCE = "/gateway.properties";

  public static final String GATEWAY_LISTEN_ADDRESS = "gateway.listen.address";
  public static final String GATEWAY_PORT = "gateway.port";
  public static final String GATEWAY_REGISTRATION_PORT = "gateway.registration.port";
  public static final String DATA_TRANSFER_BUFFER_SIZE = "gateway.data.transfer.buffer.size";
  public static final String UPLOAD_PROVIDER_TYPE = "smartsense.upload.provider.type";
  public static final String SFTP_SERVER_HOST = "smartsense.sftp.server.host";
  public static final String SFTP_SERVER_PORT = "smartsense.sftp.server.port";
  public static final String SFTP_USERNAME = "smartsense.sftp.username";
  public static final String SFTP_PASSWORD = "smartsense.sftp.password";
  public static final String SFTP_REMOTEDIR = "smartsense.sftp.remotedir";
  public static final String SFTP_TIMEOUT = "smartsense.sftp.timeout";

  private final Properties properties;

  public Configuration() throws IOException {
    this(readDefaults());
  }

  /**
   * The file is loaded into the same object that holds the defaults, so its keys replace defaults
   * and any key it lacks keeps its default; a missing file throws FileNotFoundException.
   */
  public Configuration(String path) throws IOException {
    this(readDefaults());
    InputStream in = new FileInputStream(path);
    try {
      properties.load(in);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Used as given, with no defaults added.
   */
  public Configuration(Properties properties) {
    this.properties = properties;
  }

  private static Properties readDefaults() throws IOException {
    Properties defaults = new Properties();
    // If the resource is missing this is null, and Properties.load then throws a
    // NullPointerException.
    InputStream in = Configuration.class.getResourceAsStream(DEFAULTS_RESOURCE);
    try {
      defaults.load(in);
    } finally {
      IOUtils.closeQuietly(in);
    }
    return defaults;
  }

  @Override
  public Properties getProperties() {
    return properties;
  }

  public String getGatewayListenAddress() {
    return getString(GATEWAY_LISTEN_ADDRESS);
  }

  public int getGatewayPort() {
    return getInt(GATEWAY_PORT);
  }

  public int getGatewayRegistrationPort() {
    return getInt(GATEWAY_REGISTRATION_PORT);
  }

  public int getDataTransferBufferSize() {
    return getInt(DATA_TRANSFER_BUFFER_SIZE);
  }

  public String getSmartSenseUploadProviderType() {
    return getString(UPLOAD_PROVIDER_TYPE);
  }

  public String getSmartSenseSftpServerHost() {
    return getString(SFTP_SERVER_HOST);
  }

  public int getSmartSenseSftpServerPort() {
    return getInt(SFTP_SERVER_PORT);
  }

  public String getSmartSenseSftpUsername() {
    return getString(SFTP_USERNAME);
  }

  public String getSmartSenseSftpPassword() {
    // Read untrimmed, unlike the other strings, so spaces at either end stay part of the password;
    // null if unset.
    return properties.getProperty(SFTP_PASSWORD);
  }

  public String getSmartSenseSftpRemotedir() {
    return getString(SFTP_REMOTEDIR);
  }

  public Integer getSmartSenseSftpTimeout() {
    // Boxed from getInt, so a missing value throws rather than returning null.
    return getInt(SFTP_TIMEOUT);
  }

  /**
   * Writes a key to the file at path.
   */
  public void saveKey(String path, String key) throws KeyGenerationException {
    try {
      // Replaces any existing file, and the IOException is rewrapped as a KeyGenerationException.
      FileUtils.writeStringToFile(new File(path), key, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new KeyGenerationException(e);
    }
  }

  private String getString(String name) {
    String value = properties.getProperty(name);
    // Trimming removes spaces around values in the properties file, so "gateway.port = 9000 "
    // gives "9000".
    return value == null ? null : value.trim();
  }

  private int getInt(String name) {
    // A missing key makes getString return null, and parseInt throws NumberFormatException, as it
    // also does for non-numeric text.
    return Integer.parseInt(getString(name));
  }
}
