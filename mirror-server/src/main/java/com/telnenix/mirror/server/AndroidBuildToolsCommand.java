/*
 * Locates an Android build-tools executable under the SDK's build-tools directory while a command
 * is being constructed, so subclasses get a resolved path from getCmdPath. The search tries the
 * requested build-tools version first, then a fixed list of versions newest first, then any
 * subdirectory, each step passing both the Unix and Windows command names to
 * PathUtils.getCmdFilePath. If every step comes back null, construction throws
 * BuildToolsNotFoundException.
 */
package com.telnenix.mirror.server;

import java.io.File;

import org.apache.commons.io.FileUtils;

public abstract class AndroidBuildToolsCommand extends Command {

    private final String mCmdPath;

    public AndroidBuildToolsCommand(String cmdNix, String cmdWindows,
                                    boolean verbose, String androidHome,
                                    String buildToolsVersion, Reporter reporter)
            throws BuildToolsNotFoundException {
        super(verbose, reporter);
        // Resolving here means an instance never exists without a command path.
        mCmdPath = findCmdPath(cmdNix, cmdWindows, reporter, androidHome,
                buildToolsVersion);
    }

    public String getCmdPath() {
        return mCmdPath;
    }

    private String findCmdPath(String cmdNix, String cmdWindows, Reporter reporter, String androidHome, String buildToolsVersion) throws BuildToolsNotFoundException {
        String cmdPath = null;

        File buildToolsDir =
                FileUtils.getFile(androidHome, "build-tools");

        // A null version skips straight to the back-up search.
        if (buildToolsVersion != null) {

            // Spaces become underscores before the version is used as a directory name, so "a b"
            // becomes "a_b".
            buildToolsVersion = buildToolsVersion.replace(' ', '_');

            File targetBuildToolsDir1 = FileUtils.getFile(buildToolsDir, buildToolsVersion);
            // The second candidate uses the bundled name; for versions without a mapping it is the
            // same directory as the first.
            File targetBuildToolsDir2 = FileUtils.getFile(buildToolsDir, getStudioBundledBuildToolsName(buildToolsVersion));
            cmdPath =
                    PathUtils.getCmdFilePath(reporter,
                            "Target build-tools failed to be retrieved. Trying to retrieve latest build-tools instead.",
                            cmdNix, cmdWindows, targetBuildToolsDir1, targetBuildToolsDir2);
        }


        // A null result from the targeted search falls back to findBackupCmdPath, and a null from
        // that also means not found.
        cmdPath =
                (cmdPath == null) ? findBackupCmdPath(buildToolsDir,
                        cmdNix, cmdWindows, reporter) : cmdPath;

        if (cmdPath != null) {
            return cmdPath;
        }

        throw new BuildToolsNotFoundException(cmdNix);
    }

    /**
     * Maps a build-tools version to the directory name used by the bundled build-tools.
     */
    private String getStudioBundledBuildToolsName(String buildToolsVersion) {
        // Only 20.0.0 and 19.0.3 have mapped names, so for example "21.0.0" is returned unchanged.
        if (buildToolsVersion.equals("20.0.0")) {
            return "android-4.4W";
        } else if (buildToolsVersion.equals("19.0.3")) {
            return "android-4.4.2";
        } else {
            return buildToolsVersion;
        }
    }

    private String findBackupCmdPath(File buildToolsDir, String cmdNix, String cmdWindows,
                                      Reporter reporter) {
        // Without the build-tools directory there is nothing to scan, so this logs an error and
        // returns null.
        if (!buildToolsDir.exists() || !buildToolsDir.isDirectory()) {
            reporter.e(buildToolsDir.getAbsolutePath() + " does not exist; " +
                    cmdNix + " cannot be found.");
            return null;
        }

        // Listed newest first, with each bundled directory name placed right after the version it
        // maps from.
        String[] buildToolVersions =
                new String[] {"21.1.1", "21.1.0", "21.0.2", "21.0.1", "21.0.0",
                        "20.0.0", "android-4.4W",
                        "19.1.0",
                        "19.0.3", "android-4.4.2",
                        "19.0.2",
                        "19.0.1", "19.0.0", "18.1.1", "18.1.0", "18.0.1", "17.0.0"};
        File[] buildToolDirs = new File[buildToolVersions.length];
        for (int i = 0; i < buildToolVersions.length; i++) {
            buildToolDirs[i] = FileUtils.getFile(buildToolsDir, buildToolVersions[i]);
        }

        String cmdPath =
                PathUtils.getCmdFilePath(reporter,
                        "Latest build-tools failed be retrieved. " +
                        "Trying to use other available build-tools as a back-up.",
                        cmdNix, cmdWindows, buildToolDirs);

        // As a last resort every subdirectory of build-tools is searched, in whatever order
        // listFiles returns them, which File does not guarantee.
        cmdPath =
                (cmdPath == null) ? PathUtils.getCmdFilePath(reporter, cmdNix, cmdWindows,
                        buildToolsDir.listFiles(FileFilters.directories)) : cmdPath;

        return cmdPath;
    }

    public static class BuildToolsNotFoundException extends ProjectConfigException {

        public BuildToolsNotFoundException(String cmd) {
            super(cmd + " cannot be found. Please install " +
                    "the latest version of Build-tools from the Android SDK Manager.");
        }
    }

}
