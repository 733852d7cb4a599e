/*
 * Collects error reports keyed by agent id in a map that starts empty.
 */
package com.welridor.support.tools.server.state;

import java.util.HashMap;
import java.util.Map;

public class BundleErrorReport {
  private Map<String, String> errors = new HashMap<>();

  public Map<String, String> getErrors() {
    return errors;
  }

  /**
   * A second report for the same agent replaces the first.
   */
  public void add(String agentId, String report) {
    errors.put(agentId, report);
  }

  /**
   * Merges another report into this one, and its entries win where agent ids clash.
   */
  public void copy(BundleErrorReport report) {
    if (report.errors != null) {
      errors.putAll(report.errors);
    }
  }
}
