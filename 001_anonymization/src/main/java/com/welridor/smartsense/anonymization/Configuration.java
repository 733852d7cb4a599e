package com.welridor.smartsense.anonymization;

import com.welridor.smartsense.anonymization.crypto.CryptoException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the anonymization tool. They are read from an ini file whose
 * <code>[section] key=value</code> lines become <code>section.key</code> properties
 * (lines before any section keep their plain key). Key settings name the files that
 * hold the keys.
 */
public class Configuration {

	private static final Logger logger = LoggerFactory.getLogger(Configuration.class);

	/**
	 * These keys are what ini flattening produces, e.g. section [security] with
	 * anonymization.shared.key=... gives SHARED_KEY_PATH.
	 */
	public static final String SHARED_KEY_PATH = "security.anonymization.shared.key";
	public static final String PRIVATE_KEY_PATH = "security.anonymization.private.key";
	public static final String SHARED_MARKER = "security.anonymization.shared.marker";
	public static final String PRIVATE_MARKER = "security.anonymization.private.marker";
	public static final String FILTER = "security.anonymization.filter";
	public static final String RULES_PATH = "security.anonymization.rules.path";
	public static final String RSA_PUBLIC_KEY_PATH = "security.encryption.public.key";
	public static final String RSA_PRIVATE_KEY_PATH = "security.encryption.private.key";
	public static final String DEFAULT_RULES_FILE = "/anonymization_rules.json";

	private final Properties properties;

	public Configuration() {
		this(new Properties());
	}

	/**
	 * A file that can't be read gives an empty configuration instead of an error; see readConfig.
	 */
	public Configuration(String path) {
		this(readConfig(path));
	}

	public Configuration(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Reads an ini file: <code>[section]</code> headers, <code>key=value</code> (or
	 * <code>key: value</code>) lines, and comment lines starting with # or ;.
	 *
	 * @param path location of the file
	 * @return properties named <code>section.key</code>; empty if the file can't be read
	 */
	public static Properties readConfig(String path) {
		List<String> lines;
		try {
			lines = FileUtils.readLines(new File(path), "UTF-8");
		} catch (IOException e) {
			logger.error("Failed to read configuration file {}. {}", path, e.getMessage());
			return new Properties();
		}
		return readConfig(lines, path);
	}

	/**
	 * @param lines the lines of an ini file
	 * @param path where they were read from, for the log
	 * @return properties named <code>section.key</code>
	 */
	public static Properties readConfig(List<String> lines, String path) {
		Properties properties = new Properties();
		// Null until the first header, so earlier keys stay unprefixed; each later header replaces
		// it, and sections never nest.
		String section = null;
		for (String line : lines) {
			String text = line.trim();
			if (text.isEmpty() || text.startsWith("#") || text.startsWith(";")) {
				continue;
			}
			// An empty header '[]' turns prefixing off again, because an empty section counts as
			// none.
			if (text.startsWith("[") && text.endsWith("]")) {
				section = text.substring(1, text.length() - 1).trim();
				continue;
			}
			int index = separatorIndex(text);
			// A line with no '=' or ':' (-1) or one starting with a separator (0, empty key) is
			// logged and skipped.
			if (index <= 0) {
				logger.warn("Ignoring line '{}' of configuration file {}.", text, path);
				continue;
			}
			String key = text.substring(0, index).trim();
			String value = text.substring(index + 1).trim();
			if (!StringUtils.isEmpty(section)) {
				key = section + "." + key;
			}
			// A repeated key keeps the last value.
			properties.setProperty(key, value);
		}
		return properties;
	}

	private static int separatorIndex(String text) {
		int equals = text.indexOf('=');
		int colon = text.indexOf(':');
		if (equals == -1) {
			return colon;
		}
		if (colon == -1) {
			return equals;
		}
		return Math.min(equals, colon);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public String getRulesFile() {
		return properties.getProperty(RULES_PATH, DEFAULT_RULES_FILE);
	}

	public Map<KeyType, String> getAnonymizationMarkers() {
		Map<KeyType, String> markers = new HashMap<KeyType, String>();
		String sharedMarker = properties.getProperty(SHARED_MARKER);
		// Only non-empty markers go in, so the map is empty when neither is set.
		if (!StringUtils.isEmpty(sharedMarker)) {
			markers.put(KeyType.SHARED, sharedMarker);
		}
		String privateMarker = properties.getProperty(PRIVATE_MARKER);
		if (!StringUtils.isEmpty(privateMarker)) {
			markers.put(KeyType.PRIVATE, privateMarker);
		}
		return markers;
	}

	/**
	 * @return words that are never masked (comma separated in the settings)
	 */
	public List<String> getAnonymizationFilter() {
		List<String> filter = new ArrayList<String>();
		// Blank entries are dropped and the rest trimmed: ' a, ,b' gives [a, b].
		for (String word : StringUtils.split(properties.getProperty(FILTER, ""), ",")) {
			if (!StringUtils.isBlank(word)) {
				filter.add(word.trim());
			}
		}
		return filter;
	}

	/**
	 * True only for a regular, non-empty file at the configured path; getReversibleKey makes no
	 * such check.
	 */
	public boolean hasReversibleKey(KeyType keyType) {
		String path = properties.getProperty(getKeyPathProperty(keyType));
		if (StringUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		return file.isFile() && file.length() > 0;
	}

	/**
	 * @return the key read from the file the settings name for the key type, or null if none is set
	 */
	public String getReversibleKey(KeyType keyType) {
		return readKey(properties.getProperty(getKeyPathProperty(keyType)));
	}

	public String getRSAPublicKey() {
		return readKey(properties.getProperty(RSA_PUBLIC_KEY_PATH));
	}

	public String getRSAPrivateKey() {
		return readKey(properties.getProperty(RSA_PRIVATE_KEY_PATH));
	}

	public void updateRSAKeyPath(boolean publicKey, String path) {
		properties.setProperty(publicKey ? RSA_PUBLIC_KEY_PATH : RSA_PRIVATE_KEY_PATH, path);
	}

	/**
	 * Any value but PRIVATE, null included, maps to the shared key path.
	 */
	private static String getKeyPathProperty(KeyType keyType) {
		return KeyType.PRIVATE.equals(keyType) ? PRIVATE_KEY_PATH : SHARED_KEY_PATH;
	}

	/**
	 * A null or empty path gives null. The key text is trimmed, so a trailing newline in the file
	 * is dropped. Read errors become the unchecked CryptoException.
	 */
	private static String readKey(String path) {
		if (StringUtils.isEmpty(path)) {
			return null;
		}
		try {
			return FileUtils.readFileToString(new File(path), "UTF-8").trim();
		} catch (IOException e) {
			throw new CryptoException("Failed to read key file " + path + ". " + e.getMessage(), e);
		}
	}
}
