/*
 * Stands in for the ViewContext that Ambari's server gives a view (Ambari's views API is not served here): its stream
 * providers call the Ambari REST API over HTTP at the base URL that the system property "ambari.server.url" gives,
 * e.g. http://127.0.0.1:8080.
 */
package org.apache.ambari.view;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpViewContext implements ViewContext {
  public static final String AMBARI_SERVER_URL = "ambari.server.url";

  /**
   * The URL is read once, when this context is constructed, and defaults to port 8080 locally.
   */
  private final AmbariStreamProvider streamProvider =
      new HttpStreamProvider(System.getProperty(AMBARI_SERVER_URL, "http://127.0.0.1:8080"));

  @Override
  public AmbariStreamProvider getAmbariStreamProvider() {
    return streamProvider;
  }

  @Override
  public AmbariStreamProvider getAmbariClusterStreamProvider() {
    return streamProvider;
  }

  static class HttpStreamProvider implements AmbariStreamProvider {
    private final String baseUrl;

    HttpStreamProvider(String baseUrl) {
      this.baseUrl = baseUrl;
    }

    @Override
    public InputStream readFrom(String path, String requestMethod, String body, Map<String, String> headers)
        throws IOException, AmbariHttpException {
      HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
      connection.setRequestMethod(requestMethod);
      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          connection.setRequestProperty(header.getKey(), header.getValue());
        }
      }
      if (body != null && !body.isEmpty()) {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = connection.getResponseCode();
      // Any status of 400 or more becomes an AmbariHttpException carrying the code and the error
      // body, or the status message if there is none.
      if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
        InputStream error = connection.getErrorStream();
        throw new AmbariHttpException(error == null ? connection.getResponseMessage() : read(error), code);
      }
      return connection.getInputStream();
    }

    private static String read(InputStream in) throws IOException {
      try (InputStream stream = in) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) != -1; ) {
          bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
      }
    }
  }
}
