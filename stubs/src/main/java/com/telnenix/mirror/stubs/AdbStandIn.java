/*
 * main passes the command line to run, which strips an optional -s serial and dispatches on the
 * command word. install, shell and amStart work on files under the device folder, and launchApp
 * hands that folder to a DeviceApp process.
 */
package com.telnenix.mirror.stubs;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for adb with one attached device, which is not available here. It answers the adb
 * commands that the server issues, doing the work on a folder that stands for the device's
 * storage: installed packages, reverse mappings, pushed files and the running app's log. Starting
 * the Mirror activity starts {@link DeviceApp}.
 */
public class AdbStandIn {

    public static final String SERIAL = "standin-5554";
    private static final String SDK_VERSION = "16";

    private final File mDeviceDir;

    AdbStandIn(File deviceDir) {
        mDeviceDir = deviceDir;
    }

    public static void main(String[] args) throws IOException {
        File deviceDir = new File(System.getProperty("mirror.device.dir", "device"));
        System.exit(new AdbStandIn(deviceDir).run(new ArrayList<>(Arrays.asList(args))));
    }

    int run(List<String> args) throws IOException {
        if (args.size() >= 2 && args.get(0).equals("-s")) {
            String serial = args.get(1);
            args = args.subList(2, args.size());
            if (!SERIAL.equals(serial)) {
                System.err.println("error: device '" + serial + "' not found");
                return 1;
            }
        }
        String command = args.isEmpty() ? "" : args.get(0);
        List<String> rest = args.subList(Math.min(1, args.size()), args.size());
        switch (command) {
            case "devices":
                System.out.println("List of devices attached");
                // Always this one fixed device, unlike adb, which lists the devices actually
                // connected.
                System.out.println(SERIAL + "\tdevice");
                return 0;
            case "start-server":
                // Does nothing, whereas adb starts its background server here.
                return 0;
            case "install":
                return install(new File(rest.get(rest.size() - 1)));
            // Only records the PC port in a file named after the device port; unlike adb, nothing
            // is forwarded.
            case "reverse":
                // reverse tcp:<device port> tcp:<pc port>
                FileUtils.writeStringToFile(new File(mDeviceDir, "reverse/" + rest.get(0).replace(':', '_')),
                        rest.get(1).substring("tcp:".length()), StandardCharsets.UTF_8);
                return 0;
            case "push":
                FileUtils.copyFile(new File(rest.get(0)), storageFile(rest.get(1)));
                System.out.println("1 file pushed.");
                return 0;
            case "pull":
                if (!storageFile(rest.get(0)).exists()) {
                    System.err.println("adb: error: remote object '" + rest.get(0) + "' does not exist");
                    return 1;
                }
                FileUtils.copyFile(storageFile(rest.get(0)), new File(rest.get(1)));
                System.out.println("1 file pulled.");
                return 0;
            case "shell":
                return shell(rest);
            default:
                System.err.println("adb: unknown command " + command);
                return 1;
        }
    }

    private int shell(List<String> args) throws IOException {
        String joined = String.join(" ", args);
        // The SDK level is fixed at 16, and printenv always prints the same path, whatever
        // variable is asked for.
        if (joined.startsWith("getprop ro.build.version.sdk")) {
            System.out.println(SDK_VERSION);
        } else if (joined.equals("dumpsys user")) {
            System.out.println("Users:\n  UserInfo{0:Owner:13} running");
        } else if (joined.startsWith("printenv")) {
            System.out.println("/mnt/shell/emulated");
        } else if (joined.startsWith("dumpsys package ")) {
            Properties apk = installedApk(args.get(2));
            if (apk != null) {
                System.out.println("Packages:\n  Package [" + args.get(2) + "]\n    versionCode="
                        + apk.getProperty("versionCode") + " targetSdk=" + SDK_VERSION);
            }
        } else if (joined.startsWith("am start")) {
            return amStart(args.subList(2, args.size()));
        } else {
            System.err.println("/system/bin/sh: " + args.get(0) + ": not found");
            return 127;
        }
        return 0;
    }

    private int install(File apkFile) throws IOException {
        if (!apkFile.isFile()) {
            System.err.println("adb: failed to stat " + apkFile + ": No such file or directory");
            return 1;
        }
        // The apk is read as a properties file with package and versionCode, not as an Android
        // package, and installing only copies it.
        Properties apk = readProperties(apkFile);
        FileUtils.copyFile(apkFile, new File(mDeviceDir, "data/app/" + apk.getProperty("package") + ".apk"));
        System.out.println("Success");
        return 0;
    }

    /**
     * am start -n package/activity [--es|--ei key value]... [-f flags], or am start -a action -d uri.
     */
    private int amStart(List<String> args) throws IOException {
        if (args.get(0).equals("-a")) {
            log("am start -a " + args.get(1) + " -d " + args.get(3));
            System.out.println("Starting: Intent { act=" + args.get(1) + " dat=" + args.get(3) + " }");
            return 0;
        }
        String component = args.get(1);
        System.out.println("Starting: Intent { cmp=" + component + " }");
        String packageName = component.substring(0, component.indexOf('/'));
        if (installedApk(packageName) == null) {
            System.out.println("Error type 3");
            System.out.println("Error: Activity class {" + component + "} does not exist.");
            return 0;
        }
        List<String> extras = new ArrayList<>();
        for (int i = 2; i + 2 < args.size() && args.get(i).startsWith("--e"); i += 3) {
            extras.add(args.get(i + 1) + "=" + args.get(i + 2));
        }
        launchApp(extras);
        return 0;
    }

    /**
     * Starts the device app in its own process, which outlives this command. A running app is
     * stopped first, as a new launch of a single-task activity would. The app stops when the
     * process that ran this command (the server) ends.
     */
    private void launchApp(List<String> extras) throws IOException {
        File pidFile = new File(mDeviceDir, "app.pid");
        if (pidFile.exists()) {
            ProcessHandle.of(Long.parseLong(FileUtils.readFileToString(pidFile, StandardCharsets.UTF_8).trim()))
                    .ifPresent(ProcessHandle::destroy);
        }
        long serverPid = ProcessHandle.current().parent().map(ProcessHandle::pid).orElse(-1L);
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getAbsolutePath(),
                // The app is always given the loopback address. Without IPv6, the library's
                // fallback multicast discovery cannot send, so it never reaches another address.
                "-Djava.net.preferIPv4Stack=true", "-cp", System.getProperty("java.class.path"),
                DeviceApp.class.getName(), mDeviceDir.getAbsolutePath(), String.valueOf(serverPid)));
        command.addAll(extras);
        File log = new File(mDeviceDir, "app.log");
        Process app = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .start();
        FileUtils.writeStringToFile(pidFile, String.valueOf(app.pid()), StandardCharsets.UTF_8);
    }

    private Properties installedApk(String packageName) throws IOException {
        File apk = new File(mDeviceDir, "data/app/" + packageName + ".apk");
        return apk.isFile() ? readProperties(apk) : null;
    }

    private File storageFile(String devicePath) {
        return new File(mDeviceDir, "storage/" + devicePath);
    }

    private void log(String line) throws IOException {
        FileUtils.writeStringToFile(new File(mDeviceDir, "app.log"), line + "\n", StandardCharsets.UTF_8, true);
    }

    private static Properties readProperties(File file) throws IOException {
        Properties props = new Properties();
        try (Reader reader = new FileReader(file)) {
            props.load(reader);
        }
        return props;
    }
}
