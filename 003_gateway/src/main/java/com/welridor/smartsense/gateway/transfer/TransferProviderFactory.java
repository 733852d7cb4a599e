/*
 * Singleton that maps a protocol name to a new provider instance on each call.
 */
package com.welridor.smartsense.gateway.transfer;

import com.welridor.smartsense.gateway.transfer.provider.HTTPSProvider;
import com.welridor.smartsense.gateway.transfer.provider.SFTPProvider;

/**
 * Factory to get instance of {@link GatewayTransferProvider}
 *
 */
public class TransferProviderFactory {

    private static final TransferProviderFactory INSTANCE = new TransferProviderFactory();

    private TransferProviderFactory() {
    }

    public static final TransferProviderFactory getInstance() {
        return INSTANCE;
    }

    public GatewayTransferProvider getTransferProvider(String protocol) {
        // A null or empty protocol gives null, as does any name other than SFTP or HTTPS, so
        // callers must check for null.
        if (protocol == null || protocol.isEmpty()) {
            return null;
        }
        // Matching ignores case, so "sftp" and "Https" both match.
        if ("SFTP".equalsIgnoreCase(protocol)) {
            return new SFTPProvider();
        } else if ("HTTPS".equalsIgnoreCase(protocol)) {
            return new HTTPSProvider();
        }
        return null;
    }
}
