/*
 * Checks whether the configured gateway can be reached and describes the gateway endpoint as text.
 * The connectivity check builds a gateway client configuration from the server's properties,
 * initialises the shared client factory with it and asks the selected client to verify
 * connectivity. An SSL handshake failure wipes the client keys directory and runs the whole check
 * again, guarded by a static flag.
 */
package com.welridor.support.tools.gateway;

import com.welridor.smartsense.gateway.client.GatewayClient;
import com.welridor.smartsense.gateway.client.GatewayClientException;
import com.welridor.smartsense.gateway.client.GatewayClientFactory;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.SystemException;

import java.io.File;
import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayHelper {
  private static final Logger logger = LoggerFactory.getLogger(GatewayHelper.class);
  private Configuration config;
  /**
   * Static, so every instance shares it; nothing sets it back to true, so after one retry later
   * handshake failures simply return false.
   */
  private static boolean retryConnectivityFlag = true;

  public GatewayHelper(Configuration conf) {
    config = conf;
  }

  public boolean testGatewayConnectivity() throws GatewayClientException, SystemException {
    boolean isGatewayConnected = false;
    com.welridor.smartsense.gateway.client.Configuration configuration =
      new com.welridor.smartsense.gateway.client.Configuration(config.getAllProperties());
    // Factory setup and client lookup sit outside the try, so their failures propagate without the
    // host and port message below.
    GatewayClientFactory.getInstance().init(configuration);
    GatewayClient gatewayClient = GatewayClientFactory.getInstance().getGatewayClient(configuration.getClientType());
    try {
      isGatewayConnected = gatewayClient.verifyConnectivity();
    } catch (SSLHandshakeException e) {
      logger.error("SSL error occurred while connecting to gateway. Reseting local keys and certificates.");
      // Local keys are reset and the check retried only once per process.
      if (retryConnectivityFlag) {
        retryConnectivityFlag = false;
        // The retry re-enters this method; a second handshake failure finds the flag cleared, so
        // the nested call returns false.
        isGatewayConnected = retryConnectivity();
      }
    } catch (Exception e) {
      // Any other failure from the verify call, runtime errors included, is wrapped with the
      // configured host and port.
      throw new GatewayClientException("Unable to connect to the on-premise SmartSense Gateway " +
        "(host: " + configuration.getGatewayHost() + ", port: " + configuration.getGatewayServerPort() + "). " +
        "Please verify the gateway.host and gateway.port properties in the HST Server " +
        "configurations are set correctly and the on-premise SmartSense Gateway is up and running.", e);
    }
    return isGatewayConnected;
  }

  public String getGatewayDetails() throws GatewayClientException {
    com.welridor.smartsense.gateway.client.Configuration configuration =
      new com.welridor.smartsense.gateway.client.Configuration(config.getAllProperties());
    // A whitespace-only host counts as unset; a set host is trimmed before formatting.
    if (StringUtils.isBlank(configuration.getGatewayHost())) {
      return "Standalone Gateway Server host is not configured; bundles are sent by the embedded gateway client.";
    }
    return "host: " + configuration.getGatewayHost().trim() + ", port: " + configuration.getGatewayServerPort()
      + ", registration port: " + configuration.getGatewayRegistrationPort();
  }

  private boolean retryConnectivity() throws GatewayClientException, SystemException {
    try {
      File keysDirectory = new File(config.getClientKeysDir());
      // Deleting and recreating leaves an empty keys directory for the next attempt; an I/O
      // failure here ends the retry as a GatewayClientException.
      FileUtils.deleteDirectory(keysDirectory);
      keysDirectory.mkdirs();
      logger.info("Keys directory clean up completed");
    } catch (IOException e) {
      logger.error("Exception occurred during retryConnectivity: ", e);
      throw new GatewayClientException(e);
    }
    logger.info("Retrying to test Gateway Connectivity.");
    return testGatewayConnectivity();
  }

}
