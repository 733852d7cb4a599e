package com.welridor.smartsense.commons.shell;

import java.io.File;

/**
 * A shell command that can report its base path and run itself.
 */
public interface Command {

    /**
     * @return base path location to run command
     */
    File getBasePath();

    /**
     * Starts execution
     *
     * @return result of execution
     */
    Result execute() throws CommandExecutionException;

}
