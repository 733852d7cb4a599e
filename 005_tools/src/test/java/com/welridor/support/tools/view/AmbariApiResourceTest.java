/*
 * Runs the view's REST resources end to end against a fake Ambari server. A JDK HttpServer on a
 * free port echoes each request as JSON, and its URL goes into the system property that
 * HttpViewContext reads. AmbariViewHost then serves the view on another free port. Each test calls
 * the view's "api" resource and reads the echo to see what reached Ambari: method, path, query,
 * body and the X-Requested-By header. The property must be set before AmbariViewHost.start,
 * because the context is built there, and it is cleared in stop so later tests start clean.
 */
package com.welridor.support.tools.view;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.ambari.view.HttpViewContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AmbariApiResourceTest {
  /**
   * Fake Ambari REST API on an ephemeral port.
   */
  private HttpServer ambari;
  /**
   * Jetty server hosting the view resources.
   */
  private Server host;
  /**
   * Base URL of the view's "api" resource; tests append the Ambari endpoint to it.
   */
  private String resourceUrl;

  @Before
  public void startAmbariAndView() throws Exception {
    // the Ambari REST API: echoes each call as JSON, and answers 404 for /api/v1/missing
    ambari = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Any path under /api/v1/ is answered here, so the echoed path shows exactly what the view
    // requested.
    ambari.createContext("/api/v1/", exchange -> {
      Map<String, Object> echo = new HashMap<>();
      echo.put("method", exchange.getRequestMethod());
      echo.put("path", exchange.getRequestURI().getPath());
      echo.put("query", exchange.getRequestURI().getQuery());
      echo.put("body", read(exchange.getRequestBody()));
      echo.put("requestedBy", exchange.getRequestHeaders().getFirst("X-Requested-By"));
      boolean missing = exchange.getRequestURI().getPath().equals("/api/v1/missing");
      reply(exchange, missing ? 404 : 200, missing ? "{\"message\":\"not found\"}" : new Gson().toJson(echo));
    });
    ambari.start();
    // Port 0 was requested, so the actual port is read back after start.
    System.setProperty(HttpViewContext.AMBARI_SERVER_URL, "http://127.0.0.1:" + ambari.getAddress().getPort());
    host = AmbariViewHost.start(0);
    // The view name and version in this path must match view.xml, or ViewInstance answers 404.
    resourceUrl = "http://127.0.0.1:" + host.getConnectors()[0].getLocalPort() +
        "/api/v1/views/SMARTSENSE/versions/1.0.0/instances/test/resources/api/";
  }

  @After
  public void stop() throws Exception {
    // The view host stops first, then the fake Ambari, which closes without waiting.
    host.stop();
    ambari.stop(0);
    System.clearProperty(HttpViewContext.AMBARI_SERVER_URL);
  }

  @Test
  public void getAnswersTheApiJsonForPathAndQuery() throws Exception {
    HttpURLConnection get = open("clusters/c1?fields=Clusters/version", "GET");
    assertEquals(200, get.getResponseCode());
    Map<?, ?> echo = new ObjectMapper().readValue(get.getInputStream(), Map.class);
    assertEquals("GET", echo.get("method"));
    // The endpoint after resources/api/ reaches Ambari under /api/v1/, with the query string kept
    // separate.
    assertEquals("/api/v1/clusters/c1", echo.get("path"));
    assertEquals("fields=Clusters/version", echo.get("query"));
    // The test never sends this header, so the value "views" must be added by the view on its way
    // to Ambari.
    assertEquals("views", echo.get("requestedBy"));
  }

  @Test
  public void postPassesItsBody() throws Exception {
    HttpURLConnection post = open("clusters/c1/requests", "POST");
    post.setRequestProperty("Content-Type", "application/json");
    post.setDoOutput(true);
    try (OutputStream out = post.getOutputStream()) {
      out.write("{\"RequestInfo\":{\"command\":\"RESTART\"}}".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, post.getResponseCode());
    Map<?, ?> echo = new ObjectMapper().readValue(post.getInputStream(), Map.class);
    assertEquals("POST", echo.get("method"));
    assertEquals("/api/v1/clusters/c1/requests", echo.get("path"));
    // The request body must reach Ambari byte for byte.
    assertEquals("{\"RequestInfo\":{\"command\":\"RESTART\"}}", echo.get("body"));
  }

  @Test
  public void errorCodeOfTheApiComesBack() throws Exception {
    HttpURLConnection get = open("missing", "GET");
    assertEquals(404, get.getResponseCode());
    // For a 4xx response the body is in the error stream, since getInputStream would throw.
    assertEquals("{\"message\":\"not found\"}", read(get.getErrorStream()));
  }

  /**
   * No connection is made until the response code or output stream is requested.
   */
  private HttpURLConnection open(String endpoint, String method) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(resourceUrl + endpoint).openConnection();
    connection.setRequestMethod(method);
    return connection;
  }

  private static void reply(HttpExchange exchange, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    // The exact length is sent before the body; closing the body stream ends the exchange.
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * Reads to end of stream and decodes as UTF-8; the caller's stream is not closed.
   */
  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      bytes.write(buffer, 0, n);
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
