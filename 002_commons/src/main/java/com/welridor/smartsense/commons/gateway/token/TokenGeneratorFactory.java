/*
 * Resolves a version to a TokenGenerator class through a mapping that is read once from a json
 * resource in this package. Each call then builds a new instance of that class by reflection.
 */
package com.welridor.smartsense.commons.gateway.token;

import com.welridor.smartsense.commons.util.VersionMapper;

/**
 * Gives the {@link TokenGenerator} for a SmartSense version, as token-generator.json maps versions to classes.
 */
public class TokenGeneratorFactory {

    private static final TokenGeneratorFactory INSTANCE = new TokenGeneratorFactory();

    private final VersionMapper versionMapper;

    private TokenGeneratorFactory() {
        versionMapper = new VersionMapper(TokenGeneratorFactory.class.getResourceAsStream("token-generator.json"));
    }

    public static TokenGeneratorFactory getInstance() {
        return INSTANCE;
    }

    public TokenGenerator getTokenGenerator(String version)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Fails with a ClassCastException when the mapped class doesn't implement TokenGenerator.
        return (TokenGenerator) Class.forName(versionMapper.getSpecification(version)).newInstance();
    }
}
