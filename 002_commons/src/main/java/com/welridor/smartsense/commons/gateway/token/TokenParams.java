package com.welridor.smartsense.commons.gateway.token;

/**
 * Values a gateway token (and the shared key that masks it) is made from.
 */
public class TokenParams {
    private final String accountName;
    private final String smartsenseId;
    private final String clusterName;

    /**
     * Immutable. Any value may be null, for example when the gateway finds a header missing.
     */
    public TokenParams(String accountName, String smartsenseId, String clusterName) {
        this.accountName = accountName;
        this.smartsenseId = smartsenseId;
        this.clusterName = clusterName;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getSmartsenseId() {
        return smartsenseId;
    }

    public String getClusterName() {
        return clusterName;
    }
}
