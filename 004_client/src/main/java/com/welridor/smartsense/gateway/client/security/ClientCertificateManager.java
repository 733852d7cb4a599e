/*
 * Puts the client's certificate files in place in three steps. It downloads the gateway's root
 * certificate, generates a private key and signing request with openssl, and posts the request to
 * the gateway for signing, saving the returned certificate. The public check runs the steps in
 * that order, each only when its output file is missing, so an interrupted setup resumes where it
 * stopped. Both HTTP steps use a one-way TLS client from the factory. Because signing runs after
 * the download, its client can load the downloaded certificate as trust material.
 */
package com.welridor.smartsense.gateway.client.security;

import com.google.gson.Gson;
import com.welridor.smartsense.commons.server.security.SignCertResponse;
import com.welridor.smartsense.gateway.client.Configuration;
import com.welridor.smartsense.gateway.client.GatewayClientException;
import com.welridor.smartsense.gateway.client.https.HttpsClientFactory;
import com.welridor.smartsense.gateway.client.util.CommandUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class ClientCertificateManager {
    private static final Logger logger = Logger.getLogger(ClientCertificateManager.class);
    /**
     * In this MessageFormat template, {0} is the client keys directory and {1} the hostname. With
     * /keys and h1 on a Unix separator, it expands to openssl req -new -newkey rsa:2048 -nodes
     * -keyout /keys/h1.key -subj /OU=h1/ -out /keys/h1.csr. That yields an unencrypted 2048-bit
     * RSA key and a request whose subject OU is the hostname.
     */
    private static final String GEN_CLIENT_KEY = "openssl req -new -newkey rsa:2048 -nodes -keyout {0}" + File.separator + "{1}.key " +
                                                    "-subj /OU={1}/ -out {0}" + File.separator + "{1}.csr";

    private static final String DOWNLOAD_CERT_URI_COMPONENTS = "/cert/ca";
    /**
     * The hostname is appended, so host h1 posts to the server URL followed by /certs/h1.
     */
    private static final String SIGN_CERT_URI_COMPONENTS = "/certs/";

    private final Configuration config;

    public ClientCertificateManager(Configuration config) {
        this.config = config;
    }

    /**
     * Fetches the gateway certificate and writes the response body verbatim to the server
     * certificate file.
     */
    private void downloadServerCert() throws IOException, GatewayClientException {
        CloseableHttpClient httpclient = null;
        try {
            // Passing false for both flags selects the factory's one-way branch, which does not
            // call back into this class, so no setup recursion happens here.
            httpclient = HttpsClientFactory.getInstance().getHttpsClient(
                    config, false, false);
            HttpGet httpget = new HttpGet(config.getServerUrl(false) + DOWNLOAD_CERT_URI_COMPONENTS);
            logger.info("Executing request " + httpget.getRequestLine());
            CloseableHttpResponse response = httpclient.execute(httpget);
            try {
                logger.info("------------------------------------------------");
                logger.info(response.getStatusLine());
                String responseContentString = null;
                if (response.getEntity() != null) {
                    logger.debug("Response content length: " + response.getEntity().getContentLength());
                    responseContentString = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
                    logger.trace("Resonse content:" + responseContentString);
                }
                // A non-200 status, a missing entity or a blank body counts as failure, so no
                // empty file or error page is saved as the certificate. Such a file would make
                // later checks skip the download.
                if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || responseContentString== null || responseContentString.trim().isEmpty()) {
                    logger.error("Gateway root certificate is not in the response. Please check logs on Gateway.");
                    throw new GatewayClientException("Error while downloading Gateway root certificate.");
                }
                logger.info("Downloading Gateway root certificate.");
                FileUtils.writeStringToFile(new File(config.getServerCrtName()), responseContentString);
                // Consuming the entity releases what is left of it before the response is closed
                // in the finally block.
                EntityUtils.consume(response.getEntity());
            } finally {
                response.close();
            }
        } catch (IOException e) {
            logger.error("Exception occurred during downloadServerCert(): ", e);
            throw new GatewayClientException(e);
        } catch (IllegalArgumentException iae) {
            logger.error("Exception occurred during downloadServerCert(): ", iae);
            throw new GatewayClientException("Unable to connect to the on-premise SmartSense Gateway (host: " + config.getGatewayHost() +
                    ", port: " + config.getGatewayServerPort() + "). " +
                    "Please verify the gateway.host and gateway.port properties in the HST Server " +
                    "configurations are set correctly and the on-premise SmartSense Gateway is up and running.", iae);
        } finally {
            HttpClientUtils.closeQuietly(httpclient);
        }
    }

    /**
     * Runs the openssl command through CommandUtil. Any non-zero exit code is treated as failure,
     * and the command's result is logged before throwing.
     */
    private void genClientCrtReq() throws GatewayClientException {
        logger.info("Generating of client certificate request");
        Object[] scriptArgs = new Object[]{config.getClientKeysDir(), config.getHostname()};
        String command = MessageFormat.format(GEN_CLIENT_KEY, scriptArgs);
        int crtExitCode = CommandUtil.runCommand(command);
        if(0 != crtExitCode) {
            logger.error(CommandUtil.getCommandResult(command, crtExitCode));
            throw new GatewayClientException("Error occurred while generating Gateway Client Certificate Request for SSL setup.");
        }
    }

    /**
     * Reads the request file and wraps it with the configured passphrase in a SignRequest. Gson
     * serializes it to JSON, which is posted to the signing path for this hostname.
     */
    private void reqSignCert() throws GatewayClientException {
        String passphrase = config.getClientPassphrase();
        logger.trace("passphrase read from config");
        CloseableHttpClient httpClient = null;
        String jsonData = null;

        try {
            SignRequest signRequest = new SignRequest(FileUtils.readFileToString(
                    new File(config.getClientCrtReqName())), passphrase);

            Gson gson = new Gson();
            jsonData = gson.toJson(signRequest);

            logger.trace("jsonData prepared for sign request");
            httpClient = HttpsClientFactory.getInstance().getHttpsClient(
                    config, false, false);
            HttpPost httpPost = new HttpPost(config.getServerUrl(false) + SIGN_CERT_URI_COMPONENTS + config.getHostname());

            StringEntity jsonEntity = new StringEntity(jsonData, "UTF-8");
            jsonEntity.setContentType(ContentType.APPLICATION_JSON.getMimeType());
            httpPost.setEntity(jsonEntity);

            logger.debug("jsonEntity.getContentType(): " + jsonEntity.getContentType());
            logger.info("Executing Request:" + httpPost.getRequestLine());
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);

            try {
                logger.info("----------------------------------------");
                logger.info(httpResponse.getStatusLine());
                HttpEntity resEntity = httpResponse.getEntity();
                String responseContentString = null;

                if (resEntity != null) {
                    logger.info("Response content length: " + resEntity.getContentLength());
                    responseContentString = IOUtils.toString(resEntity.getContent(), "UTF-8");
                    logger.trace("Resonse content:" + responseContentString);
                }
                // Same acceptance rule as the download: status 200 with a non-blank body, or the
                // call fails before anything is parsed.
                if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK || responseContentString== null || responseContentString.trim().isEmpty()) {
                    logger.error("Signed client certificate from Gateway is not in the response. Please check logs on Gateway.");
                    throw new GatewayClientException("Error while signing certificate at Gateway.");
                }
                logger.info("Started process for signing client certificate at Gateway.");
                SignCertResponse res = new Gson().fromJson(responseContentString, SignCertResponse.class);
                // Even with HTTP 200, the JSON result must equal SignCertResponse.OK_STATUS.
                // Otherwise the gateway's message goes into the exception and no certificate file
                // is written.
                if(!SignCertResponse.OK_STATUS.equals(res.getResult())) {
                    throw new GatewayClientException("Error while signing certificate at Gateway: " + res.getMessage());
                }
                // The signed certificate becomes the client certificate file, whose presence later
                // keeps this step from running again.
                FileUtils.writeStringToFile(new File(config.getClientCrtName()), res.getSignedCa());
                EntityUtils.consume(resEntity);
                if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    logger.info("Local certificate uploaded successfully.");
                }
            } finally {
               httpResponse.close();
            }
        } catch (FileNotFoundException exp) {
            logger.error("Error occurred in reqSignCert(): " + exp.getMessage());
            throw new GatewayClientException(exp);
        } catch (IOException exp) {
            logger.error("Error occurred in reqSignCert(): " + exp.getMessage());
            throw new GatewayClientException(exp);
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Each step is keyed to a different file: the server certificate, the client key and the
     * client certificate. Deleting one of them makes the next call repeat only that step.
     */
    public void checkSecuritySetup() throws GatewayClientException {
        try {
            if (!new File(config.getServerCrtName()).exists())
                downloadServerCert();
            if (!new File(config.getClientKeyName()).exists())
                genClientCrtReq();
            if (!new File(config.getClientCrtName()).exists())
                reqSignCert();
        }  catch (IOException ioExp) {
            logger.error("Error occurred in reqSignCert(): " + ioExp.getMessage());
            throw new GatewayClientException(ioExp);
        }
    }
}
