/*
 * Turns the client's PEM key and certificates into the keystores used for two-way TLS. The public
 * check first converts the key to an unencrypted PKCS#8 DER file with openssl. It then builds a
 * PKCS12 keystore holding that key and a two-certificate chain under the alias gateway, rebuilding
 * it when an existing file lacks that alias. Finally it converts the PKCS12 store to JKS with the
 * JDK keytool. Each step is skipped when its output file exists, and failures are reported as
 * GatewayClientException.
 */
package com.welridor.smartsense.gateway.client.security;

import com.welridor.smartsense.gateway.client.Configuration;
import com.welridor.smartsense.gateway.client.GatewayClientException;
import com.welridor.smartsense.gateway.client.util.CommandUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ClientKeystoreManager {
    private static final Logger logger = Logger.getLogger(ClientKeystoreManager.class);
    /**
     * {0} is the client keys directory, {1} the hostname and {2} the value from the agent
     * certificate pass file. With /keys and h1, the input is /keys/h1.key and the output
     * /keys/h1.p8.
     */
    private static final String GEN_PKCS8_KEY = "openssl pkcs8 -topk8 -inform PEM -outform DER -in {0}" + File.separator + "{1}.key  " +
                                                "-nocrypt -passin pass:{2} -out {0}" + File.separator + "{1}.p8";

    /**
     * {0} is the Java home, {1} the PKCS12 file, {2} the JKS file, and {3} the agent certificate
     * password, used for both source and destination stores. With /jdk, the tool run is
     * /jdk/bin/keytool.
     */
    private static final String PKCS12_TO_JKS = "{0}"+ File.separator+"bin" + File.separator +"keytool " +
                                                "-importkeystore -srckeystore {1} " +
                                                "-srcstoretype PKCS12 -srcstorepass {3} -deststoretype JKS " +
                                                "-destkeystore {2} -deststorepass {3}";

    private final Configuration config;

    public ClientKeystoreManager(Configuration config) {
        this.config = config;
    }

    private void genpkcs8Key() throws GatewayClientException {
        logger.info("Generating key in pkcs8 format");
        Object[] scriptArgs = new Object[]{config.getClientKeysDir(), config.getHostname(),
                config.getAgentCertPassFile()};

        String command = MessageFormat.format(GEN_PKCS8_KEY,scriptArgs);
        int genpkcsExitCode = CommandUtil.runCommand(command);
        if(0 != genpkcsExitCode) {
            logger.error(CommandUtil.getCommandResult(command, genpkcsExitCode));
            throw new GatewayClientException("Error occurred while generating Gateway Client Key for SSL setup.");
        }
    }

    /**
     * Order matters: the PKCS12 build reads the PKCS#8 file produced first, and the JKS conversion
     * reads the PKCS12 file.
     */
    public void checkKeystoreSetup() throws GatewayClientException {
        if (!new File(config.getPkcs8KeystoreName()).exists())
            genpkcs8Key();
        try {
            if (!new File(config.getPkcs12KeystoreName()).exists()) {
                genClientKeystore();
            } else {
                // An existing PKCS12 file without the gateway alias is rebuilt from scratch. A
                // file that cannot be opened or loaded with the configured password throws instead
                // of being rebuilt.
                if (!isGatewayChainTrusted())
                    genClientKeystore();
            }

        } catch (KeyStoreException e) {
            logger.error("Exception occurred during checkKeystoreSetup(): ", e);
            throw new GatewayClientException(e);
        }
        // After a rebuild, genClientKeystore has already run the conversion itself. This check
        // therefore covers a kept PKCS12 store whose JKS file is missing.
        if (!new File(config.getJksKeystoreName()).exists())
            generateJKS();
    }

    /**
     * Builds the PKCS12 store in memory: it adds the RSA key from the PKCS#8 file with the
     * two-certificate chain and protects entry and store with the agent certificate password. It
     * then writes the store and converts it to JKS.
     */
    private void genClientKeystore() throws GatewayClientException {
        FileOutputStream fos = null;
        DataInputStream dis = null;
        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            String password = config.getAgentCertPassword();
            // Loading with a null stream creates an empty store, which setKeyEntry requires.
            keystore.load(null, password.toCharArray());
            logger.info("Empty Keystore loaded");
            File file = new File(config.getPkcs8KeystoreName());
            FileInputStream fis = new FileInputStream(file);
            dis = new DataInputStream(fis);

            // The whole file is read into one array sized from its length, because
            // PKCS8EncodedKeySpec needs the complete DER encoding.
            byte[] keyBytes = new byte[(int) file.length()];
            dis.readFully(keyBytes);

            PKCS8EncodedKeySpec spec =
                    new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The cast holds because an RSA key factory returns an RSAPrivateKey; bytes that are
            // not a valid key fail earlier with InvalidKeySpecException.
            RSAPrivateKey privKey =
                    (RSAPrivateKey) keyFactory.generatePrivate(spec);
            logger.trace("Modulus" + privKey.getModulus());
            keystore.setKeyEntry("gateway", privKey, password.toCharArray(), createCertChain());
            logger.info("Certificate entry set with alias gateway");

            fos = new FileOutputStream(config.getPkcs12KeystoreName());
            keystore.store(fos, password.toCharArray());
            logger.info("Keystore stored at : "+config.getPkcs12KeystoreName());
            generateJKS();
        } catch (FileNotFoundException e) {
            logger.error("Exception occurred during genClientKeystore(): ", e);
            throw new GatewayClientException(e);
        } catch (CertificateException e) {
            logger.error("Exception occurred during genClientKeystore(): ", e);
            throw new GatewayClientException(e);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Exception occurred during genClientKeystore(): ", e);
            throw new GatewayClientException(e);
        } catch (KeyStoreException e) {
            logger.error("Exception occurred during genClientKeystore(): ", e);
            throw new GatewayClientException(e);
        } catch (IOException e) {
            logger.error("Exception occurred during genClientKeystore(): ", e);
            throw new GatewayClientException(e);
        } catch (InvalidKeySpecException e) {
            logger.error("Exception occurred during genClientKeystore(): ", e);
            throw new GatewayClientException(e);
        } finally {
           IOUtils.closeQuietly(fos);
           IOUtils.closeQuietly(dis);
        }
    }

    /**
     * Reads both certificates with an X.509 factory and returns them leaf first. Index 0 is the
     * signed client certificate and index 1 the gateway's root certificate, the order a key
     * entry's chain requires.
     */
    private Certificate[] createCertChain() throws GatewayClientException {
        InputStream clientInStream = null;
        InputStream serverInStream = null;
        Certificate[] chain = new Certificate[2];
        try {
            clientInStream = new FileInputStream(config.getClientCrtName());
            logger.info("loading client certificate: "+ config.getClientCrtName());
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");
            X509Certificate clientCert = (X509Certificate) certFactory
                    .generateCertificate(clientInStream);

            serverInStream = new FileInputStream(config.getServerCrtName());
            logger.info("loading server certificate: " + config.getServerCrtName());
            CertificateFactory serverCertFactory = CertificateFactory
                    .getInstance("X.509");
            X509Certificate serverCert = (X509Certificate) serverCertFactory
                    .generateCertificate(serverInStream);

            chain[0] = clientCert;
            chain[1] = serverCert;
        } catch (FileNotFoundException e) {
            logger.error("Exception occurred during createCertChain(): ", e);
            throw new GatewayClientException(e);
        } catch (CertificateException e) {
            logger.error("Exception occurred during createCertChain(): ", e);
            throw new GatewayClientException(e);
        } finally {
            IOUtils.closeQuietly(clientInStream);
            IOUtils.closeQuietly(serverInStream);
        }
        logger.info("Chained certificate created from local crt and root crt.");
        return chain;
    }


    /**
     * Runs the keytool command and fails on any non-zero exit code after logging the command's
     * result.
     */
    private void generateJKS() throws GatewayClientException {
        logger.info("Generating of client certificate request");
        Object[] scriptArgs = new Object[]{config.getJavaHome(), config.getPkcs12KeystoreName(), config.getJksKeystoreName(),
                config.getAgentCertPassword()};
        String command = MessageFormat.format(PKCS12_TO_JKS, scriptArgs);
        int jksExitCode = CommandUtil.runCommand(command);
        if(0 != jksExitCode) {
            logger.error(CommandUtil.getCommandResult(command, jksExitCode));
            throw new GatewayClientException("Error occurred while generating Gateway Client Java Keystore for SSL setup.");
        }
    }

    /**
     * Loads the existing PKCS12 file with the agent certificate password and reports whether it
     * holds the gateway alias. Load failures are wrapped, while a KeyStoreException from
     * containsAlias propagates to the caller.
     */
    private boolean isGatewayChainTrusted() throws KeyStoreException, GatewayClientException {
        KeyStore verifyKS = null;
        InputStream verifyIS = null;
        try {
            verifyKS = KeyStore.getInstance("PKCS12");
            logger.info("verifying keystore: " + config.getPkcs12KeystoreName());
            verifyIS = new FileInputStream(config.getPkcs12KeystoreName());
            assert verifyKS != null;
            verifyKS.load(verifyIS, config.getAgentCertPassword().toCharArray());
        } catch (KeyStoreException e) {
            logger.error("Exception occurred during isGatewayChainTrusted(): ", e);
            throw new GatewayClientException(e);
        } catch (FileNotFoundException e) {
            logger.error("Exception occurred during isGatewayChainTrusted(): ", e);
            throw new GatewayClientException(e);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Exception occurred during isGatewayChainTrusted(): ", e);
            throw new GatewayClientException(e);
        } catch (CertificateException e) {
            logger.error("Exception occurred during isGatewayChainTrusted(): ", e);
            throw new GatewayClientException(e);
        } catch (IOException e) {
            logger.error("Exception occurred during isGatewayChainTrusted(): ", e);
            throw new GatewayClientException(e);
        } finally {
           // The stream can close before the alias lookup, since that lookup works on the store
           // already loaded in memory.
           IOUtils.closeQuietly(verifyIS);
        }
        boolean isGatewayTrustedEntry = verifyKS.containsAlias("gateway");
        if(isGatewayTrustedEntry)
            logger.info("gateway alias is already trusted in this truststore: "+ config.getPkcs12KeystoreName());
        return isGatewayTrustedEntry;
    }
}
