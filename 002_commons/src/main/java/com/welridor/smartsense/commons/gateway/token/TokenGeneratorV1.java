/*
 * Joins account name, SmartSense id and cluster name with colons, for example "Acme
 * Corp:A-1:cluster1". A null part shows up as "null".
 */
package com.welridor.smartsense.commons.gateway.token;

public class TokenGeneratorV1 implements TokenGenerator {

    private static final String SEPARATOR = ":";

    @Override
    public String generateToken(TokenParams tokenParams) {
        return tokenParams.getAccountName() + SEPARATOR + tokenParams.getSmartsenseId() + SEPARATOR
                + tokenParams.getClusterName();
    }
}
