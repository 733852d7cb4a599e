/*
 * Places entity errors under SystemException; it carries only a message.
 */
package com.welridor.support.tools.server;

public class EntityException extends SystemException {
  private static final long serialVersionUID = 1L;

  public EntityException(String message) {
    super(message);
  }
}
