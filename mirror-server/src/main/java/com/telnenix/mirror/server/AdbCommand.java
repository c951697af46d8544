/*
 * Builds adb command lines for one located adb executable and either runs them to completion or
 * hands back the started Process. The constructor finds adb under the given Android home's
 * platform-tools and picks the mirror APK according to the server type; both paths are then reused
 * by every command. Device-targeted commands pass "-s deviceId" so they act on one serial, which
 * listDevices supplies from adb devices output.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.ClientConsts;
import com.telnenix.mirror.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AdbCommand extends Command {

  public static final String SDK_VERSION_PROPERTY_KEY = "ro.build.version.sdk";

  /**
   * Name of the device environment variable read by getExternalStorageLocation through printenv.
   */
  public static final String PUSH_PATH_ENVIRONMENT_VARIABLE = "EMULATED_STORAGE_SOURCE";

  private String mAdbPath;
  private String mApkPath;

  public AdbCommand(boolean verboseMode, String androidHomeToUseIfBundledAdbMissing,
      MirrorServer.ServerType serverType, String pluginPath, Reporter reporter) throws ProjectConfigException {
    super(verboseMode, reporter);
    mAdbPath = findAdbPath(androidHomeToUseIfBundledAdbMissing, reporter);
    // The GUI server and the plugin server look up the APK for installAppOnDevice in different
    // ways; only the plugin lookup uses pluginPath.
    if (serverType == MirrorServer.ServerType.Gui) {
      mApkPath = PathUtils.getMirrorApkForGui(reporter).getAbsolutePath();
    } else {
      mApkPath = PathUtils.getMirrorApkForPlugin(pluginPath).getAbsolutePath();
    }
  }

  private String findAdbPath(String androidHomeToUseIfBundledAdbMissing, Reporter reporter)
      throws AdbNotFoundException {
    File platformToolsDir = FileUtils.getFile(androidHomeToUseIfBundledAdbMissing, "platform-tools");
    // A null path means no adb was found; this becomes AdbNotFoundException, so construction fails
    // early.
    String cmdPath = PathUtils.getCmdFilePath(reporter, "adb", "adb.exe", platformToolsDir);
    if (cmdPath != null) {
      return cmdPath;
    } else {
      throw new AdbNotFoundException();
    }
  }

  public List<String> listDevices() {
    ProcessBuilder pb = new ProcessBuilder(mAdbPath, "devices");
    ProcessResult result = startProcessAndWaitForOutput(pb, false);
    String stdout = result.stdout;
    List<String> stdoutLines = readLinesSafe(stdout);
    List<String> deviceIds = new ArrayList<>();
    for (String line : stdoutLines) {
      // Lines ending in "device", including "nodevice", are kept; the header line and lines for
      // other states such as "offline" or "unauthorized" are not.
      if (line.endsWith("device")) { // device OR nodevice
        // The serial is the text before the first tab, e.g. "emulator-5554\tdevice" gives
        // "emulator-5554".
        deviceIds.add(line.substring(0, line.indexOf('\t')));
      }
    }
    return deviceIds;
  }

  private List<String> readLinesSafe(String str) {
    List<String> lines;
    try {
      lines = IOUtils.readLines(new StringReader(str));
    } catch (IOException e) {
      // A string that cannot be read yields no lines, so listDevices returns an empty list rather
      // than throwing.
      lines = Collections.emptyList();
    }
    return lines;
  }

  /**
   * Returns right after starting adb; the caller owns the Process and must wait on it or read its
   * output, unlike pull, which blocks for the result.
   */
  public Process push(String deviceId, String source, String destination) throws IOException {
    ProcessBuilder pb = new ProcessBuilder();
    pb.command(mAdbPath, "-s", deviceId, "push", source, destination);
    return pb.start();
  }

  public ProcessResult pull(String deviceId, String source, String destination) throws IOException {
    ProcessBuilder pb = new ProcessBuilder();
    pb.command(mAdbPath, "-s", deviceId, "pull", source, destination);
    return startProcessAndWaitForOutput(pb);
  }

  /** Use Integer as the extras' value for int type extra data. */
  public Process startActivity(String deviceId, String activityId, Pair<String, ?>... extras)
      throws IOException {
    ProcessBuilder pb = new ProcessBuilder();
    List<String> args = new ArrayList<>();
    args.add("-n");
    args.add(activityId);
    for (Pair<String, ?> extra : extras) {
      // For example, Pair("port", 8080) adds "--ei port 8080", while Pair("name", "x") adds "--es
      // name x"; any non-Integer value is sent as a string via toString.
      if (extra.second instanceof Integer) { // Int extra.
        args.add("--ei");
      } else { // String extra.
        args.add("--es");
      }
      args.add(extra.first);
      args.add(extra.second.toString());
    }
    pb.command(amCommand(deviceId, args.toArray(new String[] {})));
    return pb.start();
  }

  public Process startAction(String deviceId, String action, String dataUri) throws IOException {
    ProcessBuilder pb = new ProcessBuilder();
    pb.command(amCommand(deviceId,
        "-a", action,
        "-d", dataUri));
    return pb.start();
  }

  private List<String> amCommand(String deviceId, String... args) {
    List<String> command = new ArrayList<>();
    command.addAll(Arrays.asList(mAdbPath, "-s", deviceId, "shell", "am", "start"));
    command.addAll(Arrays.asList(args));
    // The same -f flag value is appended after every caller's arguments, so both startActivity and
    // startAction launch with it.
    command.addAll(Arrays.asList(
        "-f", "536870912"));
    return command;
  }

  public Process getSDKVersion(String deviceId) throws IOException {
    ProcessBuilder pb = new ProcessBuilder();
    // Started without waiting; the SDK level appears on the returned Process's stdout.
    pb.command(mAdbPath, "-s", deviceId, "shell", "getprop", SDK_VERSION_PROPERTY_KEY);
    return pb.start();
  }

  public Process getActiveUserId(String deviceID) throws IOException {
    ProcessBuilder pb = new ProcessBuilder();
    pb.command(mAdbPath, "-s", deviceID, "shell", "dumpsys", "user");
    return pb.start();
  }

  public Process getExternalStorageLocation(String deviceID) throws IOException {
    ProcessBuilder pb = new ProcessBuilder();
    pb.command(mAdbPath, "-s", deviceID, "shell", "printenv", PUSH_PATH_ENVIRONMENT_VARIABLE);
    return pb.start();
  }

  public Process getMirrorAppPackageInfo(String deviceId) throws IOException {
    ProcessBuilder pb = new ProcessBuilder();
    pb.command(mAdbPath, "-s", deviceId, "shell", "dumpsys", "package", ClientConsts.PACKAGE_NAME);
    return pb.start();
  }

  public Process startAdbServer() throws IOException {
    ProcessBuilder pb = new ProcessBuilder();
    pb.command(mAdbPath, "start-server");
    return pb.start();
  }

  public Process installAppOnDevice(String deviceId) throws IOException {
    ProcessBuilder pb = new ProcessBuilder();
    pb.command(mAdbPath, "-s", deviceId, "install", "-r", mApkPath);
    return pb.start();
  }

  /**
   * The device port comes first: pcPort 8080 with devicePort 9000 runs "reverse tcp:9000
   * tcp:8080", so connections to port 9000 on the device reach port 8080 on this machine.
   */
  public Process setTcpReverseForwarding(String deviceId, int pcPort, int devicePort) throws IOException {
    ProcessBuilder pb = new ProcessBuilder();
    pb.command(mAdbPath, "-s", deviceId, "reverse", "tcp:" + devicePort, "tcp:" + pcPort);
    return pb.start();
  }

  /**
   * Extends ProjectConfigException, so it passes through the constructor's declared
   * ProjectConfigException.
   */
  public static class AdbNotFoundException extends ProjectConfigException {
    public AdbNotFoundException() {
      super("Adb cannot be found." +
          " Please install the latest version of Platform-tools from the Android SDK Manager.");
    }
  }

}
