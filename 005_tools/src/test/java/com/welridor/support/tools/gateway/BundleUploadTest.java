/*
 * Starts one gateway server and one SFTP test server per test class, and creates RSA and masking
 * keys in a temp directory. Each test then drives the running server's upload endpoints and waits
 * for the bundle state to change. Tests insert COMPLETED bundles directly through BundleDAO and
 * check the results through BundleHelper or the file the SFTP server received. Settings change
 * only through set, which records each key's first old value so stopGateway can restore it.
 */
package com.welridor.support.tools.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welridor.smartsense.anonymization.AnonymizerFactory;
import com.welridor.smartsense.anonymization.RSAKeyGenerator;
import com.welridor.smartsense.gateway.client.GatewayHttpsClient;
import com.welridor.smartsense.gateway.client.SftpTestServer;
import com.welridor.smartsense.gateway.server.GatewayServer;
import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.ServerTestSupport;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.keygen.MaskKeyGenerator;
import com.welridor.support.tools.server.state.BundleInfo;
import com.welridor.support.tools.server.util.BundleHelper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uploads of COMPLETED bundles from the running server through an in-JVM gateway to an in-JVM SFTP server.
 */
public class BundleUploadTest extends ServerTestSupport {
  private static final String PASSPHRASE = "upload-test-passphrase";

  private static File dir;
  private static SftpTestServer sftpServer;
  private static GatewayServer gatewayServer;
  private static int gatewayPort;
  private static int registrationPort;
  private static File sharedKey;
  /**
   * Holds the value each key had before its first change through set; null means the key was
   * absent, and it is removed on cleanup.
   */
  private static final Map<String, String> savedSettings = new HashMap<String, String>();

  @BeforeClass
  public static void startGateway() throws Exception {
    dir = Files.createTempDirectory("hst-upload").toFile();
    sftpServer = new SftpTestServer(new File(dir, "sftp"));
    gatewayPort = freePort();
    registrationPort = freePort();
    com.welridor.smartsense.gateway.server.Configuration gatewayConfig =
        new com.welridor.smartsense.gateway.server.Configuration();
    Properties props = gatewayConfig.getProperties();
    props.setProperty("gateway.port", String.valueOf(gatewayPort));
    props.setProperty("gateway.registration.port", String.valueOf(registrationPort));
    props.setProperty("security.server.keys_dir", new File(dir, "gateway-keys").getAbsolutePath());
    props.setProperty("security.server.passphrase", PASSPHRASE);
    // The same SFTP settings are added to the client side in gatewaySettings.
    sftpServer.addSettings(props);
    gatewayServer = new GatewayServer(gatewayConfig);
    gatewayServer.start();

    // Writes an RSA key pair under rsa/; tests encrypt with rsa/public.key and decrypt with
    // rsa/private.key.
    new RSAKeyGenerator().generate(new File(dir, "rsa").getAbsolutePath());

    File privateKey = new File(dir, "anonymization/private.key");
    sharedKey = new File(dir, "anonymization/shared.key");
    File settings = new File(dir, "mask-keys.ini");
    FileUtils.writeStringToFile(settings, "[security]\nanonymization.private.key=" + privateKey
        + "\nanonymization.shared.key=" + sharedKey + "\n", StandardCharsets.UTF_8);
    // The config-file property points at a temporary ini naming both masking key files while
    // MaskKeyGenerator.main runs. Afterward it is restored, or cleared if it had no value, so the
    // server's own setting is unaffected.
    String serverSettings = System.getProperty(Configuration.CONFIG_FILE_PROPERTY);
    System.setProperty(Configuration.CONFIG_FILE_PROPERTY, settings.getPath());
    try {
      MaskKeyGenerator.main();
    } finally {
      if (serverSettings == null) {
        System.clearProperty(Configuration.CONFIG_FILE_PROPERTY);
      } else {
        System.setProperty(Configuration.CONFIG_FILE_PROPERTY, serverSettings);
      }
    }
    // Takes the server's settings, overlays the gateway entries and asserts that a client built
    // from them can reach the gateway before any test runs.
    Properties client = injector.getInstance(Configuration.class).getAllProperties();
    client.putAll(gatewaySettings());
    assertTrue(new GatewayHttpsClient(new com.welridor.smartsense.gateway.client.Configuration(client))
        .verifyConnectivity());
  }

  @AfterClass
  public static void stopGateway() throws Exception {
    // Restores every setting changed through set; this runs before the servers stop.
    Properties settings = settings();
    for (Map.Entry<String, String> entry : savedSettings.entrySet()) {
      if (entry.getValue() == null) {
        settings.remove(entry.getKey());
      } else {
        settings.setProperty(entry.getKey(), entry.getValue());
      }
    }
    if (gatewayServer != null) {
      gatewayServer.stop();
    }
    if (sftpServer != null) {
      sftpServer.stop();
    }
    FileUtils.deleteQuietly(dir);
  }

  @Before
  public void pointServerAtGateway() throws IOException {
    // Runs before each test. Every key a test changes is among these gateway settings, so each
    // test starts from the working gateway setup.
    Properties gateway = gatewaySettings();
    for (String key : gateway.stringPropertyNames()) {
      set(key, gateway.getProperty(key));
    }
  }

  private static Properties gatewaySettings() {
    Properties props = new Properties();
    props.setProperty("gateway.host", "127.0.0.1");
    props.setProperty("gateway.port", String.valueOf(gatewayPort));
    props.setProperty("gateway.registration.port", String.valueOf(registrationPort));
    props.setProperty("gateway.client.keys.dir", new File(dir, "client-keys").getAbsolutePath());
    props.setProperty("gateway.client.hostname", "hst.example.com");
    props.setProperty("gateway.client.passphrase", PASSPHRASE);
    // A small retry increment keeps failing uploads quick; the cancel case raises it to 60000 to
    // hold an upload in UPLOADING.
    props.setProperty("gateway.retry.interval.increment", "10");
    props.setProperty("security.anonymization.shared.key", sharedKey.getAbsolutePath());
    props.setProperty("security.encryption.public.key", new File(dir, "rsa/public.key").getAbsolutePath());
    sftpServer.addSettings(props);
    return props;
  }

  @Test
  public void completedBundleUploadedThroughGatewayLandsWholeAndDecrypts() throws Exception {
    // 400 KiB of seeded random data, compared byte for byte with the decrypted remote file.
    byte[] content = randomBytes(400 * 1024);
    String id = newCompletedBundle(content);

    Response response = asAdmin("POST", "/api/v1/bundles/" + id + "/upload", "");
    // 202 means the upload was accepted but not finished, so the test polls for UPLOADED.
    assertEquals(response.body, 202, response.status);

    BundleInfo info = awaitState(id, BundleState.UPLOADED);
    assertEquals("100", info.getUploadProgress());
    assertTrue(new File(dir, "client-keys/ca.crt").isFile());
    assertArrayEquals(content, decrypt(sftpServer.getRemoteFile(id + ".tgz.enc")));
  }

  @Test
  public void withoutGatewayHostTheServerSendsTheBundleToSftpItself() throws Exception {
    set("gateway.host", "");
    // With gateway.host blank, the server sends to SFTP directly, and the agent endpoint answers
    // 200.
    byte[] content = randomBytes(100 * 1024);
    String id = newCompletedBundle(content);

    Response response = asAgent("POST", "/api/v1/upload-bundle/" + id, "");
    assertEquals(response.body, 200, response.status);

    awaitState(id, BundleState.UPLOADED);
    assertArrayEquals(content, decrypt(sftpServer.getRemoteFile(id + ".tgz.enc")));
  }

  @Test
  public void gatewayDownRefusesUploadFailsStartedOneAndCancelStopsIt() throws Exception {
    // A port that was free a moment ago acts as an unreachable gateway; a fresh keys directory
    // keeps keys from the working gateway out of use.
    int closedPort = freePort();
    set("gateway.port", String.valueOf(closedPort));
    set("gateway.registration.port", String.valueOf(closedPort));
    set("gateway.client.keys.dir", new File(dir, "client-keys-down").getAbsolutePath());
    String id = newCompletedBundle(randomBytes(200 * 1024));

    // The admin endpoint refuses with 412 and leaves the bundle COMPLETED.
    assertEquals(412, asAdmin("POST", "/api/v1/bundles/" + id + "/upload", "").status);
    assertEquals(BundleState.COMPLETED, bundleHelper().getBundleInfo(id, false).getStatus());

    // The agent endpoint starts the upload anyway, which must end in UPLOAD_FAILED with no file on
    // the SFTP server.
    asAgent("POST", "/api/v1/upload-bundle/" + id, "");
    awaitState(id, BundleState.UPLOAD_FAILED);
    assertTrue(!sftpServer.getRemoteFile(id + ".tgz.enc").exists());
    // Checks thread dumps for up to 5 seconds until no thread is blocked in
    // PipedInputStream.awaitSpace, meaning no encryption thread is left writing into a pipe.
    long deadline = System.currentTimeMillis() + 5000;
    while (Arrays.deepToString(Thread.getAllStackTraces().values().toArray()).contains("PipedInputStream.awaitSpace")) {
      assertTrue("an encryption thread is left writing", System.currentTimeMillis() < deadline);
      Thread.sleep(100);
    }

    set("gateway.retry.interval.increment", "60000");
    // With the retry increment raised, this upload stays in UPLOADING long enough to cancel.
    // Cancel must answer 202, return the bundle to COMPLETED and leave UploadRunnableManager with
    // no future for it.
    String cancelled = newCompletedBundle(randomBytes(10 * 1024));
    asAgent("POST", "/api/v1/upload-bundle/" + cancelled, "");
    assertEquals(BundleState.UPLOADING, bundleHelper().getBundleInfo(cancelled, false).getStatus());
    Response response = asAdmin("POST", "/api/v1/bundles/" + cancelled + "/cancel", "");
    assertEquals(response.body, 202, response.status);
    assertEquals(BundleState.COMPLETED, bundleHelper().getBundleInfo(cancelled, false).getStatus());
    assertNull(injector.getInstance(UploadRunnableManager.class).getUploadRunnableFuture(cancelled));
  }

  @Test
  public void failedEncryptionOrHandshakeFailsTheUpload() throws Exception {
    set("security.encryption.public.key", new File(dir, "rsa/missing.key").getAbsolutePath());
    // A missing public key makes encryption fail, so the upload must end in UPLOAD_FAILED; the key
    // path is restored right after.
    String unencrypted = newCompletedBundle(randomBytes(10 * 1024));
    asAgent("POST", "/api/v1/upload-bundle/" + unencrypted, "");
    awaitState(unencrypted, BundleState.UPLOAD_FAILED);
    set("security.encryption.public.key", new File(dir, "rsa/public.key").getAbsolutePath());

    // Port 0 takes any free port. The thread accepts and closes each connection at once, so the
    // client's handshake fails, and the thread exits when close() makes accept throw.
    final ServerSocket closing = new ServerSocket(0);
    new Thread() {
      @Override
      public void run() {
        try {
          while (true) {
            closing.accept().close();
          }
        } catch (IOException e) {
          return;
        }
      }
    }.start();
    try {
      set("gateway.port", String.valueOf(closing.getLocalPort()));
      set("gateway.client.keys.dir", new File(dir, "client-keys-handshake").getAbsolutePath());
      String refused = newCompletedBundle(randomBytes(10 * 1024));
      asAgent("POST", "/api/v1/upload-bundle/" + refused, "");
      awaitState(refused, BundleState.UPLOAD_FAILED);
    } finally {
      closing.close();
    }
  }

  private static Properties settings() {
    return injector.getInstance(Configuration.class).getProperties();
  }

  /**
   * Only a key's first change is recorded, so repeated sets in or across tests still restore the
   * value from before the class ran.
   */
  private static void set(String key, String value) {
    Properties settings = settings();
    if (!savedSettings.containsKey(key)) {
      savedSettings.put(key, settings.getProperty(key));
    }
    settings.setProperty(key, value);
  }

  private static BundleHelper bundleHelper() {
    return injector.getInstance(BundleHelper.class);
  }

  /**
   * Writes the content as <id>.tgz in the server's storage directory and inserts a COMPLETED
   * entity owned by ADMIN that points at that file. The random UUID keeps ids distinct across
   * tests.
   */
  private static String newCompletedBundle(byte[] content) throws IOException {
    String id = "upload-" + UUID.randomUUID();
    File file = new File(injector.getInstance(Configuration.class).getStorageDirectory(), id + ".tgz");
    FileUtils.writeByteArrayToFile(file, content);
    BundleEntity bundle = new BundleEntity();
    bundle.setId(id);
    bundle.setCaseNumber("0");
    bundle.setOwner(ADMIN);
    bundle.setState(BundleState.COMPLETED);
    bundle.setPath(file.getAbsolutePath());
    injector.getInstance(BundleDAO.class).create(bundle);
    return id;
  }

  private static BundleInfo awaitState(String id, BundleState state) throws Exception {
    // Polls every 50 ms for up to 30 seconds, then asserts, so a timeout fails showing the last
    // state seen.
    long deadline = System.currentTimeMillis() + 30000;
    BundleInfo info = bundleHelper().getBundleInfo(id, false);
    while (!state.equals(info.getStatus()) && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
      info = bundleHelper().getBundleInfo(id, false);
    }
    assertEquals(state, info.getStatus());
    return info;
  }

  private static byte[] decrypt(File encrypted) throws IOException {
    com.welridor.smartsense.anonymization.Configuration config =
        new com.welridor.smartsense.anonymization.Configuration(new Properties());
    // Uses the private key from startGateway and decrypts into a file in the temp directory named
    // after the encrypted file plus .tgz.
    config.updateRSAKeyPath(false, new File(dir, "rsa/private.key").getAbsolutePath());
    File decrypted = new File(dir, encrypted.getName() + ".tgz");
    new AnonymizerFactory(config).getFileDecryptor().decrypt(encrypted, decrypted);
    return FileUtils.readFileToByteArray(decrypted);
  }

  private static byte[] randomBytes(int size) {
    byte[] bytes = new byte[size];
    // Seeding with the size makes the data repeatable: the same size always yields the same bytes.
    new Random(size).nextBytes(bytes);
    return bytes;
  }

  private static int freePort() throws IOException {
    // Binds port 0 to learn a free port, then closes the socket so the caller can bind that port.
    ServerSocket socket = new ServerSocket(0);
    try {
      return socket.getLocalPort();
    } finally {
      socket.close();
    }
  }
}
