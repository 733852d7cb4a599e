/*
 * Base for gateway clients. Subclasses supply the file and stream uploads, the upload with
 * metadata and the connectivity check. The four-argument upload defined here delegates to the
 * two-argument stream upload, so a subclass that does not override it gives callers a null
 * GatewayResponse.
 */
package com.welridor.smartsense.gateway.client;

import com.welridor.smartsense.gateway.GatewayResponse;
import com.welridor.smartsense.gateway.client.progress.UploadProgressHttpEntityWrapper;

import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.net.ssl.SSLHandshakeException;

public abstract class AGatewayClient implements GatewayClient {

  public abstract void uploadBundle(File bundle) throws GatewayClientException;

  public abstract void uploadBundle(InputStream inputStream, String fileName)
      throws GatewayClientException, SocketException, SSLHandshakeException, InterruptedIOException;

  public abstract String uploadBundleWithMetadata(File bundle, String metajson);

  @Override
  public abstract boolean verifyConnectivity() throws GatewayClientException, SSLHandshakeException;

  /**
   * Only the stream and file name are passed on, and the method returns null after that upload
   * succeeds; failures propagate as the declared exceptions.
   */
  @Override
  public GatewayResponse uploadBundle(InputStream inputStream, String fileName, long length,
      UploadProgressHttpEntityWrapper.ProgressCallback progressCallback)
      throws GatewayClientException, SocketException, SSLHandshakeException, InterruptedIOException {
    uploadBundle(inputStream, fileName);
    return null;
  }
}
