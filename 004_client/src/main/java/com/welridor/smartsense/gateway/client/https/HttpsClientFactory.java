/*
 * Builds Apache HttpClient instances for TLS connections to the gateway, chosen by two flags. The
 * public entry point reads the keystore names and password from the configuration and hands them
 * to one private builder. For two-way TLS, the builder first has the certificate and keystore
 * managers create any missing files. It then loads the PKCS12 key material and the server
 * certificate into an SSL context limited to TLSv1.2. For one-way TLS, only the server certificate
 * is loaded as trust material. Checked exceptions are logged and rethrown as
 * GatewayClientException.
 */
package com.welridor.smartsense.gateway.client.https;

import com.welridor.smartsense.gateway.client.Configuration;
import com.welridor.smartsense.gateway.client.GatewayClientException;
import com.welridor.smartsense.gateway.client.security.ClientCertificateManager;
import com.welridor.smartsense.gateway.client.security.ClientKeystoreManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.apache.log4j.Logger;

/**
 * A single eagerly created instance sits behind a private constructor and holds no state beyond
 * the shared logger.
 */
public class HttpsClientFactory {
    private static final Logger logger = Logger.getLogger(HttpsClientFactory.class);
    private static final HttpsClientFactory INSTANCE = new HttpsClientFactory();
    private HttpsClientFactory() {
    }

    public static final HttpsClientFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Only the combinations with hostname verification disabled yield a client. With
     * isHostnameVerifierEnabled true, the builder logs an error and returns null, so callers must
     * handle a null result.
     */
    public CloseableHttpClient getHttpsClient(Configuration config, boolean is2waySSLEnabled, boolean isHostnameVerifierEnabled) throws GatewayClientException {
        String password = config.getAgentCertPassword();
        String pkcs12KeystoreName = config.getPkcs12KeystoreName();
        String jksKeystore = config.getJksKeystoreName();

        return getSSLHttpClient(config,
                is2waySSLEnabled, isHostnameVerifierEnabled,
                pkcs12KeystoreName, jksKeystore, password);
    }

    /**
     * Certificate setup runs before keystore setup because the keystore is assembled from the key
     * and the signed certificate that the first step leaves on disk.
     */
    private void verifyTwoWaySSLSetup(Configuration config) throws GatewayClientException {
        logger.info("Verifying two-way ssl setup. ");
        ClientCertificateManager clientCertManager = new ClientCertificateManager(config);
        clientCertManager.checkSecuritySetup();
        ClientKeystoreManager clientKeystoreManager = new ClientKeystoreManager(config);
        clientKeystoreManager.checkKeystoreSetup();
    }

    /**
     * Loads the PKCS12 file with the given password and returns it only when it holds an entry
     * under the alias gateway, otherwise null. A wrong password or an unreadable file surfaces as
     * an exception from load.
     */
    private KeyStore verifyKeystore(String pkcs12KeystoreName, String password) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        InputStream pkcs12IS = null;
        try {
            KeyStore pkcs12KS = KeyStore.getInstance("PKCS12");
            //load keystore
            logger.info("verifying keystore: " + pkcs12KeystoreName);
            pkcs12IS = new FileInputStream(pkcs12KeystoreName);
            pkcs12KS.load(pkcs12IS, password.toCharArray());
            logger.info("KeyStore.containsAlias( gateway ) : " + pkcs12KS.containsAlias("gateway"));
            if (!pkcs12KS.containsAlias("gateway")) {
                return null;
            }
            return pkcs12KS;
        } finally {
            // Runs on every path, including the early null return. closeQuietly also accepts the
            // null left behind when opening the file fails.
            IOUtils.closeQuietly(pkcs12IS);
        }
    }

    /**
     * Returns null when the server certificate file is absent, as before the first download.
     * Otherwise it builds an in-memory trust store of the default type holding that one
     * certificate under the alias gateway.
     */
    private KeyStore loadServerCertificate(Configuration config) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        File serverCrt = new File(config.getServerCrtName());
        if (!serverCrt.exists()) {
            return null;
        }
        InputStream serverCrtIS = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream initializes an empty store; without it,
            // setCertificateEntry would throw because the store is not initialized.
            trustStore.load(null, null);
            serverCrtIS = new FileInputStream(serverCrt);
            trustStore.setCertificateEntry("gateway", CertificateFactory.getInstance("X.509").generateCertificate(serverCrtIS));
            return trustStore;
        } finally {
            IOUtils.closeQuietly(serverCrtIS);
        }
    }

    private CloseableHttpClient getSSLHttpClient(Configuration config,
                                                 boolean is2waySSLEnabled, boolean isHostnameVerifierEnabled,
                                                 String pkcs12KeystoreName, String jksKeystore, String password) throws GatewayClientException {
        try {
            if (is2waySSLEnabled && !isHostnameVerifierEnabled) {
                logger.info("Calling setup for two-way SSL Http Client");
                // Must run before verifyKeystore, since on a fresh setup the PKCS12 file does not
                // exist until this step creates it.
                verifyTwoWaySSLSetup(config);
                KeyStore pkcs12KeyStore = verifyKeystore(pkcs12KeystoreName, password);
                SSLContext sslcontext = SSLContexts.custom()
                        .loadKeyMaterial(pkcs12KeyStore, password.toCharArray())
                        .loadTrustMaterial(loadServerCertificate(config), null)
                        .build();
                // Restricts the socket factory to TLSv1.2; the null argument leaves the cipher
                // suites at the context defaults.
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                        sslcontext, new String[]{"TLSv1.2"}, null, new NoopHostnameVerifier());

                CloseableHttpClient twoWaySSLhttpclient = HttpClients.custom()
                        .setSSLSocketFactory(sslsf)
                        .build();
                logger.info("SSLContext Factory setup for two-way SSL completed");
                return twoWaySSLhttpclient;
            } else if (!is2waySSLEnabled && !isHostnameVerifierEnabled){
                logger.info("Calling setup for one-way SSL Http Client");
                final KeyStore serverTrustStore = loadServerCertificate(config);
                CloseableHttpClient oneWaySSLhttpClient = HttpClients.custom().setSSLHostnameVerifier(new NoopHostnameVerifier())
                        .setSSLContext(
                                new SSLContextBuilder()
                                        .loadTrustMaterial(serverTrustStore, new TrustStrategy() {
                                            public boolean isTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
                                                return serverTrustStore == null;
                                            }
                                        }).build())
                        .build();
                logger.info("SSLContext Factory setup for one-way SSL completed");
                return oneWaySSLhttpClient;
            }
        } catch (KeyStoreException e) {
            logger.error("Exception occurred during getSSLHttpClient() ", e);
            throw new GatewayClientException(e);
        } catch (FileNotFoundException e) {
            logger.error("Exception occurred during getSSLHttpClient() ", e);
            throw new GatewayClientException(e);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Exception occurred during getSSLHttpClient() ", e);
            throw new GatewayClientException(e);
        } catch (CertificateException e) {
            logger.error("Exception occurred during getSSLHttpClient() ", e);
            throw new GatewayClientException(e);
        } catch (IOException e) {
            logger.error("Exception occurred during getSSLHttpClient() ", e);
            throw new GatewayClientException(e);
        } catch (UnrecoverableKeyException e) {
            logger.error("Exception occurred during getSSLHttpClient() ", e);
            throw new GatewayClientException(e);
        } catch (KeyManagementException e) {
            logger.error("Exception occurred during getSSLHttpClient() ", e);
            throw new GatewayClientException(e);
        }
        // Reached only when the flags match neither branch, that is, whenever hostname
        // verification is requested.
        logger.error("Unable to provide Https client with the provided options.");
        return null;
    }
}
