/*
 * Uploads bundles to a gateway over HTTPS and checks that the gateway can be reached. Every
 * request is built the same way. A fresh HTTPS client comes from HttpsClientFactory, and the URL
 * is the configured server URL plus a fixed API path. Identity headers from the configuration are
 * URL-encoded, and a token is generated for the configured server version, then masked before it
 * is sent. File uploads go as a multipart POST and may retry once after a socket error by wiping
 * the client keys directory. Stream uploads go as a chunked raw body and pass connection failures
 * back to the caller. Each call closes its own response and client in a finally block.
 */
package com.welridor.smartsense.gateway.client;

import com.welridor.smartsense.anonymization.AnonymizationException;
import com.welridor.smartsense.commons.gateway.GatewayHeaders;
import com.welridor.smartsense.commons.gateway.token.TokenGeneratorFactory;
import com.welridor.smartsense.commons.gateway.token.TokenParams;
import com.welridor.smartsense.commons.gateway.token.TokenParamsGeneratorFactory;
import com.welridor.smartsense.gateway.GatewayResponse;
import com.welridor.smartsense.gateway.client.authentication.GatewayClientMasker;
import com.welridor.smartsense.gateway.client.https.HttpsClientFactory;
import com.welridor.smartsense.gateway.client.progress.UploadProgressHttpEntityWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Holds only the configuration and the retry flag, so no connection is kept between calls; the
 * flag is the one piece of mutable state.
 */
public class GatewayHttpsClient extends AGatewayClient{
  private static final Logger logger = Logger.getLogger(GatewayHttpsClient.class);
  private static final String API_V1_UPLOAD_BUNDLE = "/api/v1/upload/bundle";
  private static final String API_V1_UPLOAD_VERSION = "/api/v1/upload/version";
  private static final String CHARSET_UTF8 = "UTF-8";
  /**
   * Exact body the version endpoint must return; verifyConnectivity compares it with equals, so
   * any extra whitespace or trailing newline in the response counts as a failure.
   */
  private static final String UPLOAD_RESOURCE_GET_VERSION_RESPONSE = "Version: V1";
  private final Configuration config;
  /**
   * Guards the single retry in the file upload: true means a socket error may still trigger a key
   * reset and a retry. It belongs to the instance, so every call on this object sees the same
   * value.
   */
  private boolean retryUploadFlag = true;

  public GatewayHttpsClient(Configuration config) {
    this.config = config;
  }

  /**
   * Sends the file as multipart form data with a "file" part and a fixed "comment" part, and
   * succeeds only on HTTP 200. Any other status throws GatewayClientException carrying the
   * response body, which is null if the response had no entity.
   */
  @Override
  public void uploadBundle(File bundle) throws GatewayClientException {
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;
    try {
      httpClient= HttpsClientFactory.getInstance().getHttpsClient(config,true,false);
      String httpURI = config.getServerUrl(true) + API_V1_UPLOAD_BUNDLE;
      HttpPost httpPost = new HttpPost(httpURI);
      String smartsenseVersion = config.getServerVersion();
      // Token parameters come from account name, SmartSense id and cluster name in that order.
      // Both the parameter generator and the token generator are picked by server version, so the
      // same three values can give different tokens under different versions.
      TokenParams tokenParams = TokenParamsGeneratorFactory.getInstance().getTokenParamsGenerator(smartsenseVersion).getTokenParamsFromConfig(new String[]{
          config.getAccountName(), config.getSmartSenseId(), config.getClusterName()
      });
      String token = TokenGeneratorFactory.getInstance().getTokenGenerator(smartsenseVersion).generateToken(tokenParams);
      // Header values are URL-encoded as UTF-8 form data, so a cluster name "my cluster" is sent
      // as "my+cluster"; the receiving side has to decode them the same way.
      httpPost.setHeader(GatewayHeaders.SMARTSENSE_VERSION.name(), URLEncoder.encode(smartsenseVersion,CHARSET_UTF8));
      httpPost.setHeader(GatewayHeaders.ACCOUNT_NAME.name(), URLEncoder.encode(config.getAccountName(),CHARSET_UTF8));
      httpPost.setHeader(GatewayHeaders.SMARTSENSE_ID.name(), URLEncoder.encode(config.getSmartSenseId(),CHARSET_UTF8));
      httpPost.setHeader(GatewayHeaders.CLUSTER_NAME.name(), URLEncoder.encode(config.getClusterName(),CHARSET_UTF8));
      // Only the masked form of the token is put on the request; the raw token is never set as a
      // header.
      String maskedToken = getAnonymizedToken(config.getProperties(), token);
      logger.trace("URLEncoded maskedToken:"+URLEncoder.encode(maskedToken, CHARSET_UTF8));
      httpPost.setHeader(GatewayHeaders.MASKED_TOKEN.name(), URLEncoder.encode(maskedToken,CHARSET_UTF8));
      FileBody bundleFileBody = new FileBody(bundle);
      StringBody comment = new StringBody("bundleUpload", ContentType.TEXT_PLAIN);
      HttpEntity httpEntity = MultipartEntityBuilder.create().addPart("file", bundleFileBody).addPart("comment", comment).build();
      httpPost.setEntity(httpEntity);
      logger.info("Executing Request:" + httpPost.getRequestLine());
      httpResponse = httpClient.execute(httpPost);
      logger.info("-----------------------------------------------------------");
      logger.info(httpResponse.getStatusLine());
      HttpEntity resEntity = httpResponse.getEntity();
      String responseContentString=null;
      if (resEntity != null) {
        logger.debug("Response content length: " + resEntity.getContentLength());
        // The whole body is read into a string before the status check so that it can be logged
        // and used as the exception message.
        responseContentString = IOUtils.toString(resEntity.getContent(), CHARSET_UTF8);
        logger.info("Resonse content:" + responseContentString);
      }
      // Consuming the entity drains and releases the response content before the connection is
      // closed in the finally block.
      EntityUtils.consume(resEntity);
      if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        logger.error("Exception occurred during upload Bundle to Welridor. Response status code : "
                + httpResponse.getStatusLine().getStatusCode() + "Response description : " + responseContentString);
        throw new GatewayClientException(responseContentString);
      } else {
        logger.info("File uploaded successfully:" + bundleFileBody.getFilename());
      }
    }catch (SocketException e) {
      logger.error("SSL error occurred. Cleaning up certificates/keys at client side.");
      // The retry happens at most once per call chain, because the flag is cleared before the
      // nested attempt and a second SocketException there takes the else branch. For example, the
      // first attempt fails, the keys are wiped, the retry fails again, and GatewayClientException
      // is thrown. The finally block restores the flag so later calls can retry again.
      if(config.isClientRegistrationResetEnabled() && retryUploadFlag) {
        retryUploadFlag = false;
        try {
          retryUploadBundle(bundle);
        } finally {
          retryUploadFlag = true;
        }
      } else {
        throw new GatewayClientException(e);
      }
    }
    catch (IOException e) {
      logger.error("Exception occurred during uploadBundle: ", e);
      throw new GatewayClientException(e);
    }
    catch (ClassNotFoundException e) {
      logger.error("Exception occurred during uploadBundle: ", e);
      throw new GatewayClientException(e);
    }
    catch (InstantiationException e) {
      logger.error("Exception occurred during uploadBundle: ", e);
      throw new GatewayClientException(e);
    }
    catch (IllegalAccessException e) {
      logger.error("Exception occurred during uploadBundle: ", e);
      throw new GatewayClientException(e);
    }
    catch (AnonymizationException e){
      logger.error("Exception occurred during uploadBundle: ", e);
      throw new GatewayClientException(e);
    }
    finally{
      // closeQuietly ignores nulls and close errors, which covers the case where the client or the
      // response was never created.
      HttpClientUtils.closeQuietly(httpResponse);
      HttpClientUtils.closeQuietly(httpClient);
    }
  }
  /**
   * Deletes the whole client keys directory, recreates it empty and then calls uploadBundle again.
   * The caller must clear retryUploadFlag first, or a repeated socket error would recurse again.
   * If the delete fails, no upload is attempted and the IOException is wrapped.
   */
  private void retryUploadBundle(File bundle) throws GatewayClientException {
    try {
      File keysDirectory = new File(config.getClientKeysDir());
      FileUtils.deleteDirectory(keysDirectory);
      keysDirectory.mkdirs();
      logger.info("Keys directory clean up completed");
    } catch (IOException e) {
      logger.error("Exception occurred during retryUploadBundle: ", e);
      throw new GatewayClientException(e);
    }
    logger.info("Retrying File Upload.");
    uploadBundle(bundle);
  }

  /**
   * Discards the GatewayResponse returned by the shared stream upload; errors still propagate.
   */
  @Override
  public void uploadBundle(InputStream inputStream, String fileName) throws GatewayClientException, SocketException, SSLHandshakeException, InterruptedIOException {
    uploadBundle(newStreamEntity(inputStream), fileName);
  }

  /**
   * Wraps the stream entity so that progressCallback can be told about bytes sent. Length goes to
   * the wrapper, not to the inner entity, which stays chunked.
   */
  @Override
  public GatewayResponse uploadBundle(InputStream inputStream, String fileName, long length,
      UploadProgressHttpEntityWrapper.ProgressCallback progressCallback) throws GatewayClientException, SocketException, SSLHandshakeException, InterruptedIOException {
    return uploadBundle(new UploadProgressHttpEntityWrapper(newStreamEntity(inputStream), length, progressCallback), fileName);
  }

  /**
   * No length is known here, so the entity uses chunked transfer encoding instead of a
   * Content-Length header.
   */
  private static HttpEntity newStreamEntity(InputStream inputStream) {
    InputStreamEntity inputStreamEntity = new InputStreamEntity(inputStream, ContentType.APPLICATION_OCTET_STREAM);
    inputStreamEntity.setChunked(true);
    return inputStreamEntity;
  }

  /**
   * Shared body of both stream uploads. It sends the same headers as the file upload plus
   * FILE_NAME, and posts the entity as the raw request body. It has no key reset and no retry, and
   * on success it returns a GatewayResponse built from status 200 and null.
   */
  private GatewayResponse uploadBundle(HttpEntity entity, String fileName) throws GatewayClientException, SocketException, SSLHandshakeException, InterruptedIOException {
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;
    try {
      httpClient= HttpsClientFactory.getInstance().getHttpsClient(config,true,false);
      String httpURI = config.getServerUrl(true) + API_V1_UPLOAD_BUNDLE;
      HttpPost httpPost = new HttpPost(httpURI);
      String smartsenseVersion = config.getServerVersion();
      TokenParams tokenParams = TokenParamsGeneratorFactory.getInstance().getTokenParamsGenerator(smartsenseVersion).getTokenParamsFromConfig(new String[]{
              config.getAccountName(), config.getSmartSenseId(), config.getClusterName()
      });
      String token = TokenGeneratorFactory.getInstance().getTokenGenerator(smartsenseVersion).generateToken(tokenParams);
      httpPost.setHeader(GatewayHeaders.SMARTSENSE_VERSION.name(), URLEncoder.encode(smartsenseVersion,CHARSET_UTF8));
      httpPost.setHeader(GatewayHeaders.ACCOUNT_NAME.name(), URLEncoder.encode(config.getAccountName(),CHARSET_UTF8));
      httpPost.setHeader(GatewayHeaders.SMARTSENSE_ID.name(), URLEncoder.encode(config.getSmartSenseId(),CHARSET_UTF8));
      httpPost.setHeader(GatewayHeaders.CLUSTER_NAME.name(), URLEncoder.encode(config.getClusterName(),CHARSET_UTF8));
      String maskedToken = getAnonymizedToken(config.getProperties(), token);
      logger.trace("URLEncoded maskedToken:"+URLEncoder.encode(maskedToken, CHARSET_UTF8));
      httpPost.setHeader(GatewayHeaders.MASKED_TOKEN.name(), URLEncoder.encode(maskedToken,CHARSET_UTF8));
      // The file name travels in a header because the body carries only the bundle bytes, with no
      // multipart metadata.
      httpPost.setHeader(GatewayHeaders.FILE_NAME.name(), URLEncoder.encode(fileName, CHARSET_UTF8));
      httpPost.setEntity(entity);
      logger.info("Executing Request:" + httpPost.getRequestLine());
      httpResponse = httpClient.execute(httpPost);
      logger.info("-----------------------------------------------------------");
      logger.info(httpResponse.getStatusLine());
      HttpEntity resEntity = httpResponse.getEntity();
      String responseContentString=null;
      if (resEntity != null) {
        logger.debug("Response content length: " + resEntity.getContentLength());
        responseContentString = IOUtils.toString(resEntity.getContent(), CHARSET_UTF8);
        logger.info("Resonse content:" + responseContentString);
      }
      EntityUtils.consume(resEntity);
      int statusCode = httpResponse.getStatusLine().getStatusCode();
      if (statusCode != HttpStatus.SC_OK) {
        logger.error("Exception occurred during upload Bundle to Welridor. Response status code : "
                + statusCode + "Response description : " + responseContentString);
        throw new GatewayClientException(responseContentString);
      }
      logger.info("File uploaded successfully:" + fileName);
      return new GatewayResponse(statusCode, null);
    }catch (SSLHandshakeException e){
      logger.error("SSL error occurred. Cleaning up certificates/keys at client side is required.");
      throw e;
    }
    catch (InterruptedIOException iie){
      logger.warn("InterruptedIOException due to interrupt on this thread.", iie);
      throw iie;
    }
    catch (GatewayClientException e) {
      throw e;
    }
    catch (Exception e) {
      logger.error("Exception occurred during uploadBundle: ", e);
      throw new GatewayClientException(e);
    }
    finally{
      HttpClientUtils.closeQuietly(httpResponse);
      HttpClientUtils.closeQuietly(httpClient);
    }
  }

  /**
   * A new masker is built from the given properties on every request, so nothing is cached between
   * calls.
   */
  private String getAnonymizedToken(Properties properties, String token) throws AnonymizationException, UnsupportedEncodingException {
    GatewayClientMasker masker = new GatewayClientMasker(properties);
    String maskedToken = masker.mask(token);
    logger.trace("maskedToken:"+maskedToken);
    return maskedToken;
  }

  /**
   * Returns metajson unchanged; the bundle is neither read nor sent.
   */
  @Override
  public String uploadBundleWithMetadata(File bundle, String metajson){
    return metajson;
  }

  /**
   * Issues a GET to the version endpoint with the same identity and token headers as an upload. It
   * requires both status 200 and a body equal to UPLOAD_RESOURCE_GET_VERSION_RESPONSE. It either
   * returns true or throws, because every failure path raises GatewayClientException or
   * SSLHandshakeException.
   */
  @Override
  public boolean verifyConnectivity() throws GatewayClientException, SSLHandshakeException {
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;
    boolean isConnected = false;
    try {
      httpClient= HttpsClientFactory.getInstance().getHttpsClient(config,true,false);
      String httpURI = config.getServerUrl(true) + API_V1_UPLOAD_VERSION;
      HttpGet httpGet = new HttpGet(httpURI);
      String smartsenseVersion = config.getServerVersion();
      TokenParams tokenParams = TokenParamsGeneratorFactory.getInstance().getTokenParamsGenerator(smartsenseVersion).getTokenParamsFromConfig(new String[]{
              config.getAccountName(), config.getSmartSenseId(), config.getClusterName()
      });
      String token = TokenGeneratorFactory.getInstance().getTokenGenerator(smartsenseVersion).generateToken(tokenParams);
      httpGet.setHeader(GatewayHeaders.SMARTSENSE_VERSION.name(), URLEncoder.encode(smartsenseVersion,CHARSET_UTF8));
      httpGet.setHeader(GatewayHeaders.ACCOUNT_NAME.name(), URLEncoder.encode(config.getAccountName(),CHARSET_UTF8));
      httpGet.setHeader(GatewayHeaders.SMARTSENSE_ID.name(), URLEncoder.encode(config.getSmartSenseId(),CHARSET_UTF8));
      httpGet.setHeader(GatewayHeaders.CLUSTER_NAME.name(), URLEncoder.encode(config.getClusterName(),CHARSET_UTF8));
      String maskedToken = getAnonymizedToken(config.getProperties(), token);
      logger.trace("URLEncoded maskedToken:"+URLEncoder.encode(maskedToken, CHARSET_UTF8));
      httpGet.setHeader(GatewayHeaders.MASKED_TOKEN.name(), URLEncoder.encode(maskedToken,CHARSET_UTF8));
      logger.info("Executing Request:" + httpGet.getRequestLine());
      httpResponse = httpClient.execute(httpGet);
      logger.info("-----------------------------------------------------------");
      logger.info(httpResponse.getStatusLine());
      HttpEntity resEntity = httpResponse.getEntity();
      String responseContentString=null;
      if (resEntity != null) {
        logger.debug("Response content length: " + resEntity.getContentLength());
        responseContentString = IOUtils.toString(resEntity.getContent(), CHARSET_UTF8);
        logger.info("Resonse content:" + responseContentString);
      }
      EntityUtils.consume(resEntity);
      // Example: status 200 with body "Version: V2" fails the equals check and throws, and so does
      // status 500 with the expected body.
      if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK || !UPLOAD_RESOURCE_GET_VERSION_RESPONSE.equals(responseContentString)) {
        logger.error("Exception occurred while connecting to Gateway. Response status code : "
                + httpResponse.getStatusLine().getStatusCode() + " Response description : " + responseContentString);
        throw new GatewayClientException(responseContentString);
      } else {
        isConnected = true;
        logger.info("Connected to Gateway successfully.");
      }
    }catch (SSLHandshakeException e){
      logger.error("SSL error occurred. Cleaning up certificates/keys at client side is required.");
      throw e;
    }
    catch (IllegalArgumentException | NoRouteToHostException e) {
      logger.error("Exception occurred during connectivity to Gateway. ", e);
      throw new GatewayClientException("Unable to connect to the on-premise SmartSense Gateway (host: "
          + config.getGatewayHost() + ", port: " + config.getGatewayServerPort() + "). "
          + "Please verify the gateway.host and gateway.port properties in the HST Server "
          + "configurations are set correctly and the on-premise SmartSense Gateway is up and running.", e);
    }
    catch (Exception e) {
      logger.error("Exception occurred during connectivity to Gateway.", e);
      throw new GatewayClientException(e.getMessage(), e);
    }
    finally{
      HttpClientUtils.closeQuietly(httpResponse);
      HttpClientUtils.closeQuietly(httpClient);
    }
    return isConnected;
  }


}
