/*
 * Formats a summary, optional details and an optional throwable into one log entry and appends it
 * through a LogSet in the logs folder of the config directory, then reports it through the
 * Reporter. Each instance builds its own LogSet, so every construction rescans and trims that
 * folder.
 */
package com.telnenix.mirror.server;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Writes messages and exceptions to rotating log files in Mirror's
 * config dir.
 */
public class MLogger {
    private static final String LOG_NAME_PREFIX = "errors";
    /**
     * A log rolls over once it reaches 15 KiB, that is 15360 bytes, and at most 20 files are kept.
     */
    private static final long MAX_LOG_BYTES = 15 * 1024;
    private static final int NUM_LOGS_TO_KEEP = 20;

    private final Reporter mReporter;
    private final LogSet mLogSet;

    public MLogger(Reporter reporter) {
        mReporter = reporter;
        File logDir = new File(PathUtils.getConfigDir(reporter), "logs");
        if (!logDir.exists()) {
            try {
                FileUtils.forceMkdir(logDir);
            } catch (IOException e) {
                reporter.e("Couldn't create log directory. Please contact support@vendor.example", e);
            }
        }
        mLogSet = new LogSet(logDir, LOG_NAME_PREFIX, NUM_LOGS_TO_KEEP, MAX_LOG_BYTES);
    }

    public static void logInBackground(String message) {
        logInBackground(message, null);
    }

    public static void logInBackground(final String message, final Throwable t) {
       // Runs on the calling thread, and the throwable may be null.
       new MLogger(Reporter.NULL).logToFile(message, t);
    }

    public void logToFile(String message) {
        logToFile(message, null);
    }

    public void logToFile(String summary, Throwable t) {
        logToFile(summary, null, t);
    }

    public void logToFile(String summary, String details, Throwable t) {
        // Example: "Build failed" becomes "Build failed.", so the report reads "Build failed.
        // Please send an error report".
        summary = summary.endsWith(".") ? summary : summary + ".";
        StringBuilder logMsg = new StringBuilder();
        logMsg.append(summary).append("\n");

        if (details != null) {
            logMsg.append(details).append("\n");
        }

        if (t != null) {
            logMsg.append(t.getMessage()).append("\n")
                  .append(ExceptionUtils.getStackTrace(t));
        } else {
            logMsg.append("\nNo exception available");
        }

        try {
            mLogSet.logString(logMsg.toString());
            String userReport = summary + " Please send an error report";
            mReporter.e(userReport);
        } catch (Exception e) {
            // If the entry can't be written, the full message goes to the reporter instead, so it
            // is not lost.
            mReporter.e("Couldn't write to log file, please contact support@vendor.example");
            mReporter.e(e);
            mReporter.e("Error that we attempted to log:");
            mReporter.e(logMsg.toString());
        }
    }
}
