package com.welridor.support.tools.gateway;

/**
 * The gateway answered, but has nothing to give yet (e.g. the bundle's analysis is not finished).
 */
public class GatewayWarningException extends Exception {
  private static final long serialVersionUID = 1L;
  /**
   * The HTTP status of the gateway's answer, kept for the caller to report.
   */
  private final int status;

  public GatewayWarningException(int status, String message) {
    super(message);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
