/*
 * Uploads bundles in-process through a transfer provider instead of sending them to a gateway.
 * Each call loads the gateway server's default settings, lays the client properties over them, and
 * asks the provider factory for the configured upload provider type. The bundle stream is wrapped
 * so that every read feeds a progress tracker. Provider failures are rethrown as
 * GatewayClientException.
 */
package com.welridor.smartsense.gateway.client;

import com.welridor.smartsense.gateway.GatewayException;
import com.welridor.smartsense.gateway.GatewayResponse;
import com.welridor.smartsense.gateway.client.progress.UploadProgressHttpEntityWrapper;
import com.welridor.smartsense.gateway.transfer.GatewayTransferProvider;
import com.welridor.smartsense.gateway.transfer.TransferProviderFactory;
import com.welridor.smartsense.gateway.transfer.provider.SFTPProvider;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;

public class GatewayEmbeddedClient implements GatewayClient {
  private static final Logger logger = Logger.getLogger(GatewayEmbeddedClient.class);
  private final Configuration config;

  public GatewayEmbeddedClient(Configuration config) {
    this.config = config;
  }

  /**
   * Rebuilt on every call, so property changes between calls take effect. Client properties
   * overwrite the server defaults key by key before SFTPProvider.inject is given the merged
   * settings. A provider type the factory does not know yields null, which becomes an exception.
   */
  private GatewayTransferProvider getTransferProvider() throws GatewayClientException {
    com.welridor.smartsense.gateway.server.Configuration gatewayConfig;
    try {
      gatewayConfig = new com.welridor.smartsense.gateway.server.Configuration();
    } catch (IOException e) {
      logger.error("Unable to read the gateway settings defaults.", e);
      throw new GatewayClientException(e);
    }
    gatewayConfig.getProperties().putAll(config.getProperties());
    SFTPProvider.inject(gatewayConfig);
    String providerType = gatewayConfig.getSmartSenseUploadProviderType();
    GatewayTransferProvider provider = TransferProviderFactory.getInstance().getTransferProvider(providerType);
    if (provider == null) {
      throw new GatewayClientException("Unsupported upload provider type: " + providerType);
    }
    return provider;
  }

  @Override
  public GatewayResponse uploadBundle(InputStream inputStream, String fileName, long length,
      UploadProgressHttpEntityWrapper.ProgressCallback progressCallback) throws GatewayClientException {
    logger.info("Uploading bundle " + fileName + " through embedded gateway client.");
    final UploadProgressHttpEntityWrapper.ProgressTracker tracker =
        new UploadProgressHttpEntityWrapper.ProgressTracker(length, progressCallback);
    // Progress is counted as the provider reads the stream. afterRead receives -1 at end of
    // stream, and the n > 0 check keeps that out of the byte total.
    InputStream progressInputStream = new ProxyInputStream(inputStream) {
      @Override
      protected void afterRead(int n) {
        if (n > 0) {
          tracker.transferred(n);
        }
      }
    };
    try {
      // A false result from the provider becomes an exception. Success is reported as a 200
      // response with null content, since there is no HTTP exchange.
      if (!getTransferProvider().uploadFromStream(progressInputStream, fileName)) {
        throw new GatewayClientException("Unable to upload file: " + fileName);
      }
      logger.info("File uploaded successfully:" + fileName);
      return new GatewayResponse(HttpStatus.SC_OK, null);
    } catch (GatewayException e) {
      logger.error("Exception occurred during uploadBundle: ", e);
      throw new GatewayClientException(e);
    }
  }

  @Override
  public boolean verifyConnectivity() throws GatewayClientException {
    try {
      return getTransferProvider().verifyConnectivity();
    } catch (GatewayException e) {
      logger.error("Exception occurred during connectivity check of the upload server.", e);
      throw new GatewayClientException(e.getMessage(), e);
    }
  }
}
