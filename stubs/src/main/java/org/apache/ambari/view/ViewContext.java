/*
 * Stands in for Ambari's views API (org.apache.ambari.view.ViewContext), which Maven Central does not serve in the
 * version the view code calls: only the members the view code uses.
 */
package org.apache.ambari.view;

public interface ViewContext {
  AmbariStreamProvider getAmbariStreamProvider();

  AmbariStreamProvider getAmbariClusterStreamProvider();
}
