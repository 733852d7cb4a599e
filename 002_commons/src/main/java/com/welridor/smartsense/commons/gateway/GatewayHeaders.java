package com.welridor.smartsense.commons.gateway;

/**
 * HTTP headers a gateway client sends with each request to the gateway.
 */
public enum GatewayHeaders {
    /**
     * Header names are these constant names as written, and values are URL-encoded UTF-8.
     */
    SMARTSENSE_VERSION,
    ACCOUNT_NAME,
    SMARTSENSE_ID,
    CLUSTER_NAME,
    MASKED_TOKEN,
    FILE_NAME
}
