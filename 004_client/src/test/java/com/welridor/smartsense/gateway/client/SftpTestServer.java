/*
 * The constructor makes a fresh RSA host key and starts the server on a system-chosen port, rooted
 * at a folder through a virtual filesystem. Only then does it write known_hosts, because the entry
 * needs the port that was actually bound. addSettings copies the SFTP host, port, credentials,
 * folder and timeout into a Properties object. getRemoteFile maps an uploaded name back to its
 * local file.
 */
package com.welridor.smartsense.gateway.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * In-JVM SFTP server on 127.0.0.1 standing in for the landing server, with its host key made known to the
 * SFTP client through a known_hosts file in the directory named by "vfs.sftp.sshdir".
 */
public class SftpTestServer {
  public static final String USER = "landing";
  public static final String PASSWORD = "landing-secret";
  public static final String REMOTE_DIR = "incoming/";

  private final SshServer sshd;
  private final File root;

  public SftpTestServer(File baseDir) throws IOException, NoSuchAlgorithmException {
    root = new File(baseDir, "sftp-root");
    // The upload folder is created before the server starts, because the virtual filesystem maps
    // its root to this local folder.
    new File(root, REMOTE_DIR).mkdirs();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair hostKey = generator.generateKeyPair();
    sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    // Port 0 lets the system pick; getPort returns the bound port once start has run.
    sshd.setPort(0);
    sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
    // Password login is accepted only for the fixed USER and PASSWORD pair.
    sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
    sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
    sshd.start();
    File sshDir = new File(baseDir, "ssh");
    FileUtils.writeStringToFile(new File(sshDir, "known_hosts"),
        "[127.0.0.1]:" + getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n", StandardCharsets.UTF_8);
    // This is a JVM-wide system property, so the server constructed last decides which ssh folder
    // the property names for the whole JVM.
    System.setProperty("vfs.sftp.sshdir", sshDir.getAbsolutePath());
  }

  public int getPort() {
    return sshd.getPort();
  }

  public void addSettings(Properties props) {
    props.setProperty("smartsense.sftp.server.host", "127.0.0.1");
    props.setProperty("smartsense.sftp.server.port", String.valueOf(getPort()));
    props.setProperty("smartsense.sftp.username", USER);
    props.setProperty("smartsense.sftp.password", PASSWORD);
    props.setProperty("smartsense.sftp.remotedir", REMOTE_DIR);
    props.setProperty("smartsense.sftp.timeout", "10000");
  }

  public File getRemoteFile(String name) {
    return new File(new File(root, REMOTE_DIR), name);
  }

  public void stop() throws IOException {
    sshd.stop(true);
  }
}
