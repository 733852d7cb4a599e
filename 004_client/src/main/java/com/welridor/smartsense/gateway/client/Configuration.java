/*
 * Reads the gateway client's settings from a Properties object, filling in defaults for ports,
 * keys directory, server version and reset flag. It also builds every key-material path under the
 * keys directory: the host's key, CSR, certificate and .p8 files are named after the hostname,
 * while ca.crt, keystore.p12, keystore.jks and pass.txt have fixed names. The keystore password
 * file is created on first read and reused afterwards.
 */
package com.welridor.smartsense.gateway.client;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class Configuration {
  private static final Logger logger = Logger.getLogger(Configuration.class);

  public static final String GATEWAY_HOST = "gateway.host";
  public static final String GATEWAY_PORT = "gateway.port";
  public static final String GATEWAY_REGISTRATION_PORT = "gateway.registration.port";
  public static final String GATEWAY_CLIENT_TYPE = "gateway.client.type";
  public static final String CLIENT_KEYS_DIR = "gateway.client.keys.dir";
  public static final String CLIENT_HOSTNAME = "gateway.client.hostname";
  public static final String CLIENT_PASSPHRASE = "gateway.client.passphrase";
  public static final String CLIENT_REGISTRATION_RESET_ENABLED = "gateway.client.registration.reset.enabled";
  public static final String SERVER_VERSION = "server.version";
  public static final String ACCOUNT_NAME = "customer.account.name";
  public static final String SMARTSENSE_ID = "customer.smartsense.id";
  public static final String CLUSTER_NAME = "cluster.name";
  public static final String JAVA_HOME = "java.home";

  private static final String DEFAULT_GATEWAY_PORT = "9451";
  private static final String DEFAULT_GATEWAY_REGISTRATION_PORT = "9450";
  private static final String DEFAULT_CLIENT_KEYS_DIR = "/var/lib/smartsense/hst-server/keys";
  private static final String DEFAULT_SERVER_VERSION = "1.0.0";
  private static final String CA_CERTIFICATE_NAME = "ca.crt";
  private static final String PKCS12_KEYSTORE_NAME = "keystore.p12";
  private static final String JKS_KEYSTORE_NAME = "keystore.jks";
  private static final String PASS_FILE_NAME = "pass.txt";

  private final Properties properties;

  public Configuration(Properties properties) {
    this.properties = properties;
  }

  public Properties getProperties() {
    return properties;
  }

  public String getGatewayHost() {
    return properties.getProperty(GATEWAY_HOST);
  }

  public String getGatewayServerPort() {
    // The default is applied before the trim, so a configured " 9451 " becomes "9451".
    return properties.getProperty(GATEWAY_PORT, DEFAULT_GATEWAY_PORT).trim();
  }

  public String getGatewayRegistrationPort() {
    return properties.getProperty(GATEWAY_REGISTRATION_PORT, DEFAULT_GATEWAY_REGISTRATION_PORT).trim();
  }

  public String getServerUrl(boolean twoWaySSL) {
    return "https://" + getGatewayHost() + ":" + (twoWaySSL ? getGatewayServerPort() : getGatewayRegistrationPort());
  }

  public String getClientType() {
    return properties.getProperty(GATEWAY_CLIENT_TYPE);
  }

  public String getClientKeysDir() {
    return properties.getProperty(CLIENT_KEYS_DIR, DEFAULT_CLIENT_KEYS_DIR);
  }

  /**
   * The hostname is resolved again on every call, and each per-host path getter calls it, so a
   * blank or missing setting triggers a fresh DNS lookup each time.
   */
  public String getHostname() {
    String hostname = properties.getProperty(CLIENT_HOSTNAME);
    if (hostname == null || hostname.trim().isEmpty()) {
      try {
        hostname = InetAddress.getLocalHost().getCanonicalHostName();
      } catch (UnknownHostException e) {
        // Falls back to "localhost", so key paths become, for example,
        // "/var/lib/smartsense/hst-server/keys/localhost.key".
        logger.warn("Unable to resolve local host name, using localhost.", e);
        hostname = "localhost";
      }
    }
    return hostname.trim();
  }

  public String getClientKeyName() {
    // With the default directory and a hostname of "h1", this gives
    // "/var/lib/smartsense/hst-server/keys/h1.key".
    return getClientKeysDir() + File.separator + getHostname() + ".key";
  }

  public String getClientCrtReqName() {
    return getClientKeysDir() + File.separator + getHostname() + ".csr";
  }

  public String getClientCrtName() {
    return getClientKeysDir() + File.separator + getHostname() + ".crt";
  }

  public String getServerCrtName() {
    return getClientKeysDir() + File.separator + CA_CERTIFICATE_NAME;
  }

  public String getPkcs8KeystoreName() {
    return getClientKeysDir() + File.separator + getHostname() + ".p8";
  }

  public String getPkcs12KeystoreName() {
    return getClientKeysDir() + File.separator + PKCS12_KEYSTORE_NAME;
  }

  public String getJksKeystoreName() {
    return getClientKeysDir() + File.separator + JKS_KEYSTORE_NAME;
  }

  public String getAgentCertPassFile() {
    return getClientKeysDir() + File.separator + PASS_FILE_NAME;
  }

  /**
   * The first call writes a random UUID with its dashes removed (32 hex characters), and later
   * calls read that same value back. trim() drops any trailing newline, and an IOException is
   * logged and rethrown as GatewayClientException.
   */
  public String getAgentCertPassword() throws GatewayClientException {
    File passFile = new File(getAgentCertPassFile());
    try {
      if (!passFile.exists()) {
        FileUtils.writeStringToFile(passFile, UUID.randomUUID().toString().replace("-", ""), StandardCharsets.UTF_8);
      }
      return FileUtils.readFileToString(passFile, StandardCharsets.UTF_8).trim();
    } catch (IOException e) {
      logger.error("Exception occurred while reading keystore password file: " + passFile, e);
      throw new GatewayClientException(e);
    }
  }

  public String getClientPassphrase() {
    // Defaults to an empty string, never null.
    return properties.getProperty(CLIENT_PASSPHRASE, "");
  }

  public boolean isClientRegistrationResetEnabled() {
    // Defaults to true. Boolean.parseBoolean treats anything other than "true" (in any case) as
    // false, so "yes" disables the reset.
    return Boolean.parseBoolean(properties.getProperty(CLIENT_REGISTRATION_RESET_ENABLED, "true").trim());
  }

  public String getJavaHome() {
    // Falls back to the running JVM's own java.home.
    return properties.getProperty(JAVA_HOME, System.getProperty("java.home"));
  }

  public String getServerVersion() {
    return properties.getProperty(SERVER_VERSION, DEFAULT_SERVER_VERSION);
  }

  public String getAccountName() {
    return properties.getProperty(ACCOUNT_NAME);
  }

  public String getSmartSenseId() {
    return properties.getProperty(SMARTSENSE_ID);
  }

  public String getClusterName() {
    return properties.getProperty(CLUSTER_NAME);
  }
}
