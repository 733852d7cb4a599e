package com.welridor.smartsense.gateway;

/**
 * What an upload to the gateway answered: the HTTP status, and the token the landing side gave the bundle, if any.
 */
public class GatewayResponse {

  private final int status;
  private final String bundleToken;

  /**
   * status is the HTTP status of the upload. bundleToken may be null.
   */
  public GatewayResponse(int status, String bundleToken) {
    this.status = status;
    this.bundleToken = bundleToken;
  }

  public int getStatus() {
    return status;
  }

  public String getBundleToken() {
    return bundleToken;
  }
}
