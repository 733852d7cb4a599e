/*
 * Hands out a new key generator of one of four kinds (gateway shared key, HST shared key, HST
 * private key, encryption key pair) for a given version. Each kind has its own version mapping,
 * read once from a json resource when the single instance is built. A call asks that mapping for
 * the class name for the version, then loads and instantiates the class by reflection. Callers get
 * a fresh object on every call and must handle the reflective exceptions.
 */
package com.welridor.smartsense.common.keygen;

import com.welridor.smartsense.commons.util.VersionMapper;

/**
 * Gives the {@link KeyGenerator} of each kind for a SmartSense version: each kind's json file maps versions to the
 * generator class.
 */
public class KeygenFactory {

    /**
     * Built eagerly when the class loads, so all four json resources are read once before the
     * first getInstance call.
     */
    private static final KeygenFactory INSTANCE = new KeygenFactory();

    private final VersionMapper gatewaySharedKeyGenerators;
    private final VersionMapper hstSharedKeyGenerators;
    private final VersionMapper hstPrivateKeyGenerators;
    private final VersionMapper encryptionKeypairGenerators;

    private KeygenFactory() {
        // Resource names have no leading slash, so they are resolved in this class's package on
        // the class path.
        gatewaySharedKeyGenerators = loadVersionMapper("gateway-shared-key-generator.json");
        hstSharedKeyGenerators = loadVersionMapper("hst-shared-key-generator.json");
        hstPrivateKeyGenerators = loadVersionMapper("hst-private-key-generator.json");
        encryptionKeypairGenerators = loadVersionMapper("encryption-keypair-generator.json");
    }

    public static KeygenFactory getInstance() {
        return INSTANCE;
    }

    public KeyGenerator getGatewaySharedKeyGenerator(String version)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return newKeyGenerator(gatewaySharedKeyGenerators, version);
    }

    public KeyGenerator getHSTSharedKeyGenerator(String version)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return newKeyGenerator(hstSharedKeyGenerators, version);
    }

    public KeyGenerator getHSTPrivateKeyGenerator(String version)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return newKeyGenerator(hstPrivateKeyGenerators, version);
    }

    public KeyGenerator getEncryptionKeypairGenerator(String version)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return newKeyGenerator(encryptionKeypairGenerators, version);
    }

    private KeyGenerator newKeyGenerator(VersionMapper versionMapper, String version)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // getSpecification must yield a fully qualified class name; the class needs an accessible
        // no-argument constructor, and a class that does not implement KeyGenerator fails here
        // with a ClassCastException.
        return (KeyGenerator) Class.forName(versionMapper.getSpecification(version)).newInstance();
    }

    private static VersionMapper loadVersionMapper(String resource) {
        // getResourceAsStream returns null when the resource is absent, and that null is handed on
        // to the mapper as is.
        return new VersionMapper(KeygenFactory.class.getResourceAsStream(resource));
    }
}
