/*
 * Immutable exit code, stdout and stderr of one finished command, as returned by
 * CommandExecutor.execute.
 */
package com.welridor.smartsense.commons.shell;

public class Result {
    private final int exitCode;
    private final String stdout;
    private final String stderr;

    public Result(int exitCode, String stdout, String stderr) {
        this.exitCode = exitCode;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    @Override
    public String toString() {
        // Includes the full output streams, which can be long for commands that print a lot.
        return "Result [exitCode=" + exitCode + ", stdout=" + stdout + ", stderr=" + stderr + "]";
    }
}
