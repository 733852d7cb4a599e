/*
 * Process-wide singleton that returns a new gateway client on each call, chosen from the
 * configuration passed to init. init must run before either getter, since both read the stored
 * configuration. All three methods synchronize on the single instance.
 */
package com.welridor.smartsense.gateway.client;

import org.apache.log4j.Logger;

public class GatewayClientFactory {
  private static final Logger logger = Logger.getLogger(GatewayClientFactory.class);
  private static final GatewayClientFactory INSTANCE = new GatewayClientFactory();
  public static final String HTTPS_CLIENT = "https";
  public static final String PROXY_CLIENT = "proxy";
  public static final String EMBEDDED_CLIENT = "embedded";

  private Configuration config;

  private GatewayClientFactory() {
  }

  public static GatewayClientFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void init(Configuration configuration) {
    this.config = configuration;
  }

  /**
   * A missing or blank host selects the embedded client, which uploads in-process through a
   * transfer provider. For example, a host of "  " trims to empty and picks the embedded client.
   */
  public synchronized GatewayClient getGatewayClient() {
    String gatewayHost = config.getGatewayHost();
    if (gatewayHost == null || gatewayHost.trim().isEmpty()) {
      logger.debug("Gateway host is not configured, using embedded gateway client.");
      return new GatewayEmbeddedClient(config);
    }
    return new GatewayHttpsClient(config);
  }

  /**
   * Type names match case-insensitively, so "HTTPS" picks the HTTPS client. A null type or any
   * other name falls back to the host-based choice above.
   */
  public synchronized GatewayClient getGatewayClient(String clientType) {
    if (HTTPS_CLIENT.equalsIgnoreCase(clientType)) {
      return new GatewayHttpsClient(config);
    } else if (PROXY_CLIENT.equalsIgnoreCase(clientType)) {
      return new GatewayProxyClient();
    } else if (EMBEDDED_CLIENT.equalsIgnoreCase(clientType)) {
      return new GatewayEmbeddedClient(config);
    }
    return getGatewayClient();
  }
}
