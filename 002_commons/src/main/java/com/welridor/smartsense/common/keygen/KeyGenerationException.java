/*
 * Checked exception for failures while making or saving keys, carrying either a message or a
 * wrapped cause.
 */
package com.welridor.smartsense.common.keygen;

public class KeyGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyGenerationException(String message) {
        super(message);
    }

    public KeyGenerationException(Throwable cause) {
        super(cause);
    }
}
