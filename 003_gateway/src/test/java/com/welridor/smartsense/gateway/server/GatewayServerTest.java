/*
 * Runs the gateway end to end over real sockets. startGateway brings up an in-process SFTP server
 * with a fresh RSA host key and password login, and writes a known_hosts entry for it. It then
 * starts GatewayServer on free ports with an empty keys directory, registers a client certificate
 * over the one-way port and writes a shared anonymization key. Each test talks HTTPS to one of the
 * two ports or checks what reached the SFTP root. The static fields hold this shared setup, so
 * every test depends on startGateway having completed.
 */
package com.welridor.smartsense.gateway.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welridor.smartsense.anonymization.crypto.CryptoStore;
import com.welridor.smartsense.commons.gateway.GatewayHeaders;
import com.welridor.smartsense.commons.gateway.token.TokenGeneratorFactory;
import com.welridor.smartsense.commons.gateway.token.TokenParams;
import com.welridor.smartsense.commons.gateway.token.TokenParamsGeneratorFactory;
import com.welridor.smartsense.commons.server.security.SignCertResponse;
import com.welridor.smartsense.gateway.security.GatewayAuthHelper;
import com.welridor.smartsense.gateway.security.GatewayMasker;
import com.welridor.smartsense.gateway.transfer.provider.SFTPProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The gateway as a client and a host see it: started with an SFTP server (MINA SSHD) standing in for the landing
 * server, all on 127.0.0.1.
 */
public class GatewayServerTest {

  /**
   * These credentials must match both the password authenticator below and the SFTP settings given
   * to the gateway.
   */
  private static final String SFTP_USER = "smartsense";
  private static final String SFTP_PASSWORD = "sftp-secret";
  private static final String PASSPHRASE = "test-passphrase";
  private static final String VERSION = "1.0.0";
  /**
   * Account, id and cluster feed both the shared key file and every token, so changing one value
   * here changes both sides together.
   */
  private static final String ACCOUNT = "Acme Corp";
  private static final String SMARTSENSE_ID = "A-00000000-C-00000000";
  private static final String CLUSTER = "cluster1";

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static SshServer sftpServer;
  private static File sftpRoot;
  private static GatewayServer gateway;
  private static int gatewayPort;
  private static int registrationPort;
  private static SSLContext clientSslContext;
  private static Properties clientProperties;
  /**
   * Written from SFTP server threads by the event listener and read from the test thread, hence a
   * concurrent set.
   */
  private static final Set<String> closedRemoteFiles = ConcurrentHashMap.newKeySet();

  @BeforeClass
  public static void startGateway() throws Exception {
    sftpRoot = tmp.newFolder("sftp-root");
    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
    keyPairGenerator.initialize(2048);
    KeyPair hostKey = keyPairGenerator.generateKeyPair();
    sftpServer = SshServer.setUpDefaultServer();
    sftpServer.setHost("127.0.0.1");
    // Port 0 lets the OS pick a free port; the real number is read back through getPort() once the
    // server has started.
    sftpServer.setPort(0);
    sftpServer.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
    sftpServer.setPasswordAuthenticator(
        (username, password, session) -> SFTP_USER.equals(username) && SFTP_PASSWORD.equals(password));
    SftpSubsystemFactory sftpFactory = new SftpSubsystemFactory();
    // Records the file name of each handle the SFTP server closes, so the upload test can check
    // that the gateway closed the remote file and did not just write it.
    sftpFactory.addSftpEventListener(new SftpEventListener() {
      @Override
      public void closed(ServerSession session, String remoteHandle, Handle localHandle, Throwable thrown) {
        closedRemoteFiles.add(localHandle.getFile().getFileName().toString());
      }
    });
    sftpServer.setSubsystemFactories(Collections.singletonList(sftpFactory));
    sftpServer.setCommandFactory(new ProcessShellCommandFactory());
    // Roots every session at sftpRoot, so the gateway's "landing/" remote directory maps to
    // sftpRoot/landing on disk.
    sftpServer.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot.toPath()));
    sftpServer.start();

    File sshDir = tmp.newFolder("ssh");
    FileUtils.writeStringToFile(new File(sshDir, "known_hosts"), "[127.0.0.1]:" + sftpServer.getPort() + " "
        + PublicKeyEntry.toString(hostKey.getPublic()) + "\n", StandardCharsets.UTF_8);
    // Names the directory holding that known_hosts file; stopGateway clears the property again so
    // it does not carry over to later tests in the same JVM.
    System.setProperty("vfs.sftp.sshdir", sshDir.getAbsolutePath());

    // Each call takes an ephemeral port from the OS and releases it so that Jetty can bind it.
    gatewayPort = freePort();
    registrationPort = freePort();
    Properties properties = new Properties();
    // Starts from the bundled defaults and overrides only the ports, keys directory, passphrase
    // and SFTP settings; all other keys keep their default values.
    properties.load(Configuration.class.getResourceAsStream(Configuration.DEFAULTS_RESOURCE));
    properties.setProperty(Configuration.GATEWAY_PORT, String.valueOf(gatewayPort));
    properties.setProperty(Configuration.GATEWAY_REGISTRATION_PORT, String.valueOf(registrationPort));
    properties.setProperty(Configuration.SECURITY_KEYS_DIR, tmp.newFolder("keys").getAbsolutePath());
    // Signing requests must send this passphrase; certificateIsNotSignedForAWrongPassphrase sends
    // "wrong" instead.
    properties.setProperty(Configuration.SECURITY_PASSPHRASE, PASSPHRASE);
    properties.setProperty(Configuration.SFTP_SERVER_PORT, String.valueOf(sftpServer.getPort()));
    properties.setProperty(Configuration.SFTP_USERNAME, SFTP_USER);
    properties.setProperty(Configuration.SFTP_PASSWORD, SFTP_PASSWORD);
    properties.setProperty(Configuration.SFTP_REMOTEDIR, "landing/");
    gateway = new GatewayServer(new Configuration(properties));
    gateway.start();

    // Must come after gateway.start(), because registration signs a CSR over the gateway's one-way
    // port.
    clientSslContext = registerClient("client.example.com");
    File sharedKey = tmp.newFile("shared_anonymization.key");
    // The file is written after the key is derived from the same account, id and cluster used in
    // tokens. clientProperties then points the masker at it through the same property key that
    // otherProperties uses below.
    FileUtils.writeStringToFile(sharedKey, CryptoStore.generateKeyFromParams("AES", ACCOUNT, SMARTSENSE_ID, CLUSTER),
        StandardCharsets.UTF_8);
    clientProperties = new Properties();
    clientProperties.setProperty("security.anonymization.shared.key", sharedKey.getAbsolutePath());
  }

  @AfterClass
  public static void stopGateway() throws Exception {
    // The null checks let cleanup run even when startGateway failed part way; stop(true) closes
    // SFTP sessions immediately instead of waiting for them.
    if (gateway != null) {
      gateway.stop();
    }
    if (sftpServer != null) {
      sftpServer.stop(true);
    }
    System.clearProperty("vfs.sftp.sshdir");
  }

  @Test
  public void versionAnswersAClientWithAcceptedTokenAndCertificate() throws Exception {
    HttpsURLConnection connection = openTwoWay("/api/v1/upload/version");
    setTokenHeaders(connection, maskedToken(clientProperties));
    assertEquals(200, connection.getResponseCode());
    assertEquals("Version: V1", IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8));
  }

  @Test
  public void requestWithoutTokenHeadersIsRefused() throws Exception {
    HttpsURLConnection connection = openTwoWay("/api/v1/upload/version");
    // No headers at all are sent, and the gateway answers with 203, not a 4xx code.
    assertEquals(203, connection.getResponseCode());
  }

  @Test
  public void tokenMaskedWithAnotherKeyIsUnauthorized() throws Exception {
    // Differs from the shared key only in the cluster value ("other" instead of "cluster1"), so
    // the masked token no longer matches and the gateway answers 401.
    File otherKey = tmp.newFile();
    FileUtils.writeStringToFile(otherKey, CryptoStore.generateKeyFromParams("AES", ACCOUNT, SMARTSENSE_ID, "other"),
        StandardCharsets.UTF_8);
    Properties otherProperties = new Properties();
    otherProperties.setProperty("security.anonymization.shared.key", otherKey.getAbsolutePath());
    HttpsURLConnection connection = openTwoWay("/api/v1/upload/version");
    setTokenHeaders(connection, maskedToken(otherProperties));
    assertEquals(401, connection.getResponseCode());
  }

  @Test
  public void onlyCertificatePathsAreServedOnTheOneWayPort() throws Exception {
    // The headers are the same as in the accepted version call. The only difference is the one-way
    // port, where no client certificate is sent, and the result is 501.
    HttpsURLConnection connection = openOneWay("/api/v1/upload/version");
    setTokenHeaders(connection, maskedToken(clientProperties));
    assertEquals(501, connection.getResponseCode());
  }

  @Test
  public void hostGetsCaCertificateAndItsCertificateSigned() throws Exception {
    X509Certificate ca = readCaCertificate();
    ca.checkValidity();
    // Equal subject and issuer show that the CA certificate is self-signed; getBasicConstraints
    // returns -1 for a non-CA certificate, so a value of 0 or more marks it as a CA.
    assertEquals(ca.getSubjectX500Principal(), ca.getIssuerX500Principal());
    assertTrue(ca.getBasicConstraints() >= 0);

    File csr = newCsr("host1.example.com");
    SignCertResponse response = sign("host1.example.com", FileUtils.readFileToString(csr, StandardCharsets.UTF_8),
        PASSPHRASE);
    assertEquals(SignCertResponse.OK_STATUS, response.getResult());
    X509Certificate signed = parseCertificate(response.getSignedCa());
    assertEquals(ca.getSubjectX500Principal(), signed.getIssuerX500Principal());
    // Throws if the signature was not made with the CA's key, which fails the test.
    signed.verify(ca.getPublicKey());
    // getName() gives the RFC 2253 form, so the OU set by newCsr appears as
    // "OU=host1.example.com".
    assertTrue(signed.getSubjectX500Principal().getName().contains("OU=host1.example.com"));
  }

  @Test
  public void certificateIsNotSignedForAWrongPassphrase() throws Exception {
    File csr = newCsr("host2.example.com");
    SignCertResponse response = sign("host2.example.com", FileUtils.readFileToString(csr, StandardCharsets.UTF_8),
        "wrong");
    assertEquals(SignCertResponse.ERROR_STATUS, response.getResult());
    assertNull(response.getSignedCa());
  }

  @Test
  public void hostNamedCaDoesNotReplaceTheCaCertificate() throws Exception {
    X509Certificate ca = readCaCertificate();
    File csr = newCsr("ca");
    SignCertResponse response = sign("ca", FileUtils.readFileToString(csr, StandardCharsets.UTF_8), PASSPHRASE);
    // Signing under the name "ca" is refused, and X509Certificate.equals compares encoded bytes,
    // so the CA served afterwards must be byte-for-byte unchanged.
    assertEquals(SignCertResponse.ERROR_STATUS, response.getResult());
    assertEquals(ca, readCaCertificate());
  }

  @Test
  public void uploadedBundleArrivesWholeAtTheSftpServer() throws Exception {
    // 3 MiB + 17 = 3,145,745 bytes, sent as 48 full 64 KiB chunks plus one of 17 bytes, so the
    // tail of the file crosses a chunk boundary. Seed 7 makes the content repeatable.
    byte[] bundle = new byte[3 * 1024 * 1024 + 17];
    new Random(7).nextBytes(bundle);
    // The space in the name is sent as "+" by URLEncoder, and the decoded name must appear both in
    // the reply and on disk.
    HttpsURLConnection connection = uploadBundle("bundle 1.tgz.enc", bundle);
    assertEquals(200, connection.getResponseCode());
    assertEquals("Following file has been uploaded : bundle 1.tgz.enc",
        IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8));
    assertArrayEquals(bundle, FileUtils.readFileToByteArray(new File(sftpRoot, "landing/bundle 1.tgz.enc")));
    assertTrue(closedRemoteFiles.contains("bundle 1.tgz.enc"));
  }

  @Test
  public void uploadTheProviderCouldNotMakeIsAnError() throws Exception {
    // Reaches the running gateway's live Properties through the statically injected config.
    // setProperty returns the previous provider so that the finally block can put it back for the
    // tests that follow.
    Properties settings = GatewayAuthHelper.getConfig().getProperties();
    Object provider = settings.setProperty(Configuration.UPLOAD_PROVIDER_TYPE, "HTTPS");
    try {
      assertEquals(500, uploadBundle("bundle 2.tgz.enc", new byte[] {1, 2, 3}).getResponseCode());
    } finally {
      settings.put(Configuration.UPLOAD_PROVIDER_TYPE, provider);
    }
  }

  @Test
  public void fileUploadClosesItsSftpSession() throws Exception {
    File bundle = tmp.newFile("bundle3.tgz.enc");
    FileUtils.writeStringToFile(bundle, "bundle", StandardCharsets.UTF_8);
    // Calls the provider directly, and it uses the configuration that GatewayServer.start()
    // injected statically into SFTPProvider.
    assertTrue(new SFTPProvider().uploadFile(bundle.getAbsolutePath()));
    // The SFTP server may close the session after uploadFile returns, so the test polls every 50
    // ms for up to 5 seconds before asserting.
    long end = System.currentTimeMillis() + 5000;
    while (!sftpServer.getActiveSessions().isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue(sftpServer.getActiveSessions().isEmpty());
  }

  /**
   * Returns before reading the response, so the caller's getResponseCode() is what completes the
   * exchange.
   */
  private static HttpsURLConnection uploadBundle(String fileName, byte[] bundle) throws Exception {
    HttpsURLConnection connection = openTwoWay("/api/v1/upload/bundle");
    setTokenHeaders(connection, maskedToken(clientProperties));
    connection.setRequestProperty(GatewayHeaders.FILE_NAME.name(), URLEncoder.encode(fileName, "UTF-8"));
    connection.setRequestProperty("Content-Type", "application/octet-stream");
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    // Chunked streaming sends the body as it is written instead of buffering all of it first to
    // compute a Content-Length.
    connection.setChunkedStreamingMode(64 * 1024);
    OutputStream out = connection.getOutputStream();
    IOUtils.copy(new ByteArrayInputStream(bundle), out);
    out.close();
    return connection;
  }

  private static int freePort() throws IOException {
    ServerSocket socket = new ServerSocket(0);
    try {
      return socket.getLocalPort();
    } finally {
      socket.close();
    }
  }

  /**
   * Builds a version "1.0.0" token from the fixed account, id and cluster, then masks it with the
   * key file named in the given properties. The same token masked under a different key is what
   * the 401 test sends.
   */
  private static String maskedToken(Properties properties) throws Exception {
    TokenParams tokenParams = TokenParamsGeneratorFactory.getInstance().getTokenParamsGenerator(VERSION)
        .getTokenParamsFromConfig(new String[] {ACCOUNT, SMARTSENSE_ID, CLUSTER});
    String token = TokenGeneratorFactory.getInstance().getTokenGenerator(VERSION).generateToken(tokenParams);
    return new GatewayMasker(properties).mask(token);
  }

  /**
   * Every value is URL-encoded, so "Acme Corp" travels as "Acme+Corp" and the gateway sees the
   * encoded form.
   */
  private static void setTokenHeaders(HttpURLConnection connection, String maskedToken) throws IOException {
    connection.setRequestProperty(GatewayHeaders.SMARTSENSE_VERSION.name(), URLEncoder.encode(VERSION, "UTF-8"));
    connection.setRequestProperty(GatewayHeaders.ACCOUNT_NAME.name(), URLEncoder.encode(ACCOUNT, "UTF-8"));
    connection.setRequestProperty(GatewayHeaders.SMARTSENSE_ID.name(), URLEncoder.encode(SMARTSENSE_ID, "UTF-8"));
    connection.setRequestProperty(GatewayHeaders.CLUSTER_NAME.name(), URLEncoder.encode(CLUSTER, "UTF-8"));
    connection.setRequestProperty(GatewayHeaders.MASKED_TOKEN.name(), URLEncoder.encode(maskedToken, "UTF-8"));
  }

  /**
   * The shared client context presents the signed host certificate and trusts only the CA, so a
   * handshake succeeds only with a gateway certificate that chains to that CA.
   */
  private static HttpsURLConnection openTwoWay(String path) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + gatewayPort + path)
        .openConnection();
    connection.setSSLSocketFactory(clientSslContext.getSocketFactory());
    connection.setHostnameVerifier((hostname, session) -> true);
    return connection;
  }

  /**
   * Builds a context with no key managers, so no client certificate is offered. Its trust manager
   * checks nothing, because readCaCertificate fetches the CA over this very connection and has
   * nothing to trust beforehand.
   */
  private static HttpsURLConnection openOneWay(String path) throws Exception {
    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
    sslContext.init(null, new TrustManager[] {new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }}, new SecureRandom());
    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + registrationPort + path)
        .openConnection();
    connection.setSSLSocketFactory(sslContext.getSocketFactory());
    connection.setHostnameVerifier((hostname, session) -> true);
    return connection;
  }

  private static X509Certificate readCaCertificate() throws Exception {
    // The body is the CA certificate as PEM text, which parseCertificate reads directly.
    HttpsURLConnection connection = openOneWay("/cert/ca");
    assertEquals(200, connection.getResponseCode());
    return parseCertificate(IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8));
  }

  /**
   * The gateway answers 200 even when it refuses to sign; a refusal shows only as ERROR_STATUS
   * with no certificate in the JSON body.
   */
  private static SignCertResponse sign(String hostname, String csr, String passphrase) throws Exception {
    JsonObject request = new JsonObject();
    request.addProperty("csr", csr);
    request.addProperty("passphrase", passphrase);
    // The hostname becomes part of the path, for example POST /certs/host1.example.com, with a
    // JSON body {"csr": …, "passphrase": …}.
    HttpsURLConnection connection = openOneWay("/certs/" + hostname);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    OutputStream out = connection.getOutputStream();
    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
    out.close();
    assertEquals(200, connection.getResponseCode());
    return new Gson().fromJson(IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8),
        SignCertResponse.class);
  }

  /**
   * Requires openssl on the PATH and writes an unencrypted (-nodes) key next to the CSR in a new
   * folder, so repeated hostnames never clash. The subject holds only the OU, which the signing
   * test later looks for.
   */
  private static File newCsr(String hostname) throws Exception {
    File dir = tmp.newFolder();
    Process process = new ProcessBuilder("openssl", "req", "-new", "-newkey", "rsa:2048", "-nodes",
        "-keyout", new File(dir, hostname + ".key").getAbsolutePath(), "-subj", "/OU=" + hostname + "/",
        "-out", new File(dir, hostname + ".csr").getAbsolutePath()).redirectErrorStream(true).start();
    // Drains the combined output so that openssl cannot block on a full pipe before waitFor.
    IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor());
    return new File(dir, hostname + ".csr");
  }

  /**
   * Registers a host as the client library does (CSR signed over the one-way port) and gives its TLS context.
   */
  private static SSLContext registerClient(String hostname) throws Exception {
    File csr = newCsr(hostname);
    SignCertResponse response = sign(hostname, FileUtils.readFileToString(csr, StandardCharsets.UTF_8), PASSPHRASE);
    X509Certificate ca = readCaCertificate();
    X509Certificate clientCert = parseCertificate(response.getSignedCa());
    String keyPem = FileUtils.readFileToString(new File(csr.getParentFile(), hostname + ".key"),
        StandardCharsets.UTF_8);
    // Strips the PEM BEGIN/END lines; the MIME decoder skips the line breaks left in the base64
    // body, and the bytes are then parsed as PKCS#8 by the next line.
    byte[] keyDer = Base64.getMimeDecoder().decode(keyPem.replaceAll("-----[A-Z ]+-----", ""));
    PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyDer));
    // The password protects only the in-memory stores below, which are never written to disk.
    char[] password = "changeit".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, password);
    // The chain is stored leaf first, followed by the CA, so the gateway receives both during the
    // handshake.
    keyStore.setKeyEntry("gateway", privateKey, password, new Certificate[] {clientCert, ca});
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, password);
    KeyStore trustStore = KeyStore.getInstance("PKCS12");
    trustStore.load(null, password);
    // The CA is the only trust anchor.
    trustStore.setCertificateEntry("ca", ca);
    TrustManagerFactory trustManagerFactory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagerFactory.init(trustStore);
    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
    sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
    return sslContext;
  }

  private static X509Certificate parseCertificate(String pem) throws Exception {
    // The X.509 CertificateFactory accepts base64 text with BEGIN/END markers, so the PEM string
    // can be passed in as is.
    InputStream in = new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII));
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
  }
}
