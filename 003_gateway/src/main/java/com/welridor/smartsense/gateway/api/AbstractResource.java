/*
 * Base for JAX-RS resources that turns an exception's message or a plain string into a 500
 * server-error response body.
 */
package com.welridor.smartsense.gateway.api;

import javax.ws.rs.core.Response;

public class AbstractResource {
  protected Response generateErrorResponse(Throwable exp) {
    return generateErrorResponse(exp.getMessage());
  }
  protected Response generateErrorResponse(String message) {
    return Response.serverError().entity(message).build();
  }
}
