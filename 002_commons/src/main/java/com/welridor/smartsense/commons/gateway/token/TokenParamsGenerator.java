package com.welridor.smartsense.commons.gateway.token;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds {@link TokenParams} on the gateway (from the request headers) and on the client (from its configuration).
 */
public interface TokenParamsGenerator {

    /**
     * Reads the ACCOUNT_NAME, SMARTSENSE_ID and CLUSTER_NAME headers and URL-decodes them.
     */
    TokenParams getTokenParams(HttpServletRequest request) throws UnsupportedEncodingException;

    /**
     * @param params account name, SmartSense id and cluster name, in that order
     */
    TokenParams getTokenParamsFromConfig(String[] params);
}
