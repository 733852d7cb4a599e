package com.welridor.smartsense.common.keygen;

import java.io.File;

/**
 * What a {@link KeyGenerator} reads its parameters from when they don't come with a request: a configuration file,
 * or none when the generator reads its own configuration.
 */
public class KeygenContext {

    private final File configFile;

    /**
     * Without a file getConfigFile returns null, and the generator reads its own configuration.
     */
    public KeygenContext() {
        this(null);
    }

    public KeygenContext(File configFile) {
        this.configFile = configFile;
    }

    public File getConfigFile() {
        return configFile;
    }
}
