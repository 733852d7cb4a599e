/*
 * Stands in for Ambari's views API (org.apache.ambari.view.AmbariStreamProvider), which Maven Central does not serve
 * in the version the view code calls: only the members the view code uses.
 */
package org.apache.ambari.view;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface AmbariStreamProvider {
  InputStream readFrom(String path, String requestMethod, String body, Map<String, String> headers)
      throws IOException, AmbariHttpException;
}
