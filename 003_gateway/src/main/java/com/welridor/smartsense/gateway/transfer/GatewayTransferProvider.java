/*
 * Contract for moving files to or from a remote endpoint; each operation returns a boolean success
 * flag and may throw GatewayException on failure.
 */
package com.welridor.smartsense.gateway.transfer;

import com.welridor.smartsense.gateway.GatewayException;

import java.io.InputStream;

public interface GatewayTransferProvider {

    public boolean deleteFile(String fileName) throws GatewayException;

    public boolean uploadFile(String fileName) throws GatewayException;

    public boolean downloadFile(String fileName) throws GatewayException;

    public boolean listDirectory(String directoryPath) throws GatewayException;

    public boolean uploadFromStream(InputStream inputStream, String fileName) throws GatewayException;

    public boolean verifyConnectivity() throws GatewayException;

}
