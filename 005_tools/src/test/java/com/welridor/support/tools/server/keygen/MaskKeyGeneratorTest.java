/*
 * Checks that MaskKeyGenerator, run from a server settings file, writes a private key and a shared
 * key to the paths the file names. The shared key must equal what GatewayAuthHelper derives from
 * the same customer and cluster values. A second run must keep the private key as it is while
 * rewriting the shared key for the changed cluster name. runMaskKeyGenerator points the
 * configuration property at the settings file only for the length of one run.
 */
package com.welridor.support.tools.server.keygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.welridor.smartsense.commons.gateway.token.TokenParams;
import com.welridor.smartsense.gateway.security.GatewayAuthHelper;
import com.welridor.support.tools.server.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaskKeyGeneratorTest {

  /**
   * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so key
   * files from one run never reach another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs MaskKeyGenerator's main with a server settings file naming the key paths and the customer's values.
   */
  static void runMaskKeyGenerator(File settings) {
    // The old value is saved so other tests in the same JVM see the property as it was before this
    // call.
    String previous = System.getProperty(Configuration.CONFIG_FILE_PROPERTY);
    System.setProperty(Configuration.CONFIG_FILE_PROPERTY, settings.getPath());
    try {
      MaskKeyGenerator.main();
    } finally {
      // System.setProperty throws NullPointerException on a null value, so an unset property has
      // to be cleared instead of restored.
      if (previous == null) {
        System.clearProperty(Configuration.CONFIG_FILE_PROPERTY);
      } else {
        System.setProperty(Configuration.CONFIG_FILE_PROPERTY, previous);
      }
    }
  }

  @Test
  public void writesPrivateKeyOnceAndTheSharedKeyTheGatewayDerives() throws Exception {
    // The test does not create the anonymization directory itself, so it only exists if the
    // generator creates it while writing the keys.
    File keys = new File(tmp.getRoot(), "anonymization");
    File privateKey = new File(keys, "private.key");
    File sharedKey = new File(keys, "shared.key");
    File settings = tmp.newFile("hst-server.ini");
    FileUtils.writeStringToFile(settings, "[customer]\naccount.name=Acme Corp\nsmartsense.id=A-12345678-C-87654321\n"
        + "[cluster]\nname=prod one\n"
        + "[security]\nanonymization.private.key=" + privateKey + "\nanonymization.shared.key=" + sharedKey + "\n",
        StandardCharsets.UTF_8);

    runMaskKeyGenerator(settings);
    String firstPrivateKey = FileUtils.readFileToString(privateKey, StandardCharsets.UTF_8);
    // The expected shared key is computed separately, from version "1.0.0" and the same three
    // customer values the settings file holds.
    String gatewayKey = new GatewayAuthHelper().generateSharedKey("1.0.0",
        new TokenParams("Acme Corp", "A-12345678-C-87654321", "prod one"));
    assertEquals(gatewayKey, FileUtils.readFileToString(sharedKey, StandardCharsets.UTF_8));
    assertFalse(firstPrivateKey.isEmpty());
    assertNotEquals(gatewayKey, firstPrivateKey);

    // A second [cluster] section is appended with name "prod two"; the assertion below expects the
    // generator to use this later value.
    FileUtils.writeStringToFile(settings, "[cluster]\nname=prod two\n", StandardCharsets.UTF_8, true);
    runMaskKeyGenerator(settings);
    // The private key file must be byte for byte the same after the second run.
    assertEquals(firstPrivateKey, FileUtils.readFileToString(privateKey, StandardCharsets.UTF_8));
    assertEquals(new GatewayAuthHelper().generateSharedKey("1.0.0",
        new TokenParams("Acme Corp", "A-12345678-C-87654321", "prod two")),
        FileUtils.readFileToString(sharedKey, StandardCharsets.UTF_8));
  }
}
