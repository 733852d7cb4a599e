package com.welridor.smartsense.commons.gateway.token;

/**
 * Makes the plain gateway token from {@link TokenParams}; the client masks it with its shared key and the gateway
 * repeats both steps to check it.
 */
public interface TokenGenerator {

    /**
     * The same TokenParams must give the same token on client and gateway.
     */
    String generateToken(TokenParams tokenParams);
}
