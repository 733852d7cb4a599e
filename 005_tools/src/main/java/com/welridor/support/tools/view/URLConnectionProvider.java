/*
 * Opens an HTTP connection to a URL with a method and request headers, taking the body either as a
 * string or as a stream.
 */
package com.welridor.support.tools.view;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public interface URLConnectionProvider {
  public HttpURLConnection getConnection(String spec, String method, String data, Map<String, String> headers) throws IOException;
  public HttpURLConnection getConnection(String spec, String method, InputStream is, Map<String, String> headers) throws IOException;
}
