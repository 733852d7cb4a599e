/*
 * Collects every problem in one pass and reports them together in a single ValidationException
 * instead of stopping at the first one.
 */
package com.welridor.support.tools.server.util;

import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.ValidationException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks the server settings a capture needs: the customer's account name, SmartSense ID and notification
 * email, and the cluster name.
 */
public class ConfigValidator {
  /**
   * Both patterns are applied with matches(), so the whole value must fit. The ID must be A-,
   * eight digits, -C-, eight digits. The email needs exactly one @, no whitespace, and at least
   * one dot after the @.
   */
  private static final Pattern SMARTSENSE_ID_PATTERN = Pattern.compile("A-\\d{8}-C-\\d{8}");
  private static final Pattern EMAIL_PATTERN = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

  public void validate(Configuration config) throws ValidationException {
    // A LinkedHashMap keeps insertion order, so the exception message lists the failed keys in
    // check order: account, ID, email, cluster.
    Map<String, String> errors = new LinkedHashMap<String, String>();

    if (StringUtils.isBlank(config.getAccountName())) {
      errors.put(Configuration.ACCOUNT_NAME, "Account name is not set.");
    }

    String smartSenseId = config.getSmartSenseId();
    // A blank value gets the not-set message and skips the pattern check, so each key holds at
    // most one error.
    if (StringUtils.isBlank(smartSenseId)) {
      errors.put(Configuration.SMARTSENSE_ID, "SmartSense ID is not set.");
    } else if (!SMARTSENSE_ID_PATTERN.matcher(smartSenseId).matches()) {
      errors.put(Configuration.SMARTSENSE_ID,
          "SmartSense ID '" + smartSenseId + "' is invalid; expected the form A-00000000-C-00000000.");
    }

    String email = config.getNotificationEmail();
    if (StringUtils.isBlank(email)) {
      errors.put(Configuration.NOTIFICATION_EMAIL, "Notification email is not set.");
    } else if (!EMAIL_PATTERN.matcher(email).matches()) {
      errors.put(Configuration.NOTIFICATION_EMAIL, "Notification email '" + email + "' is invalid.");
    }

    if (StringUtils.isBlank(config.getClusterName())) {
      errors.put(Configuration.CLUSTER_NAME, "Cluster name is not set.");
    }

    if (!errors.isEmpty()) {
      throw new ValidationException("Invalid server configuration: " + StringUtils.join(errors.keySet(), ", "), errors);
    }
  }
}
