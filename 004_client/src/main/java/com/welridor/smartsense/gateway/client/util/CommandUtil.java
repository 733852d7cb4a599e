/*
 * Runs a command line and turns exit codes into readable messages. runCommand logs the output and
 * returns the exit code, leaving its meaning to the caller. getCommandResult phrases that code
 * using the command's first word.
 */
package com.welridor.smartsense.gateway.client.util;

import com.welridor.smartsense.commons.shell.CommandExecutor;
import com.welridor.smartsense.commons.shell.Result;
import com.welridor.smartsense.gateway.client.GatewayClientException;

import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandUtil {
    private static final Logger logger = Logger.getLogger(CommandUtil.class);

    private CommandUtil() {
    }

    public static int runCommand(String command) throws GatewayClientException {
        logger.debug("Running command: " + command);
        try {
            // The line is split on whitespace, so quoted arguments containing spaces are not kept
            // together; for example, "openssl req -x509" becomes three tokens. The trim stops a
            // leading space from producing an empty first token.
            Result result = CommandExecutor.execute(command.trim().split("\\s+"));
            logger.debug("Command output: " + result.getStdout());
            if (result.getExitCode() != 0) {
                logger.error("Command error output: " + result.getStderr());
            }
            return result.getExitCode();
        } catch (IOException e) {
            logger.error("Exception occurred while running command: " + command, e);
            throw new GatewayClientException(e);
        } catch (InterruptedException e) {
            logger.error("Interrupted while running command: " + command, e);
            // Restores the interrupt flag before wrapping, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new GatewayClientException(e);
        }
    }

    public static String getCommandResult(String command, int exitCode) {
        String executable = command.trim().split("\\s+")[0];
        // Exit codes 126 and 127 get their own wording. For example, ("foo -v", 127) yields "foo
        // was not found (exit code 127)."
        switch (exitCode) {
            case 0:
                return executable + " completed successfully.";
            case 126:
                return executable + " could not be executed (exit code 126).";
            case 127:
                return executable + " was not found (exit code 127).";
            default:
                return executable + " failed with exit code " + exitCode + ".";
        }
    }
}
