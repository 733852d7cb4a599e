/*
 * A SystemException that also carries a map of errors. The one-argument constructor supplies an
 * empty, immutable map, so callers get an empty map rather than null on that path.
 */
package com.welridor.support.tools.server;

import java.util.Collections;
import java.util.Map;

public class ValidationException extends SystemException {
  private static final long serialVersionUID = 1L;
  private final Map<String, String> errors;

  public ValidationException(String message) {
    this(message, Collections.<String, String>emptyMap());
  }

  public ValidationException(String message, Map<String, String> errors) {
    super(message);
    this.errors = errors;
  }

  public Map<String, String> getErrors() {
    return errors;
  }
}
