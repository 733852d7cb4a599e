package com.welridor.smartsense.commons.config;

import java.util.Properties;

/**
 * Settings of the certificate authority a server keeps ({@link com.welridor.smartsense.commons.server.security.CertificateManager}).
 */
public interface SecurityConfig {

    String SECURITY_KEYS_DIR = "security.server.keys_dir";
    String SECURITY_PASSPHRASE = "security.server.passphrase";

    String DEFAULT_SECURITY_KEYS_DIR = "keys";

    Properties getProperties();

    /**
     * @return the directory holding the CA key and certificate, the keystore and its password file
     */
    default String getSecurityKeysDir() {
        // Trimmed. A relative path, such as the default "keys", resolves against the working
        // directory.
        return getProperties().getProperty(SECURITY_KEYS_DIR, DEFAULT_SECURITY_KEYS_DIR).trim();
    }

    /**
     * @return the passphrase a host must send to have its certificate signed
     */
    default String getSecurityPassphrase() {
        // Not trimmed, and "" when unset, so this never returns null.
        return getProperties().getProperty(SECURITY_PASSPHRASE, "");
    }
}
