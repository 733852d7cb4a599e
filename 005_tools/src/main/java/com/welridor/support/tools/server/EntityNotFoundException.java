/*
 * Signals a missing entity; a catch of EntityException also catches it.
 */
package com.welridor.support.tools.server;

public class EntityNotFoundException extends EntityException {
  private static final long serialVersionUID = 1L;

  public EntityNotFoundException(String message) {
    super(message);
  }
}
