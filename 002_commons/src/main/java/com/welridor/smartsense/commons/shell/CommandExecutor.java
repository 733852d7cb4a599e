package com.welridor.smartsense.commons.shell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommandExecutor {
    private static final Logger logger = LoggerFactory.getLogger(CommandExecutor.class);

    private CommandExecutor() {
    }

    /**
     * Runs the command and waits for it to finish. Its stdout and stderr are read while it runs,
     * so a command with large output does not block on a full pipe.
     *
     * @param command the program and its arguments
     * @return exit code, stdout and stderr of the command
     */
    public static Result execute(String[] command) throws IOException, InterruptedException {
        // Cast to Object so the whole array is logged as one argument instead of being spread as
        // varargs.
        logger.debug("Executing command: {}", (Object) command);
        Process process = new ProcessBuilder(command).start();
        // Closing stdin gives the command end-of-file at once, so it never waits for input.
        process.getOutputStream().close();
        StreamReader stderrReader = new StreamReader(process.getErrorStream());
        Thread stderrThread = new Thread(stderrReader, "command-stderr");
        // Daemon thread, so a reader stuck on an open pipe doesn't keep the JVM alive.
        stderrThread.setDaemon(true);
        stderrThread.start();
        String stdout;
        try {
            // Read here while stderr drains on its own thread. Reading the streams one after the
            // other could block on a full pipe.
            stdout = read(process.getInputStream());
            int exitCode = process.waitFor();
            // Joined after exit, so the stderr content is complete before it is returned.
            stderrThread.join();
            return new Result(exitCode, stdout, stderrReader.getContent());
        } catch (InterruptedException e) {
            // Stops the command when the wait is interrupted, then rethrows.
            process.destroy();
            throw e;
        }
    }

    private static String read(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            IOUtils.copy(input, output);
            // Decoded with the platform's default charset.
            return new String(output.toByteArray(), Charset.defaultCharset());
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    private static class StreamReader implements Runnable {
        private final InputStream input;
        /**
         * Stays "" when reading fails.
         */
        private volatile String content = "";

        StreamReader(InputStream input) {
            this.input = input;
        }

        @Override
        public void run() {
            try {
                content = read(input);
            } catch (IOException e) {
                logger.warn("Failed to read command output. {}", e.getMessage());
            }
        }

        String getContent() {
            return content;
        }
    }
}
