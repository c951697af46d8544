package com.telnenix.mirror.server;

/**
 * The exit code and the output of a finished process.
 */
public class ProcessResult {
    public final int exitCode;
    public final String stdout;
    public final String stderr;

    public ProcessResult(int exitCode, String stdout, String stderr) {
        this.exitCode = exitCode;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    /**
     * The result of a process that could not be started or was interrupted.
     */
    public static ProcessResult failedEmptyResult() {
        return new ProcessResult(-1, "", "");
    }

    public boolean wasSuccessful() {
        return exitCode == 0;
    }

    /**
     * Exit code 0 and nothing written to stderr.
     */
    public boolean wasSuccessfulWithNoErrors() {
        return wasSuccessful() && (stderr == null || stderr.trim().isEmpty());
    }
}
