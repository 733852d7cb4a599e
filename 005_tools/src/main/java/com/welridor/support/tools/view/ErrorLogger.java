/*
 * Writes one compact JSON line to the "errorlogger" logger for each proxied call that ended with
 * status 400 or above; other calls are ignored. The line uses one-letter keys for the time in
 * milliseconds, the method, the endpoint and the status.
 */
package com.welridor.support.tools.view;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorLogger {

  private static final String PROPERTY_TIMESTAMP = "t";
  private static final String PROPERTY_METHOD = "m";
  private static final String PROPERTY_ENDPOINT = "e";
  private static final String PROPERTY_RESPONSE_CODE = "s";
  private static final Logger logger = LoggerFactory.getLogger("errorlogger");

  private ErrorLogger() {
  }

  public static void log(String method, HttpHeaders headers, UriInfo uri, Map<String, Object> body, String endpoint, Response response) {
    if (response.getStatus() < Response.Status.BAD_REQUEST.getStatusCode()) {
      return;
    }
    Map<String, Object> logEntry = new HashMap<String, Object>();
    logEntry.put(PROPERTY_TIMESTAMP, System.currentTimeMillis());
    logEntry.put(PROPERTY_METHOD, method);
    logEntry.put(PROPERTY_ENDPOINT, preprocessEndpoint(endpoint, body));
    logEntry.put(PROPERTY_RESPONSE_CODE, response.getStatus());
    logger.info(new Gson().toJson(logEntry));
  }

  private static String preprocessEndpoint(String endpoint, Map<String, Object> body) {
    // For action requests, the posted command identifies the call better than the path. For
    // example, endpoint clusters/c1/requests with body {"RequestInfo":{"command":"RESTART"}} is
    // logged as RESTART. In every other case the endpoint is kept as it is, null included.
    if (endpoint != null && endpoint.endsWith("requests") && body != null && body.containsKey("RequestInfo")) {
      Map<String, Object> requestInfo = (Map<String, Object>) body.get("RequestInfo");
      if (requestInfo != null && requestInfo.containsKey("command")) {
        return String.valueOf(requestInfo.get("command"));
      }
    }
    return endpoint;
  }

}
