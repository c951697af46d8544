/*
 * Builds a dx command line that turns a directory of compiled classes into one dex file, then runs
 * it through the superclass, which supplies the command path and the process handling.
 */
package com.telnenix.mirror.server;

import java.io.File;

/**
 * Runs dx from the Android build tools on provided compiled code.
 */
public class DxCommand extends AndroidBuildToolsCommand {

  public DxCommand(boolean verbose, String androidHome, String buildToolsVersion, Reporter reporter)
          throws BuildToolsNotFoundException {
    // Passes the tool name used on Unix-like systems along with its Windows batch-file name.
    super("dx", "dx.bat", verbose, androidHome, buildToolsVersion, reporter);
  }

  public ProcessResult dex(File outputClassesDir, File outputDexFile) {
    ProcessBuilder pb = getProcessBuilder(outputClassesDir, outputDexFile);
    return startProcessAndWaitForOutput(pb);
  }

  private ProcessBuilder getProcessBuilder(File outputClassesDir, File outputDexFile) {
    ProcessBuilder pb = new ProcessBuilder();

    // The options come before the input directory, which is the last argument. Absolute paths keep
    // the command from depending on the process's working directory, which is never set here.
    pb.command(getCmdPath(),
            "--dex",
            "--incremental",
            "--no-optimize",
            "--output="+outputDexFile.getAbsolutePath(),
            outputClassesDir.getAbsolutePath());

    return pb;
  }
}
