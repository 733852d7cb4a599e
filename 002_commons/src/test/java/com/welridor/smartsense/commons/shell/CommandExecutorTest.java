/*
 * Tests CommandExecutor.execute with a shell loop that writes large amounts to both streams and
 * exits with a nonzero code, and tests Grep over a temporary folder tree. The expected result is
 * that only the matched addresses are printed, one per line, with exit code 0.
 */
package com.welridor.smartsense.commons.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandExecutorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The 20-second timeout turns a hang, such as a child blocked on a full output pipe, into a
     * test failure.
     */
    @Test(timeout = 20000)
    public void readsLargeStdoutAndStderrWhileCommandRuns() throws Exception {
        Result result = CommandExecutor.execute(new String[]{"/bin/sh", "-c",
                "i=0; while [ $i -lt 20000 ]; do echo 10.0.0.$((i % 250)); echo err-$i >&2; i=$((i+1)); done; exit 3"});

        assertEquals(3, result.getExitCode());
        assertEquals(20000, result.getStdout().split("\n").length);
        // The last stderr line is err-19999 because i counts from 0 up to 19999.
        assertTrue(result.getStderr().endsWith("err-19999\n"));
    }

    @Test
    public void grepCommandFindsMatchesUnderBasePath() throws Exception {
        File dir = temp.newFolder("node");
        // Two lines in a nested file; only their dotted addresses should come back.
        FileUtils.write(new File(dir, "a/log.txt"), "host 10.1.2.3 up\nhost 10.4.5.6 down\n");
        Grep grep = new Grep(dir);
        grep.addPattern("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");

        Result result = grep.execute();

        assertEquals(0, result.getExitCode());
        assertEquals("10.1.2.3\n10.4.5.6\n", result.getStdout());
    }
}
