/*
 * Checked exception for gateway failures, made from a message or a wrapped cause.
 */
package com.welridor.smartsense.gateway;

public class GatewayException extends Exception {

  private static final long serialVersionUID = 1L;

  public GatewayException(String message) {
    super(message);
  }

  public GatewayException(Throwable cause) {
    super(cause);
  }
}
