/*
 * End-to-end tests that run the command-line Main, AnonymizerFactory, Rules, TarArchive and the
 * key generator on a small bundle built in a temporary folder. setUp writes a shared key file and
 * an ini that names it with the marker ##, so each expected masked value is ReversibleCrypto with
 * that key, often wrapped in the ## markers that marked() collects. Bundle tests build X.tgz with
 * createBundle, run the tool, then unpack the result with extract and read files by their path
 * inside the archive. Two tests start a separate JVM to check the exit code and the process
 * environment.
 */
package com.welridor.smartsense.anonymization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welridor.smartsense.anonymization.crypto.impl.RSACrypto;
import com.welridor.smartsense.anonymization.crypto.impl.ReversibleCrypto;
import com.welridor.smartsense.anonymization.masking.BundleMasker;
import com.welridor.smartsense.anonymization.rules.PatternRule;
import com.welridor.smartsense.anonymization.rules.Rules;
import com.welridor.smartsense.commons.util.TarArchive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	/**
	 * setUp writes this text to the key file, and tests rebuild ReversibleCrypto from it to
	 * compute the expected masked values.
	 */
	private static final String SHARED_KEY = "test-shared-secret";
	/**
	 * Paths inside an unpacked bundle, all under the root folder X that createBundle archives.
	 */
	private static final String HOST1_LOG = "X/host1/os/messages.log";
	private static final String HOST2_LOG = "X/host2/os/net.txt";
	private static final String HIVE_SITE = "X/host1/services/HIVE/conf/hive-site.xml";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File config;

	/**
	 * Runs before each test, so every test gets a fresh key file and ini. The [security] section
	 * turns the keys into security.anonymization.shared.key and
	 * security.anonymization.shared.marker, the names Configuration looks up.
	 */
	@Before
	public void setUp() throws IOException {
		File key = temp.newFile("shared.key");
		FileUtils.write(key, SHARED_KEY);
		config = temp.newFile("anonymization.ini");
		FileUtils.write(config, "[security]\n"
				+ "anonymization.shared.key=" + key.getAbsolutePath() + "\n"
				+ "anonymization.shared.marker=##\n");
	}

	/**
	 * No -r is passed, so the tool's shipped rules apply; the masked bundle is named after the
	 * root folder with .anon.tgz and written beside the input.
	 */
	@Test
	public void masksBundleWithShippedRules() throws IOException {
		File bundle = createBundle(temp.newFolder("in"));

		Main.main("-c", config.getPath(), "-f", bundle.getPath());

		File masked = new File(bundle.getParentFile(), "X.anon.tgz");
		assertTrue(masked.isFile());
		File out = extract(masked);
		String log = read(out, HOST1_LOG);
		assertFalse(log.contains("10.1.2.3"));
		assertFalse(log.contains("admin@example.com"));
		assertTrue(log.contains("port 8080"));
		// The first marked value in the log is the masked IP. It must equal the reversible
		// encryption, so the same IP masks to the same text in every file.
		String maskedIp = marked(log).get(0);
		assertEquals(new ReversibleCrypto(SHARED_KEY).encrypt("10.1.2.3"), maskedIp);
		assertFalse(read(out, HOST2_LOG).contains("172.16.5.4"));
		String hiveSite = read(out, HIVE_SITE);
		// The password property is gone from the settings file, while the IP inside the connection
		// URL is masked in place between its ## markers.
		assertFalse(hiveSite.contains("ConnectionPassword"));
		assertTrue(hiveSite.contains("jdbc:postgresql://##" + maskedIp + "##:5432/hive"));
		// Each host folder gets a dictionary.json, and host1's holds the masked IP; the folder
		// named after the IP is renamed to its masked form.
		assertTrue(read(out, "X/host1/dictionary.json").contains(maskedIp));
		assertTrue(new File(out, "X/host2/dictionary.json").isFile());
		assertTrue(new File(out, "X/host1/logs/" + maskedIp).isDirectory());
	}

	/**
	 * A rules file passed with -r takes the place of the shipped rules, so the IP stays and only
	 * the pattern rule's match is masked, exactly once.
	 */
	@Test
	public void masksBundleWithGivenRulesFile() throws IOException {
		File bundle = createBundle(temp.newFolder("in"));
		File rules = temp.newFile("rules.json");
		FileUtils.write(rules, "{\"rules\": [{\"name\": \"ticket\", \"pattern\": \"TICKET-[0-9]+\", \"shared\": true}]}");

		Main.main("-c", config.getPath(), "-r", rules.getPath(), "-f", bundle.getPath());

		String log = read(extract(new File(bundle.getParentFile(), "X.anon.tgz")), HOST1_LOG);
		assertTrue(log.contains("10.1.2.3"));
		assertFalse(log.contains("TICKET-4711"));
		assertEquals(Arrays.asList(new ReversibleCrypto(SHARED_KEY).encrypt("TICKET-4711")), marked(log));
	}

	/**
	 * The exclude pattern matches host2's file, so that file stays byte for byte while the same
	 * rule still masks host1's log.
	 */
	@Test
	public void keepsValuesFoundOnlyInExcludedPaths() throws IOException {
		File bundle = createBundle(temp.newFolder("in"));
		File rules = temp.newFile("rules.json");
		FileUtils.write(rules, "{\"rules\": [{\"name\": \"ip\", \"pattern\": \"[0-9]+\\\\.[0-9]+\\\\.[0-9]+\\\\.[0-9]+\", "
				+ "\"shared\": true, \"excludes\": [\".*/host2/.*\"]}]}");

		Main.main("-c", config.getPath(), "-r", rules.getPath(), "-f", bundle.getPath());

		File out = extract(new File(bundle.getParentFile(), "X.anon.tgz"));
		assertFalse(read(out, HOST1_LOG).contains("10.1.2.3"));
		assertEquals("gateway 172.16.5.4 up\n", read(out, HOST2_LOG));
	}

	/**
	 * The password holds a dollar sign, which has a special meaning in Java regex replacement
	 * text; the expected value checks that the whole password is swapped for its encrypted form.
	 */
	@Test
	public void masksPropertyValueHoldingDollarSign() throws IOException {
		File bundle = createBundle(temp.newFolder("in"));
		File rules = temp.newFile("rules.json");
		FileUtils.write(rules, "{\"rules\": [{\"name\": \"password\", \"path\": \"hive-site.xml\", "
				+ "\"property\": \"javax.jdo.option.ConnectionPassword\", \"shared\": true}]}");

		Main.main("-c", config.getPath(), "-r", rules.getPath(), "-f", bundle.getPath());

		String hiveSite = read(extract(new File(bundle.getParentFile(), "X.anon.tgz")), HIVE_SITE);
		assertTrue(hiveSite.contains("<value>" + new ReversibleCrypto(SHARED_KEY).encrypt("s3cr$t") + "</value>"));
	}

	/**
	 * A file that is not an archive must make anonymize throw AnonymizationException and leave the
	 * folder holding only the input, with no partial output.
	 */
	@Test
	public void failsOnBrokenBundleWithoutWritingOutput() throws IOException {
		File bundle = new File(temp.newFolder("in"), "X.tgz");
		FileUtils.write(bundle, "not an archive");
		try {
			new AnonymizerFactory(new Configuration(config.getPath())).createAnonymizer(true).anonymize(bundle);
			fail("no error on a broken bundle");
		} catch (AnonymizationException expected) {
		}
		assertEquals(Arrays.asList("X.tgz"), Arrays.asList(bundle.getParentFile().list()));
	}

	@Test
	public void rulesMaskGivenContentAndItsFile() throws Exception {
		Rules rules = new Rules(new BundleMasker(new Configuration(config.getPath())));
		rules.addRule(new PatternRule("ip", KeyType.SHARED, null, "([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)( is down)?"));
		String text = "gateway 10.1.2.3 up, 10x1x2x3 kept\n";
		File file = temp.newFile("net.txt");
		FileUtils.write(file, text);

		String expected = text.replace("10.1.2.3", new ReversibleCrypto(SHARED_KEY).encrypt("10.1.2.3"));
		assertEquals(expected, rules.apply(file.getPath(), text, true));
		assertEquals(expected, FileUtils.readFileToString(file));
	}

	/**
	 * Masks the bundle, copies the result into a fresh folder, then unmasks it with -u. The output
	 * there drops .anon to become X.tgz, and its files must match the original bundle's.
	 */
	@Test
	public void unmasksMaskedBundle() throws IOException {
		File bundle = createBundle(temp.newFolder("in"));
		Main.main("-c", config.getPath(), "-f", bundle.getPath());
		File masked = new File(temp.newFolder("masked"), "X.anon.tgz");
		FileUtils.copyFile(new File(bundle.getParentFile(), "X.anon.tgz"), masked);

		Main.main("-c", config.getPath(), "-u", "-f", masked.getPath());

		File out = extract(new File(masked.getParentFile(), "X.tgz"));
		assertEquals(read(extract(bundle), HOST1_LOG), read(out, HOST1_LOG));
		assertEquals(read(extract(bundle), HOST2_LOG), read(out, HOST2_LOG));
	}

	/**
	 * Builds a gzip tar by hand with an entry named ../notes.txt. Extracting must throw
	 * IOException and write nothing into the parent of the output folder. The size set on the
	 * entry must equal the three bytes written.
	 */
	@Test
	public void bundleEntryOutsideTheOutputFolderIsNotExtracted() throws IOException {
		File bundle = new File(temp.newFolder("in"), "X.tgz");
		TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(bundle)));
		TarArchiveEntry entry = new TarArchiveEntry("../notes.txt");
		entry.setSize(3);
		tar.putArchiveEntry(entry);
		tar.write("abc".getBytes("UTF-8"));
		tar.closeArchiveEntry();
		tar.close();
		try {
			new TarArchive(bundle).extract(temp.newFolder("out"));
			fail("extracted an entry outside the output folder");
		} catch (IOException expected) {
		}
		assertFalse(new File(temp.getRoot(), "notes.txt").exists());
	}

	/**
	 * Captures standard output to check that -s prints only the masked string, with no line end
	 * and no markers; the finally block restores System.out even if Main throws.
	 */
	@Test
	public void masksString() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Main.main("-c", config.getPath(), "-s", "host 10.1.2.3 is up");
		} finally {
			System.setOut(stdout);
		}
		String expected = "host " + new ReversibleCrypto(SHARED_KEY).encrypt("10.1.2.3") + " is up";
		assertEquals(expected, printed.toString());
		assertNotEquals("host 10.1.2.3 is up", expected);
	}

	/**
	 * Accented letters must survive a round trip through encrypt and decrypt unchanged.
	 */
	@Test
	public void maskedNonAsciiLettersUnmaskToTheOriginal() {
		ReversibleCrypto crypto = new ReversibleCrypto(SHARED_KEY);
		assertEquals("José Müller", crypto.decrypt(crypto.encrypt("José Müller")));
	}

	/**
	 * Runs Main in a separate JVM so that the child gets a PATH whose first folder holds a stub
	 * hostname script. The rule's pattern is the $DOMAIN_RULE$ placeholder, and the expected
	 * output masks only dev.example, the part of web.dev.example.com between its first and last
	 * labels, and keeps the rest.
	 */
	@Test
	public void masksDomainOfHostInString() throws Exception {
		File bin = temp.newFolder("bin");
		File hostname = new File(bin, "hostname");
		FileUtils.write(hostname, "#!/bin/sh\necho db.dev.example.com\n");
		hostname.setExecutable(true);
		File rules = temp.newFile("rules.json");
		FileUtils.write(rules, "{\"rules\": [{\"name\": \"domain\", \"pattern\": \"$DOMAIN_RULE$\", \"shared\": true}]}");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder builder = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "-c", config.getPath(), "-r",
				rules.getPath(), "-s", "host web.dev.example.com");
		builder.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.redirectErrorStream(true).start();
		// Reads the merged output to its end before waitFor, so the child can't block on a full
		// pipe; on failure the output becomes the assertion message.
		String output = new String(readAll(process), "UTF-8");

		assertEquals(0, process.waitFor());
		String masked = "host web." + new ReversibleCrypto(SHARED_KEY).encrypt("dev.example") + ".com";
		assertTrue(output, output.contains(masked));
	}

	/**
	 * RSAKeyGenerator writes public.key and private.key into the folder. The pair must round-trip
	 * a text, have a 2048-bit modulus and leave the private key readable and writable only by its
	 * owner. A second run with empty standard input must keep the existing private key, and the
	 * 30-second timeout fails the test instead of letting it hang.
	 */
	@Test(timeout = 30000)
	public void generatesKeyPairThatEncryptsAndDecrypts() throws IOException {
		File keys = new File(temp.getRoot(), "keys");

		RSAKeyGenerator.main(keys.getPath());

		String publicKey = FileUtils.readFileToString(new File(keys, "public.key"));
		String privateKey = FileUtils.readFileToString(new File(keys, "private.key"));
		RSACrypto crypto = new RSACrypto(publicKey, privateKey);
		assertEquals("secret", crypto.decrypt(crypto.encrypt("secret")));
		assertEquals(2048, ((RSAPublicKey) RSACrypto.createPublicKey(publicKey)).getModulus().bitLength());
		assertEquals("rw-------", PosixFilePermissions.toString(
				Files.getPosixFilePermissions(new File(keys, "private.key").toPath())));

		InputStream stdin = System.in;
		System.setIn(new ByteArrayInputStream(new byte[0]));
		try {
			RSAKeyGenerator.main(keys.getPath());
		} finally {
			System.setIn(stdin);
		}
		assertEquals(privateKey, FileUtils.readFileToString(new File(keys, "private.key")));
	}

	/**
	 * -e with -m and -p masks and encrypts the bundle to X.anon.tgz.enc, which is no longer a
	 * valid archive. On a copy, -d with -u and -k writes both the decrypted, still masked
	 * X.anon.tgz and the unmasked X.tgz, whose log matches the original.
	 */
	@Test
	public void encryptsWithPublicKeyAndDecryptsWithPrivateKeyThenUnmasks() throws IOException {
		File keys = new File(temp.getRoot(), "keys");
		RSAKeyGenerator.main(keys.getPath());
		File bundle = createBundle(temp.newFolder("in"));

		Main.main("-c", config.getPath(), "-e", "-m", "-p", new File(keys, "public.key").getPath(), "-f",
				bundle.getPath());

		File encrypted = new File(bundle.getParentFile(), "X.anon.tgz.enc");
		assertTrue(encrypted.isFile());
		assertFalse(new TarArchive(encrypted).isValid());
		File received = new File(temp.newFolder("received"), encrypted.getName());
		FileUtils.copyFile(encrypted, received);

		Main.main("-c", config.getPath(), "-d", "-u", "-k", new File(keys, "private.key").getPath(), "-f",
				received.getPath());

		File decrypted = new File(received.getParentFile(), "X.anon.tgz");
		assertTrue(new TarArchive(decrypted).isValid());
		assertFalse(read(extract(decrypted), HOST1_LOG).contains("10.1.2.3"));
		File unmasked = new File(received.getParentFile(), "X.tgz");
		assertEquals(read(extract(bundle), HOST1_LOG), read(extract(unmasked), HOST1_LOG));
	}

	/**
	 * -e without -m still yields X.anon.tgz.enc, the masked-then-encrypted name.
	 */
	@Test
	public void encryptAloneMasksBeforeEncrypting() throws IOException {
		File keys = new File(temp.getRoot(), "keys");
		RSAKeyGenerator.main(keys.getPath());
		File bundle = createBundle(temp.newFolder("in"));

		Main.main("-c", config.getPath(), "-e", "-p", new File(keys, "public.key").getPath(), "-f", bundle.getPath());

		assertTrue(new File(bundle.getParentFile(), "X.anon.tgz.enc").isFile());
	}

	/**
	 * Runs in a separate JVM because the tool exits with a nonzero status when -m and -u are both
	 * given. It must print the error and write nothing beside the input.
	 */
	@Test
	public void refusesMaskTogetherWithUnmask() throws Exception {
		File bundle = createBundle(temp.newFolder("in"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "-c", config.getPath(), "-m", "-u",
				"-f", bundle.getPath()).redirectErrorStream(true).start();
		String output = new String(readAll(process), "UTF-8");

		assertNotEquals(0, process.waitFor());
		assertTrue(output, output.contains("Can't specify both -m and -u"));
		assertEquals(Arrays.asList("X.tgz"), Arrays.asList(bundle.getParentFile().list()));
	}

	/**
	 * Copies the child's output to its end; because of redirectErrorStream, this includes its
	 * error output.
	 */
	private static byte[] readAll(Process process) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		org.apache.commons.io.IOUtils.copy(process.getInputStream(), output);
		return output.toByteArray();
	}

	/**
	 * Builds the test tree under dir/X: a log with an IP, a mail address and a pattern match, an
	 * XML settings file with a connection URL and a password, a second host's file, and a folder
	 * named after the IP. It archives X into dir/X.tgz and deletes the tree, so only the archive
	 * is left.
	 */
	private static File createBundle(File dir) throws IOException {
		File root = new File(dir, "X");
		FileUtils.write(new File(root, "host1/os/messages.log"),
				"server started on 10.1.2.3 port 8080\nmail to admin@example.com\nsee TICKET-4711\n");
		FileUtils.write(new File(root, "host1/services/HIVE/conf/hive-site.xml"), "<configuration>\n"
				+ "  <property>\n    <name>javax.jdo.option.ConnectionURL</name>\n"
				+ "    <value>jdbc:postgresql://10.1.2.3:5432/hive</value>\n  </property>\n"
				+ "  <property>\n    <name>javax.jdo.option.ConnectionPassword</name>\n"
				+ "    <value>s3cr$t</value>\n  </property>\n</configuration>\n");
		FileUtils.write(new File(root, "host2/os/net.txt"), "gateway 172.16.5.4 up\n");
		FileUtils.write(new File(root, "host1/logs/10.1.2.3/app.log"), "started\n");
		TarArchive bundle = new TarArchive(dir, "X.tgz");
		bundle.compress(root);
		FileUtils.deleteDirectory(root);
		// The TarArchive is returned as the File of the archive it wrote.
		return bundle;
	}

	/**
	 * Unpacks into a new temporary folder on each call, so the results of several extractions
	 * never mix.
	 */
	private File extract(File archive) throws IOException {
		File dir = temp.newFolder();
		new TarArchive(archive).extract(dir);
		return dir;
	}

	/**
	 * Reads with the platform's default charset.
	 */
	private static String read(File dir, String path) throws IOException {
		return FileUtils.readFileToString(new File(dir, path));
	}

	/**
	 * Collects the text between each pair of ## markers. The lazy .+? stops at the next ##, so "a
	 * ##x## b ##y##" gives [x, y].
	 */
	private static List<String> marked(String text) {
		List<String> values = new ArrayList<String>();
		Matcher matcher = Pattern.compile("##(.+?)##").matcher(text);
		while (matcher.find()) {
			values.add(matcher.group(1));
		}
		return values;
	}
}
