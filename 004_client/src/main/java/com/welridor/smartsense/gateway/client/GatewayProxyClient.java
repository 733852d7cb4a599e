/*
 * Fulfils the gateway client contract without doing any work: both upload methods return at once,
 * the metadata upload echoes metajson back, and the connectivity check always reports false.
 */
package com.welridor.smartsense.gateway.client;

import java.io.File;
import java.io.InputStream;
import java.net.SocketException;

public class GatewayProxyClient extends AGatewayClient{
  @Override
  public void uploadBundle(File bundle) {

  }

  @Override
  public String uploadBundleWithMetadata(File bundle, String metajson){
    return metajson;
  }

  @Override
  public boolean verifyConnectivity() {
    return false;
  }

  @Override
  public void uploadBundle(InputStream inputStream, String fileName) throws GatewayClientException, SocketException {

  }
}
