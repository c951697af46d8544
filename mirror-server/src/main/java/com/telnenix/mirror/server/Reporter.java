/*
 * Writes log lines to an output stream and an error stream, prefixing every printed line with an
 * HH:mm:ss timestamp. Errors are followed by the throwable's stack frames, each printed as its own
 * timestamped line. Debug messages are printed as info only in debug builds.
 */
package com.telnenix.mirror.server;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Wrapper for output-stream.
 * If stuff is on the output stream, it must have a timestamp.
 */
public class Reporter {

  private static DateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");

  private PrintStream mOutStream = System.out;
  private PrintStream mErrStream = System.err;

  private MLogger mMLogger;

  public Reporter() {}

  public Reporter(PrintStream out, PrintStream err) {
    mOutStream = out;
    mErrStream = err;
  }

  public MLogger getMLogger() {
    // The logger is created on first request and then reused, so all callers share one logger
    // bound to this reporter.
    if (mMLogger == null) {
      mMLogger = new MLogger(this);
    }
    return mMLogger;
  }

  private static void p(PrintStream out, String msg) {
    out.print(getTimestamp());
    out.print(" ");
    out.println(msg);
  }

  private static String getTimestamp() {
    return sDateFormat.format(new Date());

  }

  public void i(String msg) {
    p(mOutStream, msg);
  }

  public void e(Throwable e) {
    e(e.getMessage(), e);
  }

  public void e(String message) {
    e(message, null);
  }

  public void e(String message, Throwable e) {
    p(mErrStream, message);
    if (e != null) {
      for (String s : ExceptionUtils.getStackFrames(e)) {
        p(mErrStream, s);
      }
    }
  }

  /** @see BuildConfig#isDebug() */
  public void d(String msgFormat, Object... args) {
    // Returning early also skips String.format, so debug calls do no formatting outside debug
    // builds.
    if (!BuildConfig.isDebug()) return;

    i(String.format(msgFormat, args));
  }

  private static Reporter nullReporter() {
    PrintStream nullPs = new PrintStream(new NullOutputStream(), true);
    return new Reporter(nullPs, nullPs);
  }

  /**
   * Shared instance whose streams discard everything, for callers that need a Reporter but no
   * output.
   */
  public static final Reporter NULL = nullReporter();
}
