/*
 * Integration tests that start a real gateway server and an in-JVM SFTP landing server once per
 * class, then drive the client against them over loopback. Each test builds its own client
 * configuration with fresh keys and shared-key folders, so registration state does not carry
 * between tests; the servers and gateway keys are shared. The tests cover registration on first
 * connect, whole uploads with progress, refusal on a wrong shared key, passphrase or CA, and
 * repeated failure against a closed port.
 */
package com.welridor.smartsense.gateway.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welridor.smartsense.common.keygen.KeygenFactory;
import com.welridor.smartsense.commons.gateway.token.TokenParams;
import com.welridor.smartsense.commons.shell.CommandExecutor;
import com.welridor.smartsense.gateway.GatewayResponse;
import com.welridor.smartsense.gateway.client.progress.UploadProgressHttpEntityWrapper;
import com.welridor.smartsense.gateway.server.GatewayServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GatewayClientTest {
  private static final String PASSPHRASE = "test-passphrase";
  private static final String ACCOUNT = "Acme Corp";
  private static final String SMARTSENSE_ID = "A-00000000-C-00000000";
  private static final String CLUSTER = "cluster one";

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static SftpTestServer sftpServer;
  private static GatewayServer gatewayServer;
  private static File gatewayKeys;
  private static int gatewayPort;
  private static int registrationPort;

  @BeforeClass
  public static void startGateway() throws Exception {
    // The SFTP server starts first so its host, port and credentials can be merged into the
    // gateway's settings.
    sftpServer = new SftpTestServer(tmp.newFolder("sftp"));
    // One port is for uploads and one for registration; clientConfig copies both into every client
    // configuration.
    gatewayPort = freePort();
    registrationPort = freePort();
    com.welridor.smartsense.gateway.server.Configuration gatewayConfig =
        new com.welridor.smartsense.gateway.server.Configuration();
    Properties props = gatewayConfig.getProperties();
    props.setProperty("gateway.port", String.valueOf(gatewayPort));
    props.setProperty("gateway.registration.port", String.valueOf(registrationPort));
    gatewayKeys = tmp.newFolder("gateway-keys");
    props.setProperty("security.server.keys_dir", gatewayKeys.getAbsolutePath());
    props.setProperty("security.server.passphrase", PASSPHRASE);
    sftpServer.addSettings(props);
    gatewayServer = new GatewayServer(gatewayConfig);
    gatewayServer.start();
  }

  @AfterClass
  public static void stopGateway() throws Exception {
    // The null checks let teardown run even when startup failed part way.
    if (gatewayServer != null) {
      gatewayServer.stop();
    }
    if (sftpServer != null) {
      sftpServer.stop();
    }
  }

  @Test
  public void verifyConnectivityRegistersHostWithoutKeys() throws Exception {
    // A fresh configuration starts with an empty keys folder, so verifyConnectivity has to
    // register first. The assertions then expect a server certificate, an X.509 client certificate
    // with a 2048-bit RSA key, and both keystores.
    Configuration config = clientConfig(sharedKey(ACCOUNT, SMARTSENSE_ID, CLUSTER));
    assertTrue(new File(config.getClientKeysDir()).list().length == 0);

    GatewayClientFactory.getInstance().init(config);
    // With gateway.host set, both an "https" type and the fallback for a null or unknown type
    // yield the HTTPS client.
    GatewayClient client = GatewayClientFactory.getInstance().getGatewayClient(config.getClientType());
    assertTrue(client instanceof GatewayHttpsClient);

    assertTrue(client.verifyConnectivity());
    assertTrue(new File(config.getServerCrtName()).isFile());
    assertTrue(FileUtils.readFileToString(new File(config.getClientCrtName()), StandardCharsets.UTF_8)
        .contains("BEGIN CERTIFICATE"));
    RSAPublicKey clientKey = (RSAPublicKey) CertificateFactory.getInstance("X.509").generateCertificate(
        new ByteArrayInputStream(FileUtils.readFileToByteArray(new File(config.getClientCrtName())))).getPublicKey();
    assertEquals(2048, clientKey.getModulus().bitLength());
    assertTrue(new File(config.getPkcs12KeystoreName()).isFile());
    assertTrue(new File(config.getJksKeystoreName()).isFile());
  }

  @Test
  public void uploadBundleStreamArrivesWholeWithProgress() throws Exception {
    Configuration config = clientConfig(sharedKey(ACCOUNT, SMARTSENSE_ID, CLUSTER));
    GatewayClientFactory.getInstance().init(config);
    GatewayClient client = GatewayClientFactory.getInstance().getGatewayClient();

    // 700 KiB of seeded random bytes, enough for several progress steps, later compared byte for
    // byte with the file on the SFTP server.
    byte[] bundle = new byte[700 * 1024];
    new Random(4).nextBytes(bundle);
    final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
    GatewayResponse response = client.uploadBundle(new ByteArrayInputStream(bundle), "bundle-1.tgz.enc",
        bundle.length, new UploadProgressHttpEntityWrapper.ProgressCallback() {
          @Override
          public void progress(int value) {
            progress.add(value);
          }
        });

    assertEquals(200, response.getStatus());
    assertArrayEquals(bundle, FileUtils.readFileToByteArray(sftpServer.getRemoteFile("bundle-1.tgz.enc")));
    // The last callback must be 100 and there must be more than two callbacks, so progress has to
    // be reported during the transfer and not only at its ends.
    assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    assertTrue(progress.size() > 2);
  }

  @Test(expected = GatewayClientException.class)
  public void tokenMaskedWithAnotherKeyIsRefused() throws Exception {
    // The shared key is generated for another cluster name while the configuration keeps CLUSTER,
    // so verifyConnectivity is expected to throw GatewayClientException.
    new GatewayHttpsClient(clientConfig(sharedKey(ACCOUNT, SMARTSENSE_ID, "other cluster"))).verifyConnectivity();
  }

  @Test
  public void failedRegistrationStepsWriteNothingAndAreRetried() throws Exception {
    Configuration config = clientConfig(sharedKey(ACCOUNT, SMARTSENSE_ID, CLUSTER));
    GatewayHttpsClient client = new GatewayHttpsClient(config);
    // Moving the gateway's ca.crt aside makes registration fail at its first step. The finally
    // puts it back even if the assertion fails, because later tests share this gateway.
    File caCrt = new File(gatewayKeys, "ca.crt");
    File caCrtAside = new File(gatewayKeys, "ca.crt.aside");
    assertTrue(caCrt.renameTo(caCrtAside));
    try {
      assertRefused(client);
    } finally {
      assertTrue(caCrtAside.renameTo(caCrt));
    }
    assertFalse(new File(config.getServerCrtName()).exists());

    // A wrong passphrase must also fail and leave no client certificate. Restoring the passphrase
    // then lets the same client object register, which shows that failed steps are tried again.
    config.getProperties().setProperty("gateway.client.passphrase", "wrong passphrase");
    assertRefused(client);
    assertFalse(new File(config.getClientCrtName()).exists());

    config.getProperties().setProperty("gateway.client.passphrase", PASSPHRASE);
    assertTrue(client.verifyConnectivity());
  }

  @Test
  public void gatewayWhoseCertificateIsNotTheDownloadedCaIsRefused() throws Exception {
    // Before registration, a foreign self-signed CA placed at the server certificate path must
    // make the client refuse, without a client certificate being written.
    Configuration unregistered = clientConfig(sharedKey(ACCOUNT, SMARTSENSE_ID, CLUSTER));
    writeOtherCa(unregistered.getServerCrtName());
    assertRefused(new GatewayHttpsClient(unregistered));
    assertFalse(new File(unregistered.getClientCrtName()).exists());

    Configuration registered = clientConfig(sharedKey(ACCOUNT, SMARTSENSE_ID, CLUSTER));
    GatewayHttpsClient client = new GatewayHttpsClient(registered);
    assertTrue(client.verifyConnectivity());
    // After registration, replacing the stored CA makes the next handshake throw
    // SSLHandshakeException itself rather than a GatewayClientException.
    writeOtherCa(registered.getServerCrtName());
    try {
      client.verifyConnectivity();
      fail("connected to a gateway the downloaded CA did not certify");
    } catch (SSLHandshakeException expected) {
    }
  }

  @Test
  public void uploadToAClosedPortFailsAfterItsRetryEachTime() throws Exception {
    Configuration config = clientConfig(sharedKey(ACCOUNT, SMARTSENSE_ID, CLUSTER));
    // Points uploads at a port that was free a moment ago, so connections to it are expected to
    // fail.
    config.getProperties().setProperty("gateway.port", String.valueOf(freePort()));
    GatewayHttpsClient client = new GatewayHttpsClient(config);
    File bundle = tmp.newFile("bundle-2.tgz.enc");
    // Runs twice. Each failed upload, after its retry, must clear the keys folder (the marker
    // disappears), and the second pass shows this happens again on a repeated failure.
    for (int i = 0; i < 2; i++) {
      File marker = new File(config.getClientKeysDir(), "marker");
      FileUtils.touch(marker);
      try {
        client.uploadBundle(bundle);
        fail("upload to a closed port succeeded");
      } catch (GatewayClientException expected) {
      }
      assertFalse("keys reset for the retry", marker.exists());
    }
  }

  /**
   * Expects GatewayClientException. An SSLHandshakeException is not caught here, so it propagates
   * and errors the test.
   */
  private static void assertRefused(GatewayClient client) throws Exception {
    try {
      client.verifyConnectivity();
      fail("connectivity verified");
    } catch (GatewayClientException expected) {
    }
  }

  /**
   * Runs openssl to write a new self-signed 2048-bit certificate to crtFile, with its unencrypted
   * key in a throwaway temp file; the command must exit with 0.
   */
  private static void writeOtherCa(String crtFile) throws Exception {
    assertEquals(0, CommandExecutor.execute(new String[]{"openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes",
        "-subj", "/CN=other CA/", "-keyout", tmp.newFile().getPath(), "-out", crtFile}).getExitCode());
  }

  /**
   * Each call gets new keys and shared-key folders. The shared key string is written to a file
   * whose path goes into security.anonymization.shared.key.
   */
  private static Configuration clientConfig(String sharedKey) throws IOException {
    File keysDir = tmp.newFolder();
    File sharedKeyFile = new File(tmp.newFolder(), "shared_anonymization.key");
    FileUtils.writeStringToFile(sharedKeyFile, sharedKey, StandardCharsets.UTF_8);
    Properties props = new Properties();
    props.setProperty("gateway.host", "127.0.0.1");
    props.setProperty("gateway.port", String.valueOf(gatewayPort));
    props.setProperty("gateway.registration.port", String.valueOf(registrationPort));
    props.setProperty("gateway.client.keys.dir", keysDir.getAbsolutePath());
    props.setProperty("gateway.client.hostname", "hst.example.com");
    props.setProperty("gateway.client.passphrase", PASSPHRASE);
    props.setProperty("customer.account.name", ACCOUNT);
    props.setProperty("customer.smartsense.id", SMARTSENSE_ID);
    props.setProperty("cluster.name", CLUSTER);
    props.setProperty("security.anonymization.shared.key", sharedKeyFile.getAbsolutePath());
    return new Configuration(props);
  }

  /**
   * Uses the 1.0.0 key generator on account, id and cluster. Tests pass a different cluster to get
   * a key that does not match the configuration.
   */
  private static String sharedKey(String account, String smartsenseId, String cluster) throws Exception {
    return KeygenFactory.getInstance().getGatewaySharedKeyGenerator("1.0.0")
        .generateKey(new TokenParams(account, smartsenseId, cluster));
  }

  /**
   * Binds port 0 so the system picks a free port, then closes the socket and returns that number.
   */
  private static int freePort() throws IOException {
    ServerSocket socket = new ServerSocket(0);
    try {
      return socket.getLocalPort();
    } finally {
      socket.close();
    }
  }
}
