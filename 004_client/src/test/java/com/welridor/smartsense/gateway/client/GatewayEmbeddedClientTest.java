/*
 * Checks the factory fallback end to end. With only SFTP settings and no gateway host, the factory
 * yields the embedded client, which writes the bundle directly onto an in-JVM SFTP server.
 */
package com.welridor.smartsense.gateway.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welridor.smartsense.gateway.GatewayResponse;
import com.welridor.smartsense.gateway.client.progress.UploadProgressHttpEntityWrapper;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GatewayEmbeddedClientTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void withoutGatewayHostTheBundleGoesToSftpDirectly() throws Exception {
    // The server is started per test and stopped in finally, so its port and threads do not
    // outlive a failure.
    SftpTestServer sftpServer = new SftpTestServer(tmp.newFolder("sftp"));
    try {
      Properties props = new Properties();
      sftpServer.addSettings(props);
      Configuration config = new Configuration(props);
      GatewayClientFactory.getInstance().init(config);
      GatewayClient client = GatewayClientFactory.getInstance().getGatewayClient();
      assertTrue(client instanceof GatewayEmbeddedClient);

      byte[] bundle = new byte[300 * 1024];
      new Random(3).nextBytes(bundle);
      // Starts at -1 so that a callback that never fires cannot pass the 100 check; only the
      // latest value is kept.
      final AtomicInteger lastProgress = new AtomicInteger(-1);
      GatewayResponse response = client.uploadBundle(new ByteArrayInputStream(bundle), "bundle-2.tgz.enc",
          bundle.length, new UploadProgressHttpEntityWrapper.ProgressCallback() {
            @Override
            public void progress(int progress) {
              lastProgress.set(progress);
            }
          });

      assertEquals(200, response.getStatus());
      assertEquals(100, lastProgress.get());
      // 300 KiB of seeded random bytes must arrive unchanged in the server's incoming folder.
      assertArrayEquals(bundle, FileUtils.readFileToByteArray(sftpServer.getRemoteFile("bundle-2.tgz.enc")));
    } finally {
      sftpServer.stop();
    }
  }
}
