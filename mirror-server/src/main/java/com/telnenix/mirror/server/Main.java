/*
 * Parses the command line into MirrorOptions, starts the MirrorServer, then blocks the main thread
 * on a one-count latch until the licence check counts it down. Ctrl-C instead reaches stop through
 * a shutdown hook while the main thread is still waiting. Both paths end in stop, which mStopped
 * lets run only once, so the hook that System.exit triggers after a normal stop does nothing.
 * Usage stats are optional: if they can't be created, the server still starts and stop skips them.
 * Bad options give exit code 2 with a usage line, and a normal stop gives 0.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.server.dex.DexManager;
import com.telnenix.mirror.server.dex.ExtractFromApkDexManager;
import com.telnenix.mirror.server.dex.NoDexManager;
import com.telnenix.mirror.server.dex.SingleDexManager;
import com.telnenix.mirror.server.user.User;
import com.telnenix.mirror.server.user.UserCheck;
import com.telnenix.mirror.util.Optional;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the server in its standalone mode on an Android project:
 * <pre>
 * --android-home DIR --project DIR [--project-id ID] [--manifest FILE] --res DIR [--res DIR]...
 * [--assets DIR]... [--dex-dir DIR | --apk FILE] [--compile-sdk N] [--verbose]
 * </pre>
 * It runs until Ctrl-C, or until the licence check finds the user expired.
 */
public class Main {

    private final Reporter mReporter = new Reporter();
    /**
     * Counted down once by the expiry callback; run waits on it.
     */
    private final CountDownLatch mStopRequested = new CountDownLatch(1);
    /**
     * Set by the first stop call, so a later call from the shutdown hook finds it true and
     * returns.
     */
    private final AtomicBoolean mStopped = new AtomicBoolean();
    private MirrorServer mServer;
    private UsageStats mUsageStats;

    public static void main(String[] args) throws Exception {
        System.exit(new Main().run(args));
    }

    int run(String[] args) throws Exception {
        MirrorOptions options;
        try {
            options = parseOptions(args);
        } catch (IllegalArgumentException e) {
            mReporter.e(e.getMessage());
            mReporter.e("Usage: --android-home DIR --project DIR [--project-id ID] [--manifest FILE] --res DIR..."
                    + " [--assets DIR]... [--dex-dir DIR | --apk FILE] [--compile-sdk N] [--verbose]");
            return 2;
        }
        // Registered before the server starts. The callback only counts down the latch, so the
        // stop itself happens on the main thread once await returns.
        stopWhenExpired(mReporter, mStopRequested::countDown);
        try {
            // A failure here is only reported. mUsageStats then stays null, which stop checks.
            mUsageStats = new UsageStats(options.projectId, mReporter);
        } catch (UsageStats.UsageStatsUnavailableException e) {
            mReporter.e("Usage stats are not available", e);
        }
        // Verbosity is read from the raw args because parseOptions skips --verbose without
        // recording it.
        mServer = MirrorServer.start(options, null, isVerbose(args), null);
        // On Ctrl-C the JVM runs this hook, which stops the server while the main thread is still
        // blocked on await.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        mStopRequested.await();
        // After this returns, System.exit in main runs the hook as well, and mStopped turns that
        // second stop into a no-op.
        stop();
        return 0;
    }

    private void stop() {
        // compareAndSet makes the check and the set one atomic step, so the main thread and the
        // hook racing still stop the server once.
        if (mStopped.compareAndSet(false, true)) {
            mServer.stop();
            if (mUsageStats != null) {
                mUsageStats.dispose();
            }
        }
    }

    /**
     * Starts the licence check, which runs now and then daily; when it finds the user expired, it
     * says why and calls stop.
     */
    public static void stopWhenExpired(final Reporter reporter, final Runnable stop) {
        UserCheck.initAndSchedulePolling(user -> {
            if (user.isExpired()) {
                reporter.e("Mirror stops: " + whyExpired(user));
                stop.run();
            }
        });
    }

    private static String whyExpired(User user) {
        // Checked in this order, so a user who is both a problem user and a trial user gets the
        // problem text. For example, a refused stored licence gives "there is a problem with your
        // licence (LicenseDoesntExist)."
        if (user.isProblemUser()) {
            return "there is a problem with your licence (" + user.getAsProblemUser().getProblem() + ").";
        } else if (user.isTrialUser()) {
            return "your trial has ended.";
        }
        return "your licence has expired.";
    }

    private static boolean isVerbose(String[] args) {
        for (String arg : args) {
            if (arg.equals("--verbose")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paths are made absolute, since the server compares files by their paths.
     */
    static MirrorOptions parseOptions(String[] args) {
        String androidHome = null;
        File project = null;
        String projectId = null;
        File manifest = null;
        LinkedHashSet<String> resPaths = new LinkedHashSet<>();
        LinkedHashSet<String> assetsPaths = new LinkedHashSet<>();
        DexManager dexManager = NoDexManager.INSTANCE;
        Optional<String> compileSdk = Optional.absent();
        // Every option except --verbose takes the next argument as its value, whatever it looks
        // like: "--project --res" sets the project to a directory named "--res".
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--verbose")) {
                continue;
            }
            // An option in last position with no value fails here, for example args that end in
            // "--res".
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("Missing value for " + arg);
            }
            String value = args[++i];
            // Single-valued options keep their last occurrence. --dex-dir and --apk replace one
            // another, so the later of the two wins, and with neither the server gets
            // NoDexManager.
            switch (arg) {
                case "--android-home": androidHome = absolute(value).getPath(); break;
                case "--project": project = absolute(value); break;
                case "--project-id": projectId = value; break;
                case "--manifest": manifest = absolute(value); break;
                // Repeated --res or --assets values collapse when their absolute paths are equal,
                // keeping the order first given.
                case "--res": resPaths.add(absolute(value).getPath()); break;
                case "--assets": assetsPaths.add(absolute(value).getPath()); break;
                case "--dex-dir": dexManager = new SingleDexManager(absolute(value)); break;
                case "--apk": dexManager = new ExtractFromApkDexManager(absolute(value)); break;
                case "--compile-sdk": compileSdk = Optional.of(value); break;
                default: throw new IllegalArgumentException("Unknown option " + arg);
            }
        }
        if (androidHome == null || project == null || resPaths.isEmpty()) {
            throw new IllegalArgumentException("--android-home, --project and --res are required");
        }
        // Defaults: the manifest is AndroidManifest.xml in the project dir, and the id is the
        // project dir's own name, so "--project /work/demo" gives the id "demo".
        manifest = manifest != null ? manifest : new File(project, "AndroidManifest.xml");
        projectId = projectId != null ? projectId : project.getName();

        List<ScreenDirConfig.ResNamePair> resNamePairs = new ArrayList<>();
        for (String res : resPaths) {
            resNamePairs.add(new ScreenDirConfig.ResNamePair(new File(res), ScreenDirConfig.MAIN_DIR_NAME));
        }
        ScreenDirConfig screenDirConfig = new ScreenDirConfig(new ArrayList<String>(), resNamePairs,
                Collections.<File>emptyList());
        // Sandbox options are absent, and the options get their own Reporter, separate from
        // mReporter.
        return new MirrorOptions(androidHome, projectId, project.getPath(), manifest.getPath(), compileSdk,
                dexManager, assetsPaths, new LinkedHashSet<String>(), resPaths, new LinkedHashSet<String>(),
                screenDirConfig, Optional.<SandboxOptions>absent(), new Reporter());
    }

    private static File absolute(String path) {
        // Resolves against the JVM's working directory and does not normalise "." or ".."
        // segments.
        return new File(path).getAbsoluteFile();
    }
}
