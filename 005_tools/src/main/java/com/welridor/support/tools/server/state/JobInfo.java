/*
 * Read-only record of one job's id, command, status, captured stdout and stderr, and exit code,
 * all set by the constructor with no setters.
 */
package com.welridor.support.tools.server.state;

public class JobInfo {
    private String id;
    private String command;
    private String stdout;
    private String stderr;
    private String status;
    private int exitCode;

    /**
     * Status comes before stdout and stderr here, unlike the field order, and all three are
     * Strings, so a swapped call still compiles.
     */
    public JobInfo(String id, String command, String status, String stdout, String stderr, int exitCode) {
        this.id = id;
        this.command = command;
        this.status = status;
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitCode = exitCode;
    }

    public String getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    public String getStatus() {
        return status;
    }

    public int getExitCode() {
        return exitCode;
    }
}
