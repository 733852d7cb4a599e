/*
 * Turns a version into a TokenParamsGenerator class name using a mapping that is read once from
 * token-params-generator.json, next to this class. On every call it loads that class reflectively
 * and returns a new instance.
 */
package com.welridor.smartsense.commons.gateway.token;

import com.welridor.smartsense.commons.util.VersionMapper;

/**
 * Gives the {@link TokenParamsGenerator} for a SmartSense version, as token-params-generator.json maps versions to
 * classes.
 */
public class TokenParamsGeneratorFactory {

    private static final TokenParamsGeneratorFactory INSTANCE = new TokenParamsGeneratorFactory();

    private final VersionMapper versionMapper;

    private TokenParamsGeneratorFactory() {
        versionMapper = new VersionMapper(
                TokenParamsGeneratorFactory.class.getResourceAsStream("token-params-generator.json"));
    }

    public static TokenParamsGeneratorFactory getInstance() {
        return INSTANCE;
    }

    public TokenParamsGenerator getTokenParamsGenerator(String version)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // The mapped class needs an accessible no-argument constructor and must implement
        // TokenParamsGenerator.
        return (TokenParamsGenerator) Class.forName(versionMapper.getSpecification(version)).newInstance();
    }
}
