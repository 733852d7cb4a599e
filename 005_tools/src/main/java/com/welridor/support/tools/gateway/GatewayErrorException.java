package com.welridor.support.tools.gateway;

/**
 * A call through the gateway failed; the status is the HTTP status the gateway answered, or the one that
 * stands for the failure when no answer came.
 */
public class GatewayErrorException extends Exception {
  /**
   * Needed because Exception is Serializable; the explicit value keeps the serialized form
   * unchanged when fields change.
   */
  private static final long serialVersionUID = 1L;
  private final int status;

  public GatewayErrorException(int status, String message) {
    super(message);
    this.status = status;
  }

  /**
   * Used when a lower-level failure caused the error, so its stack trace stays attached to this
   * one.
   */
  public GatewayErrorException(int status, String message, Throwable cause) {
    super(message, cause);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
