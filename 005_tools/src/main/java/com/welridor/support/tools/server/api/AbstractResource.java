/*
 * Base class for REST resources that turns results and exceptions into JAX-RS responses.
 * Successful entities go out as they are, and a null entity becomes 204 No Content. Errors and
 * accepted notices send a string map holding the numeric status code and a message. Exceptions are
 * mapped by type: entity-not-found and precondition exceptions become 412 Precondition Failed, and
 * anything else becomes 500.
 */
package com.welridor.support.tools.server.api;

import com.welridor.support.tools.server.EntityNotFoundException;
import com.welridor.support.tools.server.PreConditionException;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

public abstract class AbstractResource {
  protected Response generateResponse(Object entity) {
    return generateResponse(Status.OK, entity);
  }

  protected Response generateResponse(Status status, Object entity) {
    // A null entity yields 204 whatever status was asked for; for example,
    // generateResponse(Status.CREATED, null) still returns 204.
    if (entity == null)
      return Response.noContent().build();
    ResponseBuilder builder = Response.status(status);
    builder.entity(entity);
    return builder.build();
  }

  protected Response generateErrorResponse(Throwable e) {
    if (e instanceof EntityNotFoundException) {
      return generateErrorResponse(Status.PRECONDITION_FAILED, e.getMessage());
    } else if (e instanceof PreConditionException) {
      return generateErrorResponse(Status.PRECONDITION_FAILED, e.getMessage());
    } else {
      // Any other exception type becomes a 500 whose message field holds e.getMessage(), which may
      // be null.
      return generateErrorResponse(e.getMessage());
    }
  }

  protected Response generateErrorResponse(String message, Throwable cause) {
    return generateErrorResponse(message + " : " + cause.getMessage());
  }

  protected Response generateErrorResponse(String message) {
    return generateErrorResponse(Status.INTERNAL_SERVER_ERROR, message);
  }

  protected Response generateErrorResponse(Status status, String message) {
    ResponseBuilder builder = Response.status(status);
    Map<String, String> response = new HashMap<String, String>();
    // The status is stored as numeric text, for example "412" for PRECONDITION_FAILED, so the body
    // repeats the HTTP status.
    response.put("status", String.valueOf(status.getStatusCode()));
    response.put("message", message);
    builder.entity(response);
    return builder.build();
  }

  protected Response generatePreconditionFailedResponse(String message) {
    return generateErrorResponse(Status.PRECONDITION_FAILED, message);
  }

  protected boolean isConstraintViolation(Throwable e) {
    // Only the causes are searched, not e itself. The counter stops after 100 links, so a cyclic
    // cause chain cannot loop forever.
    Throwable cause = e.getCause();
    int circuitBreaker = 0;
    while (cause != null && circuitBreaker++ < 100) {
      if (cause instanceof SQLIntegrityConstraintViolationException) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  protected Response generateAcceptedResponse() {
    ResponseBuilder builder = Response.status(Status.ACCEPTED);
    Map<String, String> response = new HashMap<String, String>();
    response.put("status", String.valueOf(Status.ACCEPTED.getStatusCode()));
    // Status.toString gives the reason phrase, so the message reads "Accepted".
    response.put("message", Status.ACCEPTED.toString());
    builder.entity(response);
    return builder.build();
  }

  protected Response generateAcceptedResponse(String message) {
    ResponseBuilder builder = Response.status(Status.ACCEPTED);
    Map<String, String> response = new HashMap<String, String>();
    response.put("status", String.valueOf(Status.ACCEPTED.getStatusCode()));
    response.put("message", message);
    builder.entity(response);
    return builder.build();
  }
  
  /**
   * Uses the same type mapping as generateErrorResponse(Throwable), but the 500 message points the
   * reader to the server log before the exception text.
   */
  protected Response generateCustomErrorResponse(Throwable e) {
    if (e instanceof EntityNotFoundException) {
      return generateErrorResponse(Status.PRECONDITION_FAILED, e.getMessage());
    } else if (e instanceof PreConditionException) {
      return generateErrorResponse(Status.PRECONDITION_FAILED, e.getMessage());
    } else {
      ResponseBuilder builder = Response.status(Status.INTERNAL_SERVER_ERROR);
      Map<String, String> response = new HashMap<String, String>();
      response.put("status", String.valueOf(Status.INTERNAL_SERVER_ERROR.getStatusCode()));
      response.put("message", "Unable to process request. Please review hst-server.log logs for further details. Error message: " + e.getMessage());
      builder.entity(response);
      return builder.build();
    }
  }  
}
