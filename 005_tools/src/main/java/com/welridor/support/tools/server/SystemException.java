/*
 * Checked exception whose getMessage prefers the message given at construction and otherwise falls
 * back to the cause's message. For example, new SystemException(new IOException("disk full"))
 * reports "disk full". The result can be null.
 */
package com.welridor.support.tools.server;

public class SystemException extends Exception {
  private static final long serialVersionUID = 1L;
  private String message;

  public SystemException(String message) {
    this(message, null);
  }

  public SystemException(String message, Throwable cause) {
    super(message, cause);
    this.message = message;
  }

  public SystemException(Throwable cause) {
    this(null, cause);
  }

  public String getMessage() {
    if (message != null)
      return message;
    Throwable cause = getCause();
    if (cause == null)
      return super.getMessage();
    String msg = cause.getMessage();
    if (msg != null)
      return msg;
    return getCause().getMessage();
  }
}
