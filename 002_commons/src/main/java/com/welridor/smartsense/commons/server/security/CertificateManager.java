/*
 * Keeps a file-based certificate authority in the configured keys directory by running openssl as
 * a child process. initRootCert must run before signing or serving the CA certificate, because it
 * creates the password file, the CA key and certificate, and the PKCS#12 keystore, each only if it
 * is missing. signAgentCrt checks the host's passphrase and the host name, writes the request to a
 * file, and has openssl sign it with the CA key. All openssl calls go through runOpenSsl, which
 * turns a nonzero exit into an IOException. The two synchronized methods never overlap on one
 * instance.
 */
package com.welridor.smartsense.commons.server.security;

import com.welridor.smartsense.commons.config.SecurityConfig;
import com.welridor.smartsense.commons.shell.CommandExecutor;
import com.welridor.smartsense.commons.shell.Result;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's certificate authority, kept with openssl in the keys directory: a self-signed CA certificate (also
 * the server's TLS certificate, in keystore.p12) that signs the certificate requests of the hosts that register.
 */
public class CertificateManager {

    private static final Logger logger = LoggerFactory.getLogger(CertificateManager.class);

    public static final String CA_KEY_NAME = "ca.key";
    public static final String CA_CRT_NAME = "ca.crt";
    public static final String KEYSTORE_NAME = "keystore.p12";
    public static final String KEYSTORE_ALIAS = "gateway";
    public static final String PASS_FILE_NAME = "pass.txt";
    /**
     * Passed to openssl as an argument, hence a string; 3650 days is roughly ten years, for both
     * the CA and the host certificates.
     */
    private static final String CERT_DAYS = "3650";

    /**
     * The no-argument constructor leaves this null until injection fills it, and every method that
     * reaches the keys directory dereferences it.
     */
    @Inject
    private SecurityConfig config;

    public CertificateManager() {
    }

    public CertificateManager(SecurityConfig config) {
        this.config = config;
    }

    /**
     * Creates the keys directory, the keystore password, the CA key and certificate and the keystore, each if it
     * isn't there yet.
     */
    public synchronized void initRootCert() throws IOException {
        File keysDir = getKeysDir();
        keysDir.mkdirs();
        File passFile = new File(keysDir, PASS_FILE_NAME);
        // The password is a random UUID without its dashes, 32 hex characters. It is written
        // before the keystore step, because openssl reads the keystore password from this file.
        if (!passFile.exists()) {
            FileUtils.writeStringToFile(passFile, UUID.randomUUID().toString().replace("-", ""),
                    StandardCharsets.UTF_8);
        }
        File caKey = new File(keysDir, CA_KEY_NAME);
        File caCrt = new File(keysDir, CA_CRT_NAME);
        // If either half is missing, both are generated again; -nodes leaves the new CA key
        // unencrypted.
        if (!caKey.exists() || !caCrt.exists()) {
            logger.info("Generating CA key and certificate in {}", keysDir.getAbsolutePath());
            runOpenSsl("req", "-new", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", CERT_DAYS,
                    "-keyout", caKey.getAbsolutePath(), "-out", caCrt.getAbsolutePath(),
                    "-subj", "/CN=" + getHostname() + "/OU=SmartSense Gateway/");
            // A keystore built from the old CA would no longer match, so it is deleted and rebuilt
            // by the next step.
            FileUtils.deleteQuietly(getKeystoreFile());
        }
        if (!getKeystoreFile().exists()) {
            logger.info("Generating keystore {}", getKeystoreFile().getAbsolutePath());
            // The keystore holds the CA certificate and key under the alias "gateway", so the CA
            // certificate also serves as the server certificate.
            runOpenSsl("pkcs12", "-export", "-in", caCrt.getAbsolutePath(), "-inkey", caKey.getAbsolutePath(),
                    "-name", KEYSTORE_ALIAS, "-out", getKeystoreFile().getAbsolutePath(),
                    "-passout", "file:" + passFile.getAbsolutePath());
        }
    }

    public File getKeystoreFile() {
        return new File(getKeysDir(), KEYSTORE_NAME);
    }

    public String getKeystorePassword() throws IOException {
        // Trimmed so that a trailing newline in the file is not taken as part of the password.
        return FileUtils.readFileToString(new File(getKeysDir(), PASS_FILE_NAME), StandardCharsets.UTF_8).trim();
    }

    /**
     * @return the CA certificate (PEM)
     */
    public String getCACertificateAsString() throws IOException {
        return FileUtils.readFileToString(new File(getKeysDir(), CA_CRT_NAME), StandardCharsets.UTF_8);
    }

    /**
     * Signs a host's certificate request with the CA key, when the host sent the server's passphrase.
     */
    public synchronized SignCertResponse signAgentCrt(String hostname, String csrContent, String passphrase) {
        SignCertResponse response = new SignCertResponse();
        // Comparing this way round means a null passphrase from the host never matches.
        if (!config.getSecurityPassphrase().equals(passphrase)) {
            logger.warn("Passphrase of host {} does not match; certificate not signed.", hostname);
            response.setResult(SignCertResponse.ERROR_STATUS);
            response.setMessage("Incorrect passphrase from the host");
            return response;
        }
        File keysDir = getKeysDir();
        File csrFile = new File(keysDir, hostname + ".csr");
        File crtFile = new File(keysDir, hostname + ".crt");
        // A host name with a path separator gives a different parent, for example "a/b" gives
        // keys/a, and the name "ca" would turn crtFile into the CA's own certificate; both cases
        // are refused.
        if (!keysDir.equals(csrFile.getParentFile()) || CA_CRT_NAME.equals(crtFile.getName())) {
            response.setResult(SignCertResponse.ERROR_STATUS);
            response.setMessage("Invalid host name " + hostname);
            return response;
        }
        try {
            // An earlier request or certificate for the same host name is overwritten.
            FileUtils.writeStringToFile(csrFile, csrContent, StandardCharsets.UTF_8);
            // -CAcreateserial lets openssl create the CA serial file in the keys directory on the
            // first signing.
            runOpenSsl("x509", "-req", "-in", csrFile.getAbsolutePath(),
                    "-CA", new File(keysDir, CA_CRT_NAME).getAbsolutePath(),
                    "-CAkey", new File(keysDir, CA_KEY_NAME).getAbsolutePath(), "-CAcreateserial",
                    "-days", CERT_DAYS, "-out", crtFile.getAbsolutePath());
            // The certificate is read back from the file openssl just wrote, so the response
            // carries PEM text.
            response.setSignedCa(FileUtils.readFileToString(crtFile, StandardCharsets.UTF_8));
            response.setResult(SignCertResponse.OK_STATUS);
            logger.info("Signed the certificate of host {}", hostname);
        } catch (IOException e) {
            // Any IOException from writing the request, running openssl or reading the result ends
            // up here as an ERROR response carrying the exception message.
            logger.error("Failed to sign the certificate of host " + hostname, e);
            response.setResult(SignCertResponse.ERROR_STATUS);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    private File getKeysDir() {
        return new File(config.getSecurityKeysDir());
    }

    private static String getHostname() {
        try {
            // The canonical host name becomes the CA certificate's CN; if it can't be resolved,
            // "localhost" is used.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    private static void runOpenSsl(String... args) throws IOException {
        // Puts "openssl" in front of the arguments, so ("pkcs12", "-export", ...) becomes
        // ["openssl", "pkcs12", "-export", ...].
        String[] command = new String[args.length + 1];
        command[0] = "openssl";
        System.arraycopy(args, 0, command, 1, args.length);
        Result result;
        try {
            result = CommandExecutor.execute(command);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException, so
            // callers deal with a single failure type.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        // The message names the subcommand and openssl's stderr, for example "openssl x509 failed
        // (exit code 1): ...".
        if (result.getExitCode() != 0) {
            throw new IOException("openssl " + args[0] + " failed (exit code " + result.getExitCode() + "): "
                    + result.getStderr());
        }
    }
}
