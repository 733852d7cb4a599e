/*
 * Proxies REST calls under its base path to the Ambari server's /api/v1/ API. Each HTTP verb
 * handler rebuilds the target path from the endpoint and query string. It then forwards the call,
 * with a JSON-serialized body, through a stream provider taken from the injected ViewContext, and
 * passes the response to ErrorLogger, which records it only when the status is 400 or above. The
 * provider is chosen by checking reflectively whether the context class declares the cluster-aware
 * provider method, falling back to the plain one. Those checks are cached per context class and
 * method name in a shared static map.
 */
package com.welridor.support.tools.view;

import com.google.gson.Gson;
import com.google.inject.Inject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.ambari.view.AmbariHttpException;
import org.apache.ambari.view.AmbariStreamProvider;
import org.apache.ambari.view.ViewContext;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will serve the /api REST API endpoints
 */
public class AmbariApiResource {

  private final static Logger logger = LoggerFactory.getLogger(AmbariApiResource.class);

  private static final String API_PREFIX = "/api/v1/";
  private static final String REQUESTED_BY = "views";
  private static final String HEADER_CONTENT_TYPE = "Content-Type";
  private static final String HEADER_REQUESTED_BY = "X-Requested-By";
  /**
   * Keys have the form "class#methodName", and entries are never removed. Two threads may compute
   * the same key at once, and each then stores the same answer.
   */
  private static final Map<String, Boolean> supportedMethodNameCache = new ConcurrentHashMap<String, Boolean>(2);

  @Inject
  private ViewContext context;

  @GET
  @Path("/{endpoint:.+}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response executeGet(@Context HttpHeaders headers, @Context UriInfo uri, @PathParam("endpoint") String endpoint) {
    logger.debug("Executing GET {}{}", API_PREFIX, endpoint);
    // Only GET passes the caller's headers along, but buildHeaders ignores them, so every
    // forwarded call carries the same single header.
    Response response = executeAmbariApi(getPath(endpoint, uri), "GET", null, headers);
    ErrorLogger.log("GET", headers, uri, null, endpoint, response);
    return response;
  }

  @POST
  @Path("/{endpoint:.+}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response executePost(Map<String, Object> body, @Context HttpHeaders headers, @Context UriInfo uri, @PathParam("endpoint") String endpoint) {
    logger.debug("Executing POST {}{}", API_PREFIX, endpoint);
    // ErrorLogger still receives the unserialized map so that it can read the command out of it.
    Response response = executeAmbariApi(getPath(endpoint, uri), "POST", serialize(body), null);
    ErrorLogger.log("POST", headers, uri, body, endpoint, response);
    return response;
  }

  @PUT
  @Path("/{endpoint:.+}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response executePut(Map<String, Object> body, @Context HttpHeaders headers, @Context UriInfo uri, @PathParam("endpoint") String endpoint) {
    logger.debug("Executing PUT {}{}", API_PREFIX, endpoint);
    Response response = executeAmbariApi(getPath(endpoint, uri), "PUT", serialize(body), null);
    ErrorLogger.log("PUT", headers, uri, body, endpoint, response);
    return response;
  }

  @DELETE
  @Path("/{endpoint:.+}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response executeDelete(@Context HttpHeaders headers, @Context UriInfo uri, @PathParam("endpoint") String endpoint) {
    logger.debug("Executing DELETE {}{}", API_PREFIX, endpoint);
    Response response = executeAmbariApi(getPath(endpoint, uri), "DELETE", null, null);
    ErrorLogger.log("DELETE", headers, uri, null, endpoint, response);
    return response;
  }

  private Response executeAmbariApi(final String path, final String method, final String data, HttpHeaders headers) {
    // There are three cases. If the context class does not declare the cluster provider method,
    // the plain provider is tried. If it declares the method but returns null, the plain provider
    // is tried without a second reflective check. Otherwise the cluster provider is used. With no
    // usable provider, the caller gets a bare 500.
    if (!isMethodSupported(context, "getAmbariClusterStreamProvider")) {
      logger.debug("Ambari view context does not support cluster stream provider.");
      if (isMethodSupported(context, "getAmbariStreamProvider") && context.getAmbariStreamProvider() != null) {
        return execute(context.getAmbariStreamProvider(), path, method, data, headers);
      } else {
        logger.error("Ambari view context does not support stream providers");
        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
      }
    } else if (context.getAmbariClusterStreamProvider() == null) {
      logger.warn("Ambari view context cluster stream provider is not valid.");
      if (context.getAmbariStreamProvider() != null) {
        return execute(context.getAmbariStreamProvider(), path, method, data, headers);
      } else {
        logger.error("Ambari view context stream providers are not valid.");
        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
      }
    } else {
      return execute(context.getAmbariClusterStreamProvider(), path, method, data, headers);
    }
  }

  private Response execute(AmbariStreamProvider provider, final String path, final String method, String data, HttpHeaders headers) {
    logger.debug("Executing ambari api using proxy method {} {}", method, path);
    try {
      InputStream inputStream = provider.readFrom(path, method, data, buildHeaders(headers));
      String content = IOUtils.toString(inputStream);
      inputStream.close();
      ResponseBuilder response = Response.status(Status.OK);
      try {
        // A JSON object comes back as a map with status 200. Anything that fails to parse as an
        // object, such as a JSON array or plain text, is returned unchanged as text/plain, still
        // with status 200.
        Map<String, Object> result = new ObjectMapper().readValue(content, new TypeReference<HashMap<String, Object>>() {});
        response.entity(result);
      } catch (Throwable anyException) {
        response.header(HEADER_CONTENT_TYPE, MediaType.TEXT_PLAIN);
        response.entity(content);
      }
      return response.build();
    } catch (AmbariHttpException e) {
      logger.error("Got exception while reading from ambari", e);
      // An HTTP error from Ambari keeps its status code and message. Any other failure, such as an
      // I/O error, becomes an empty 500.
      return Response.status(e.getResponseCode()).entity(e.getMessage()).build();
    } catch (Exception e) {
      logger.error("Failed to read from ambari", e);
      return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }
  }

  private String getPath(String endPoint, UriInfo uri) {
    MultivaluedMap<String, String> queryParameters = uri.getQueryParameters();
    Set<String> keySet = queryParameters.keySet();
    try {
      // Each query parameter keeps only its first value, so for ?fields=a&fields=b only fields=a
      // is forwarded. For example, endpoint clusters/c1 with ?fields=x gives
      // /api/v1/clusters/c1?fields=x.
      URIBuilder builder = new URIBuilder(API_PREFIX + endPoint);
      for (String key : keySet) {
        builder.addParameter(key, queryParameters.getFirst(key));
      }
      return builder.build().toString();
    } catch (URISyntaxException e) {
      logger.error("Failed to build a URL for the endPoint: {}. Exception: {}", endPoint, e);
      // The fallback takes the raw request URI text that follows the segment named by the
      // "resourceName" path parameter, query string included. It then appends that text to the API
      // prefix.
      String requestUri = String.valueOf(uri.getRequestUri());
      String resourceName = "/" + uri.getPathParameters().get("resourceName").get(0) + "/";
      int pos = requestUri.indexOf(resourceName);
      return API_PREFIX + requestUri.substring(pos + resourceName.length() - 1);
    }
  }

  private Map<String, String> buildHeaders(HttpHeaders inputHeaders) {
    Map<String, String> headers = new HashMap<String, String>();
    //TODO: We can copy headers from inputHeaders if they occur
    headers.put(HEADER_REQUESTED_BY, REQUESTED_BY);
    return headers;
  }

  private static boolean isMethodSupported(Object obj, String methodName) {
    if (obj == null || methodName == null || methodName.trim().length() == 0) {
      return false;
    }
    String key = String.format("%s#%s", obj.getClass(), methodName);
    if (supportedMethodNameCache.containsKey(key)) {
      return supportedMethodNameCache.get(key);
    }
    // getDeclaredMethods lists only methods declared by the object's own class, not inherited
    // ones. A method the class inherits without overriding therefore counts as unsupported.
    for (Method m : obj.getClass().getDeclaredMethods()) {
      if (methodName.equals(m.getName())) {
        supportedMethodNameCache.put(key, Boolean.TRUE);
        return true;
      }
    }
    supportedMethodNameCache.put(key, Boolean.FALSE);
    return false;
  }

  private String serialize(Map<String, Object> input) {
    // A null or empty body is sent as an empty string rather than "{}".
    if (input == null || input.isEmpty()) {
      return "";
    } else {
      return new Gson().toJson(input);
    }
  }

}
