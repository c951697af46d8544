package com.telnenix.mirror.server;

import com.telnenix.mirror.util.StringUtils;

import java.io.IOException;

/**
 * A pattern for representing command line processes and controlling them with reasonable logging.
 */
public abstract class Command {

    private final MLogger mMLogger;
    private final boolean mVerbose;
    private final Reporter mReporter;

    public Command(boolean verboseMode, Reporter reporter) {
        mVerbose = verboseMode;
        mMLogger = new MLogger(reporter);
        mReporter = reporter;
    }

    public boolean isVerbose() {
        return mVerbose;
    }

    /**
     * Starts a process given by the given {@link ProcessBuilder} and prints the stdout of the process
     * in verbose mode.
     * @see #startProcessAndWaitForOutput(ProcessBuilder, boolean)
     */
    protected ProcessResult startProcessAndWaitForOutput(ProcessBuilder pb) {
        return startProcessAndWaitForOutput(pb, true);
    }

    /**
     * Starts a process given by the given {@link ProcessBuilder} and prints the stdout of the process if
     * both the given argument and the {@link #mVerbose} flag are true.
     *
     * @param pb A {@link ProcessBuilder}
     * @param printStdOutputInVerboseMode If true, prints stdout when in verbose mode. Otherwise verbose mode
     *        is ignored and stdout is not printed. Note: If the {@link #isVerbose()} flag is false, stdout is
     *        not printed either way.
     */
    protected ProcessResult startProcessAndWaitForOutput(ProcessBuilder pb, boolean printStdOutputInVerboseMode) {
        // Output is printed only after the process exits. Failure to start or an interrupt is
        // logged and returns ProcessResult.failedEmptyResult() instead of throwing.
        try {
            if (BuildConfig.isDebug()) {
                mReporter.d(StringUtils.join(pb.command(), " "));
            }

            Process p = pb.start();
            ProcessResult result = new WatchedProcess(p).call();
            if (printStdOutputInVerboseMode && isVerbose()) {
                System.out.println(result.stdout);
            }
            return result;
        } catch (IOException e) {
            // The command is joined with spaces, with a trailing one, only to show it in the log
            // message.
            StringBuilder processSb = new StringBuilder();
            for (String s : pb.command()) {
                processSb.append(s).append(' ');
            }
            mMLogger.logToFile(String.format("Problem starting process \"%s\"", processSb.toString()), e);
            return ProcessResult.failedEmptyResult();
        } catch (InterruptedException e) {
            StringBuilder processSb = new StringBuilder();
            for (String s : pb.command()) {
                processSb.append(s).append(' ');
            }
            mMLogger.logToFile(String.format("Process \"%s\" interrupted", processSb.toString()), e);
            return ProcessResult.failedEmptyResult();
        }
    }
}
