/*
 * Checked exception for bundle work; BundleAssembler.process, for example, wraps any Throwable
 * from its steps in one.
 */
package com.welridor.support.tools.server;

public class BundleException extends Exception {
    private static final long serialVersionUID = 1L;

    public BundleException(String message) {
        // Passing an explicit null cause means initCause cannot be called later on this exception.
        super(message, null);
    }

    public BundleException(String message, Throwable cause) {
        super(message, cause);
    }

    public BundleException(Throwable cause) {
        super(cause);
    }
}
