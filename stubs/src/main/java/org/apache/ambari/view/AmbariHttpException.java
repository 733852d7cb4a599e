/*
 * Stands in for Ambari's views API (org.apache.ambari.view.AmbariHttpException), which Maven Central does not serve
 * in the version the view code calls: only the members the view code uses.
 */
package org.apache.ambari.view;

public class AmbariHttpException extends Exception {
  private final int responseCode;

  public AmbariHttpException(String message, int responseCode) {
    super(message);
    this.responseCode = responseCode;
  }

  public int getResponseCode() {
    return responseCode;
  }
}
