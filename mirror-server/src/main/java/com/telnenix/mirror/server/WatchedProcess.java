package com.telnenix.mirror.server;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Waits for the process and gathers its output in background threads.
 * Once it completes, cleans up and returns with a {@link ProcessResult}.
 */
public class WatchedProcess implements Callable<ProcessResult> {
    public final Process process;
    /**
     * A process's output streams can be drained only once, so the instance is single-use.
     */
    private boolean mCalled;

    public WatchedProcess(Process process) {
        this.process = process;
    }

    @Override
    public ProcessResult call() throws InterruptedException {
        if (mCalled) {
            throw new IllegalStateException("WatchedProcess has already been called");
        }
        mCalled = true;

        // Both streams are drained concurrently while waiting. Otherwise a child that fills its
        // stdout or stderr pipe buffer would block and waitFor() would never return.
        ExecutorService pool = Executors.newFixedThreadPool(2, new DaemonThreadFactory());
        InputStream stdoutStream = process.getInputStream();
        InputStream stderrStream = process.getErrorStream();

        Future<String> fStdout = pool.submit(new AsyncStreamReader(stdoutStream));
        Future<String> fStderr = pool.submit(new AsyncStreamReader(stderrStream));

        try {
            int exitCode = process.waitFor();

            String stdout;
            try {
                // A read failure yields empty output instead of failing the whole call.
                stdout = fStdout.get();
            } catch (ExecutionException e) {
                stdout = "";
            }

            String stderr;
            try {
                stderr = fStderr.get();
            } catch (ExecutionException e) {
                stderr = "";
            }

            return new ProcessResult(exitCode, stdout, stderr);
        } finally {
            // Also when interrupted: the readers still end with the streams, and the daemon
            // threads are released then.
            pool.shutdown();
        }
    }
}
