/*
 * Checks ConfigValidator against Configuration objects built from INI text written to a temporary
 * file. An empty file must validate, and a file with four bad settings must raise a
 * ValidationException whose error map holds one message per setting, keyed by section and key.
 */
package com.welridor.support.tools.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.ValidationException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigValidatorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The system property is set only around the constructor and cleared in finally, so later tests
   * in the same JVM do not read this file.
   */
  private Configuration configuration(String ini) throws Exception {
    File file = tmp.newFile();
    FileUtils.writeStringToFile(file, ini, StandardCharsets.UTF_8);
    System.setProperty(Configuration.CONFIG_FILE_PROPERTY, file.getAbsolutePath());
    try {
      return new Configuration();
    } finally {
      System.clearProperty(Configuration.CONFIG_FILE_PROPERTY);
    }
  }

  @Test
  public void shippedDefaultsAreValid() throws Exception {
    // With no settings in the file every value comes from the defaults; the test passes if
    // validate throws nothing.
    new ConfigValidator().validate(configuration(""));
  }

  @Test
  public void missingAndMalformedSettingsAreReported() throws Exception {
    // Four bad values: an empty account name, an ID of the wrong form, an email with no domain and
    // an empty cluster name.
    Configuration config = configuration("[customer]\naccount.name=\nsmartsense.id=12345\n"
        + "notification.email=nobody\n[cluster]\nname=\n");
    try {
      new ConfigValidator().validate(config);
      // Reached only if validate returns normally.
      fail("invalid settings accepted");
    } catch (ValidationException e) {
      Map<String, String> errors = e.getErrors();
      assertEquals(4, errors.size());
      assertEquals("Account name is not set.", errors.get("customer.account.name"));
      assertEquals("Cluster name is not set.", errors.get("cluster.name"));
      assertEquals("Notification email 'nobody' is invalid.", errors.get("customer.notification.email"));
      assertEquals("SmartSense ID '12345' is invalid; expected the form A-00000000-C-00000000.",
          errors.get("customer.smartsense.id"));
    }
  }
}
