/*
 * Checked exception that wraps the cause of a failed command run.
 */
package com.welridor.smartsense.commons.shell;

public class CommandExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandExecutionException(Throwable cause) {
        super(cause);
    }
}
