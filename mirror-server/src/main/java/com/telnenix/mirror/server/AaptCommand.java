/*
 * Runs the build-tools aapt executable to crunch PNGs and to package resources, turning its output
 * into ProcessResult values. PNG crunching starts one aapt process per resource directory and
 * waits for all of them together on a cached thread pool, under one shared two-minute limit.
 * Packaging reads the manifest, output directory, android jar, resource paths and asset paths from
 * fields, so the setters must be called before packageRes. Both paths pass results through
 * moveWarningsToStdout, so warning lines are separated from error output.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.util.Optional;
import com.telnenix.mirror.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AaptCommand extends AndroidBuildToolsCommand {

  private final static long PNG_CRUNCHING_TIMEOUT_SECONDS = 2 * 60; // 2 minutes

  private final ExecutorService mPool;
  private final Reporter mReporter;

  private List<String> mResPaths;
  private String mManifestPath;
  private File mOutputDir;
  private String mAndroidJarPath;
  private List<String> mAssetsPaths;
  private boolean mSupportsMultiAssets;

  public AaptCommand(boolean verboseMode, String androidHome, String buildToolsVersionToUse,
                     Reporter reporter) throws ProjectConfigException {
    super("aapt", "aapt.exe", verboseMode, androidHome, buildToolsVersionToUse, reporter);
    // Decided once from the aapt path: true only when the path contains "20.", "4.4W" or "21.".
    mSupportsMultiAssets = isMultiAssetsSupported(getCmdPath());
    mResPaths = new ArrayList<>();
    mPool = Executors.newCachedThreadPool(new DaemonThreadFactory());
    mReporter = reporter;
  }

  private boolean isMultiAssetsSupported(String aaptPath) {
    return aaptPath.contains("20.") || aaptPath.contains("4.4W") || aaptPath.contains("21.");
  }

  public boolean supportsMultiAssets() {
    return mSupportsMultiAssets;
  }

  /**
   * Crunches PNGs from each of {@code inResDirs} and writes them to the
   * matching entry of {@code outResDirs}.
   */
  public void crunchPngs(List<File> inResDirs, List<File> outResDirs) {
    List<WatchedProcess> aaptCrunchProcesses = new ArrayList<>(inResDirs.size());
    // Holds only directories whose process actually started, in the same order as
    // aaptCrunchProcesses, so index i below matches results.get(i); a directory whose start throws
    // IOException is reported right away and skipped.
    List<File> executedInResDirs = new ArrayList<>();
    for (int i = 0; i < inResDirs.size(); i++) {
      final File inResDir = inResDirs.get(i);
      final File outResRoot = outResDirs.get(i);
      try {
        Process p = crunchPng(inResDir, outResRoot);
        aaptCrunchProcesses.add(new WatchedProcess(p));
        executedInResDirs.add(inResDir);
      } catch (IOException e) {
        reportFailedPngCrunching(inResDir, Optional.of(e));
      }
    }
    List<Future<ProcessResult>> results;
    try {
      // invokeAll blocks until every process finishes or the timeout passes; tasks still running
      // at the timeout are cancelled, which makes their get() throw CancellationException below.
      results = mPool.invokeAll(aaptCrunchProcesses, PNG_CRUNCHING_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    for (int i = 0; i < executedInResDirs.size(); i++) {
      File inResDir = executedInResDirs.get(i);
      try {
        Future<ProcessResult> fResult = results.get(i);
        // Warning lines are moved out of stderr before the success check is made on the rewritten
        // result.
        ProcessResult result = moveWarningsToStdout(fResult.get());
        if (!result.wasSuccessfulWithNoErrors())
          reportFailedPngCrunching(inResDir, Optional.<Throwable>absent());
      } catch (InterruptedException e) {
        reportFailedPngCrunching(inResDir, Optional.of(e));
      } catch (ExecutionException e) {
        reportFailedPngCrunching(inResDir, Optional.of(e));
      } catch (CancellationException e) {
        // Raised for a directory cancelled by the invokeAll timeout; it is reported with the time
        // limit instead of the generic failure message.
        mReporter.e(String.format("It took more than %d seconds to crunch PNGs in %s",
            PNG_CRUNCHING_TIMEOUT_SECONDS,
            inResDir),
            e);
      }
    }
  }

  protected void reportFailedPngCrunching(File inResDir, Optional<Throwable> e) {
    String message = "Failed to crunch PNGs in " + inResDir;
    if (e.isPresent()) {
      mReporter.e(message, e.get());
    } else {
      mReporter.e(message);
    }
  }

  /**
   * Starts "aapt crunch -S <in> -C <out>" and returns without waiting; the pool waits on it
   * through WatchedProcess.
   */
  private Process crunchPng(File inResDir, File outResDir) throws IOException {
    ProcessBuilder builder = new ProcessBuilder();
    List<String> cmdParts = new ArrayList<>();
    cmdParts.addAll(
        Arrays.asList(getCmdPath(),
            "crunch"));
    cmdParts.add("-S");
    cmdParts.add(inResDir.getAbsolutePath());
    cmdParts.add("-C");
    cmdParts.add(outResDir.getAbsolutePath());
    builder.command(cmdParts);
    return builder.start();
  }

  public ProcessResult packageResNoCrunching() {
    return packageRes(false);
  }

  /**
   * Adds one -S per resource path and one -A per asset path in list order, writes the package into
   * mOutputDir under ResourcePackager.PACKAGE_NAME, and sends -J and text symbols output to
   * mOutputDir too; with crunch false, --no-crunch is appended. The call blocks until aapt exits.
   */
  public ProcessResult packageRes(boolean crunch) {
    ProcessBuilder builder = new ProcessBuilder();
    List<String> cmdParts = new ArrayList<>();
    String packageOutputPath = new File(mOutputDir, ResourcePackager.PACKAGE_NAME).getAbsolutePath();
    String outputDirPath = mOutputDir.getAbsolutePath();
    cmdParts.addAll(
        Arrays.asList(getCmdPath(),
            "package",
            "-f",
            "--auto-add-overlay",
            "-M", mManifestPath,
            "-F", packageOutputPath,
            "-I", mAndroidJarPath));
    for (String path : mResPaths) {
      cmdParts.add("-S");
      cmdParts.add(path);
    }

    for (String path : mAssetsPaths) {
      cmdParts.add("-A");
      cmdParts.add(path);
    }

    cmdParts.addAll(Arrays.asList("-J", outputDirPath,
                                  "--output-text-symbols", outputDirPath));

    if (!crunch) {
      cmdParts.add("--no-crunch");
    }

    builder.command(cmdParts);
    ProcessResult result = startProcessAndWaitForOutput(builder);
    return moveWarningsToStdout(result);
  }

  private ProcessResult moveWarningsToStdout(ProcessResult original) {
    // Results that already pass are returned unchanged.
    if (original.wasSuccessfulWithNoErrors()) {
      return original;
    }

    StringBuilder newStderr = new StringBuilder();
    StringBuilder newStdout = new StringBuilder();
    newStdout.append(original.stdout);
    // Each stderr line goes to stdout if it looks like a warning, else back to stderr, and every
    // line is prefixed by a newline; for example, stdout "ok" plus stderr "Warning: x" becomes
    // stdout "ok\nWarning: x" and empty stderr. The exit code is kept.
    for (String line : StringUtils.lines(original.stderr)) {
      if (seemsWarning(line))
        newStdout.append('\n').append(line);
      else
        newStderr.append('\n').append(line);
    }
    return new ProcessResult(original.exitCode, newStdout.toString(), newStderr.toString());
  }

  private boolean seemsWarning(String line) {
    String[] warningTokens = {"skipping", "warning:", "note:"};
    String[] errorTokens = {"error:"};
    // Lowercased so "Warning:" and "ERROR:" both match; a line holding both a warning and an error
    // token, such as "note: error: bad", stays an error.
    line = line.toLowerCase();
    boolean hasWarnings = StringUtils.containsAny(line, warningTokens);
    boolean hasErrors = StringUtils.containsAny(line, errorTokens);
    return hasWarnings && !hasErrors;
  }

  public void setResPaths(List<String> res) {
    // Copies into the list owned by this command, so later changes to the caller's list do not
    // affect it; setAssetsPaths, by contrast, keeps the caller's list itself.
    mResPaths.clear();
    mResPaths.addAll(res);
  }

  public void setManifestPath(String manifest) {
    mManifestPath = manifest;
  }

  public void setOutputDir(File outputDir) {
    mOutputDir = outputDir;
  }

  public void setAndroidJarPath(String androidJar) {
    mAndroidJarPath = androidJar;
  }

  public void setAssetsPaths(List<String> assets) {
    mAssetsPaths = assets;
  }

}
