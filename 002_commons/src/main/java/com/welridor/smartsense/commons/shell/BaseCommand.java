/*
 * Runs a subclass's command by passing its toString() text as one /bin/sh -c script to
 * CommandExecutor and returning that Result. Subclasses hold a base path and build the command
 * string.
 */
package com.welridor.smartsense.commons.shell;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseCommand implements Command {
    private static final Logger logger = LoggerFactory.getLogger(BaseCommand.class);
    protected final File basePath;

    protected BaseCommand(File basePath) {
        this.basePath = basePath;
    }

    @Override
    public File getBasePath() {
        return this.basePath;
    }

    @Override
    public Result execute() throws CommandExecutionException {
        try {
            // The whole command goes to the shell as one string, so the quoting written by each
            // subclass's toString decides how the shell splits arguments.
            return CommandExecutor.execute(new String[]{"/bin/sh", "-c", this.toString()});
        } catch (IOException e) {
            // Both failure types are logged and wrapped the same way, so callers only handle
            // CommandExecutionException.
            logger.error("Failed to execute command {}. {}", this, e.getMessage());
            throw new CommandExecutionException(e);
        } catch (InterruptedException e) {
            logger.error("Failed to execute command {}. {}", this, e.getMessage());
            throw new CommandExecutionException(e);
        }
    }
}
