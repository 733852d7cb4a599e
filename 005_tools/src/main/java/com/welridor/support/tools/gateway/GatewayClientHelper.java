/*
 * Both public calls first require a gateway host. They then build the gateway URL from the client
 * configuration and hand the request to execute. execute opens a fresh HTTPS client, attaches the
 * identity headers and masked token, and returns the status and body as a GatewayResult. The
 * callers map statuses to their own exceptions: recommendations separate "not ready" warnings from
 * errors, while feedback accepts only 200.
 */
package com.welridor.support.tools.gateway;

import com.welridor.smartsense.commons.gateway.GatewayHeaders;
import com.welridor.smartsense.commons.gateway.token.TokenGeneratorFactory;
import com.welridor.smartsense.commons.gateway.token.TokenParams;
import com.welridor.smartsense.commons.gateway.token.TokenParamsGeneratorFactory;
import com.welridor.smartsense.gateway.client.GatewayClientException;
import com.welridor.smartsense.gateway.client.authentication.GatewayClientMasker;
import com.welridor.smartsense.gateway.client.https.HttpsClientFactory;
import com.welridor.support.tools.server.Configuration;

import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recommendations download and feedback submit through the gateway, with the headers and token of the upload.
 */
public class GatewayClientHelper {
  private static final Logger logger = LoggerFactory.getLogger(GatewayClientHelper.class);
  private static final String API_V1_RECOMMENDATIONS = "/api/v1/recommendations/";
  private static final String API_V1_FEEDBACK = "/api/v1/feedback";
  private static final String CHARSET_UTF8 = "UTF-8";
  private static final String GATEWAY_NOT_CONFIGURED = "Standalone Gateway Server host is not configured.";

  /**
   * Built once from all of the tool's properties, so the gateway host, keys and identity are read
   * through the client configuration's own getters.
   */
  private final com.welridor.smartsense.gateway.client.Configuration configuration;

  public GatewayClientHelper(Configuration config) {
    configuration = new com.welridor.smartsense.gateway.client.Configuration(config.getAllProperties());
  }

  public String getRecommendations(String bundleId, String bundleToken)
      throws GatewayErrorException, GatewayWarningException {
    // A blank host fails fast with 503, before any connection is opened.
    if (StringUtils.isBlank(configuration.getGatewayHost())) {
      throw new GatewayErrorException(HttpStatus.SC_SERVICE_UNAVAILABLE, GATEWAY_NOT_CONFIGURED);
    }
    GatewayResult result;
    try {
      // The bundle id and token are URL-encoded; for example, an id "x/y" becomes "x%2Fy" and
      // stays a single path segment.
      String uri = configuration.getServerUrl(true) + API_V1_RECOMMENDATIONS + URLEncoder.encode(bundleId, CHARSET_UTF8);
      if (bundleToken != null) {
        uri += "?bundleToken=" + URLEncoder.encode(bundleToken, CHARSET_UTF8);
      }
      result = execute(new HttpGet(uri));
    } catch (Exception e) {
      logger.error("Failed to reach the gateway for recommendations of bundle {}.", bundleId, e);
      throw new GatewayErrorException(HttpStatus.SC_INTERNAL_SERVER_ERROR,
          "Unable to reach the gateway: " + e.getMessage(), e);
    }
    if (result.status == HttpStatus.SC_OK) {
      return result.content;
    }
    // 202 and 204 are reported as "not available yet", a warning carrying that status. Every other
    // non-200 status is an error with the body appended, or nothing when the body is null.
    if (result.status == HttpStatus.SC_ACCEPTED || result.status == HttpStatus.SC_NO_CONTENT) {
      throw new GatewayWarningException(result.status, "Recommendations for bundle " + bundleId + " are not available yet.");
    }
    throw new GatewayErrorException(result.status,
        "Gateway refused the recommendations request (status " + result.status + "). " + StringUtils.defaultString(result.content));
  }

  public void submitFeedback(String content) throws GatewayClientException {
    if (StringUtils.isBlank(configuration.getGatewayHost())) {
      throw new GatewayClientException(GATEWAY_NOT_CONFIGURED);
    }
    GatewayResult result;
    try {
      HttpPost httpPost = new HttpPost(configuration.getServerUrl(true) + API_V1_FEEDBACK);
      httpPost.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
      result = execute(httpPost);
    } catch (GatewayClientException e) {
      throw e;
    } catch (Exception e) {
      throw new GatewayClientException("Unable to submit feedback to the gateway: " + e.getMessage(), e);
    }
    // Only 200 counts as accepted; for example, a 201 is reported as a refusal with the response
    // body.
    if (result.status != HttpStatus.SC_OK) {
      throw new GatewayClientException("Gateway refused the feedback (status " + result.status + "). "
          + StringUtils.defaultString(result.content));
    }
    logger.info("Feedback submitted to the gateway.");
  }

  /**
   * Each call builds and closes its own HTTPS client, so nothing is pooled between requests. The
   * token is generated for the server version from account, id and cluster, then masked using the
   * client properties. Only the masked token is sent, together with those three values and the
   * version, each URL-encoded so that spaces and non-ASCII characters fit in a header.
   */
  private GatewayResult execute(HttpRequestBase request) throws Exception {
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;
    try {
      httpClient = HttpsClientFactory.getInstance().getHttpsClient(configuration, true, false);
      String smartsenseVersion = configuration.getServerVersion();
      TokenParams tokenParams = TokenParamsGeneratorFactory.getInstance().getTokenParamsGenerator(smartsenseVersion)
          .getTokenParamsFromConfig(new String[]{
              configuration.getAccountName(), configuration.getSmartSenseId(), configuration.getClusterName()
          });
      String token = TokenGeneratorFactory.getInstance().getTokenGenerator(smartsenseVersion).generateToken(tokenParams);
      String maskedToken = new GatewayClientMasker(configuration.getProperties()).mask(token);
      request.setHeader(GatewayHeaders.SMARTSENSE_VERSION.name(), URLEncoder.encode(smartsenseVersion, CHARSET_UTF8));
      request.setHeader(GatewayHeaders.ACCOUNT_NAME.name(), URLEncoder.encode(configuration.getAccountName(), CHARSET_UTF8));
      request.setHeader(GatewayHeaders.SMARTSENSE_ID.name(), URLEncoder.encode(configuration.getSmartSenseId(), CHARSET_UTF8));
      request.setHeader(GatewayHeaders.CLUSTER_NAME.name(), URLEncoder.encode(configuration.getClusterName(), CHARSET_UTF8));
      request.setHeader(GatewayHeaders.MASKED_TOKEN.name(), URLEncoder.encode(maskedToken, CHARSET_UTF8));
      logger.info("Executing Request:" + request.getRequestLine());
      httpResponse = httpClient.execute(request);
      HttpEntity entity = httpResponse.getEntity();
      // The body is read in full before the finally closes the response; a response without an
      // entity gives null content.
      String content = entity != null ? EntityUtils.toString(entity, CHARSET_UTF8) : null;
      int status = httpResponse.getStatusLine().getStatusCode();
      logger.debug("Gateway answered {}", httpResponse.getStatusLine());
      return new GatewayResult(status, content);
    } finally {
      // Both calls close quietly and accept null, so a failure before either variable is assigned
      // still propagates the original exception.
      HttpClientUtils.closeQuietly(httpResponse);
      HttpClientUtils.closeQuietly(httpClient);
    }
  }

  /**
   * Status code and body, possibly null, of one gateway exchange.
   */
  private static class GatewayResult {
    private final int status;
    private final String content;

    GatewayResult(int status, String content) {
      this.status = status;
      this.content = content;
    }
  }
}
