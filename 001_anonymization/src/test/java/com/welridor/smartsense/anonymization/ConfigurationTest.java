/*
 * Tests Configuration against ini files written to a temporary folder: how lines become
 * section.key properties, and how key settings lead to the contents of the files they name.
 */
package com.welridor.smartsense.anonymization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void readsIniSectionsAsPrefixedKeys() throws IOException {
		File ini = temp.newFile("hst-agent.ini");
		FileUtils.write(ini, "top=level\n"
				+ "# comment\n"
				+ "[server]\n"
				+ "hostname = hst.example.com\n"
				+ "url=https://hst.example.com:9440/api\n"
				+ "; another comment\n"
				+ "[agent]\n"
				+ "scripts_dir: /var/lib/hst/scripts\n");

		Properties properties = Configuration.readConfig(ini.getPath());

		assertEquals("level", properties.getProperty("top"));
		assertEquals("hst.example.com", properties.getProperty("server.hostname"));
		assertEquals("https://hst.example.com:9440/api", properties.getProperty("server.url"));
		assertEquals("/var/lib/hst/scripts", properties.getProperty("agent.scripts_dir"));
		assertEquals(4, properties.size());
		assertTrue(Configuration.readConfig(new File(temp.getRoot(), "missing.ini").getPath()).isEmpty());
	}

	/**
	 * The key file's trailing newline is trimmed off. The private key is unset, so it reads as
	 * null and absent, and pointing the RSA public key path at the same file makes its text
	 * readable.
	 */
	@Test
	public void readsKeysFromTheFilesTheSettingsName() throws IOException {
		File sharedKey = temp.newFile("shared.key");
		FileUtils.write(sharedKey, "c2hhcmVk\n");
		File ini = temp.newFile("anonymization.ini");
		FileUtils.write(ini, "[security]\nanonymization.shared.key=" + sharedKey.getPath() + "\n");

		Configuration config = new Configuration(ini.getPath());

		assertEquals("c2hhcmVk", config.getReversibleKey(KeyType.SHARED));
		assertTrue(config.hasReversibleKey(KeyType.SHARED));
		assertNull(config.getReversibleKey(KeyType.PRIVATE));
		assertFalse(config.hasReversibleKey(KeyType.PRIVATE));
		assertNull(config.getRSAPublicKey());
		config.updateRSAKeyPath(true, sharedKey.getPath());
		assertEquals("c2hhcmVk", config.getRSAPublicKey());
	}
}
