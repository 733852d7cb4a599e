/*
 * A SystemException subtype that carries only a message.
 */
package com.welridor.support.tools.server;

public class PreConditionException extends SystemException {
  private static final long serialVersionUID = 1L;

  public PreConditionException(String message) {
    super(message);
  }
}
