/*
 * Gives every GatewayTransferProvider operation a default that does nothing and returns false, so
 * a subclass overrides only the operations it supports and callers get false for the rest.
 */
package com.welridor.smartsense.gateway.transfer;

import com.welridor.smartsense.gateway.GatewayException;

import java.io.InputStream;

/**
 * Abstract class extended by Specific Provider classes
 * default implementations of {@link GatewayTransferProvider}
 *
 */
public abstract class ATransferProvider implements GatewayTransferProvider {

    @Override
    public boolean deleteFile(String fileName) {
        // This default drops the interface's throws clause, so a subclass overriding deleteFile
        // cannot throw a checked GatewayException from it.
        return false;
    }

    @Override
    public boolean uploadFile(String fileName) throws GatewayException {
        return false;
    }

    @Override
    public boolean downloadFile(String fileName) {
        return false;
    }

    @Override
    public boolean listDirectory(String directoryPath) {
        return false;
    }

    @Override
    public boolean uploadFromStream(InputStream inputStream, String fileName) throws GatewayException {
        return false;
    }

    @Override
    public boolean verifyConnectivity() throws GatewayException {
        return false;
    }
}
