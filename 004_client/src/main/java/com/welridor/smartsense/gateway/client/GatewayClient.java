/*
 * Contract shared by the gateway client kinds: upload a bundle stream of known length while
 * reporting progress, and check that the upload path can be reached. Failures surface as
 * GatewayClientException or as the network exceptions each method declares.
 */
package com.welridor.smartsense.gateway.client;

import com.welridor.smartsense.gateway.GatewayResponse;
import com.welridor.smartsense.gateway.client.progress.UploadProgressHttpEntityWrapper;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

import javax.net.ssl.SSLHandshakeException;

public interface GatewayClient {

  GatewayResponse uploadBundle(InputStream inputStream, String fileName, long length,
      UploadProgressHttpEntityWrapper.ProgressCallback progressCallback)
      throws GatewayClientException, SocketException, SSLHandshakeException, InterruptedIOException;

  boolean verifyConnectivity() throws GatewayClientException, SSLHandshakeException;
}
