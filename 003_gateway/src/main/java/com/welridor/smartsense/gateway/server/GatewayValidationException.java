package com.welridor.smartsense.gateway.server;

/**
 * The gateway refused a request as invalid: retrying it does not help.
 */
public class GatewayValidationException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Keeps the message as given; no cause is attached.
   */
  public GatewayValidationException(String message) {
    super(message);
  }
}
