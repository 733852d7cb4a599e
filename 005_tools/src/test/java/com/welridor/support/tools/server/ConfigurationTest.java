/*
 * Checks Configuration's ini handling. readConfigFile turns sections into key prefixes and skips
 * comments and lines without a setting. The constructor reads the file named by a system property
 * and layers it over shipped defaults.
 */
package com.welridor.support.tools.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void iniSectionsBecomeKeyPrefixes() throws Exception {
    File ini = tmp.newFile("test.ini");
    FileUtils.writeStringToFile(ini, "top=1\n# comment\n; other comment\n[agent]\nscripts_dir = /x/y\n"
        + "[security]\nanonymization.shared.key=/k=v\nnot a setting\n", StandardCharsets.UTF_8);

    // Lines starting with # or ; are dropped, as is a line without =. Only the first = splits key
    // from value, so the value stays "/k=v". Spaces around = are trimmed, which leaves exactly 3
    // properties. A missing file yields an empty set rather than an error.
    Properties properties = Configuration.readConfigFile(ini);

    assertEquals("1", properties.getProperty("top"));
    assertEquals("/x/y", properties.getProperty("agent.scripts_dir"));
    assertEquals("/k=v", properties.getProperty("security.anonymization.shared.key"));
    assertEquals(3, properties.size());
    assertEquals(0, Configuration.readConfigFile(new File(tmp.getRoot(), "missing.ini")).size());
  }

  @Test
  public void settingsFileOverridesShippedDefaults() throws Exception {
    File ini = tmp.newFile("hst-server.ini");
    FileUtils.writeStringToFile(ini, "[cluster]\nname=c9\n[gateway]\nmax.retry.attempts=7\n"
        + "[server]\nssh.passwordless.enabled=false\n", StandardCharsets.UTF_8);
    // The property is set only around the constructor and cleared in finally, so it cannot leak
    // into other tests.
    System.setProperty(Configuration.CONFIG_FILE_PROPERTY, ini.getAbsolutePath());
    Configuration config;
    try {
      config = new Configuration();
    } finally {
      System.clearProperty(Configuration.CONFIG_FILE_PROPERTY);
    }

    assertEquals("c9", config.getClusterName());
    assertEquals(7, config.getGatewayMaxRetryAttempts());
    assertFalse(config.isPasswordLessSSHEnabled());
    // The settings absent from the file still come from the shipped defaults, such as the id and
    // server.port; an absent SSH key path stays null.
    assertEquals("A-00000000-C-00000000", config.getSmartSenseId());
    assertEquals("9000", config.getProperty("server.port"));
    assertNull(config.getClientSSHKeyPath());
    assertEquals("c9", config.getAllProperties().getProperty("cluster.name"));
  }
}
