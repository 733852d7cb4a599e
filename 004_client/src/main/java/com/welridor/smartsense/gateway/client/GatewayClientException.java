/*
 * Checked exception for the client's failures, built from a message, a cause, or both.
 */
package com.welridor.smartsense.gateway.client;

public class GatewayClientException extends Exception {

  public GatewayClientException(String message) {
    super(message);
  }

  public GatewayClientException(String message, Throwable cause) {
    super(message, cause);
  }

  public GatewayClientException(Throwable cause) {
    super(cause);
  }
}
