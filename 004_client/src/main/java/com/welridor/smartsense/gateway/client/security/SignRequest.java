/*
 * Immutable value pairing a csr string with a passphrase, both returned as given.
 */
package com.welridor.smartsense.gateway.client.security;

public class SignRequest {
    private String csr;
    private String passphrase;

    public SignRequest(String csr, String passphrase) {
        this.csr = csr;
        this.passphrase = passphrase;
    }

    public String getCsr() {
        return csr;
    }

    public String getPassphrase() {
        return passphrase;
    }
}
