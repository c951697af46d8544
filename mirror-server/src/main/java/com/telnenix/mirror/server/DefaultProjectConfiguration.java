/*
 * Answers the server's questions about the project from MirrorOptions. Most getters hand back
 * option fields, or copies of its path sets as new lists. Paths under the metadata dir are built
 * fresh on each call from projectPath. The compile SDK version is fixed in the constructor, taken
 * from the options when given and otherwise from guessCompileSdkVersion, and it then decides the
 * android.jar path and the integer version. getFilesToWatch joins the option paths, the manifest,
 * the metadata dir and the dex manager's paths into one array.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.server.dex.DexManager;
import com.telnenix.mirror.util.Optional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

/**
 * The project configuration built from {@link MirrorOptions}. Mirror's own files live in the
 * metadata dir, {@code <project>/mirror}: generated files in {@code .gen}, caches in
 * {@code .gen/cache/<name>} and Mirror's own resources in {@code .res}.
 */
public class DefaultProjectConfiguration implements ProjectConfiguration {

    private static final String METADATA_DIR_NAME = "mirror";
    private static final String PLATFORM_DIR_PREFIX = "android-";

    private final MirrorOptions mOptions;
    /**
     * Not final, since the public guessCompileSdkVersion may set it again after construction.
     */
    private String mCompileSdkVersion;

    public DefaultProjectConfiguration(MirrorOptions options) throws ProjectConfigException {
        mOptions = options;
        // If guessing finds no platform, the ProjectConfigException leaves the constructor and no
        // configuration is made.
        if (options.compileSdkVersion.isPresent()) {
            mCompileSdkVersion = options.compileSdkVersion.get();
        } else {
            guessCompileSdkVersion();
        }
    }

    @Override
    public Reporter getReporter() {
        return mOptions.reporter;
    }

    @Override
    public String getAndroidJarPath() {
        // For version "21" this gives <androidHome>/platforms/android-21/android.jar, whether or
        // not that file exists.
        return FileUtils.getFile(getPlatformsDir(), PLATFORM_DIR_PREFIX + mCompileSdkVersion, "android.jar")
                .getAbsolutePath();
    }

    @Override
    public String getMirrorResPath() {
        return new File(getMetadataDir(), ".res").getAbsolutePath();
    }

    @Override
    public File getMirrorGenDir() {
        return new File(getMetadataDir(), ".gen");
    }

    @Override
    public DexManager getDexManager() {
        return mOptions.dexManager;
    }

    @Override
    public List<String> getResPaths() {
        // A new list each call, so callers can change it without touching the options.
        return new ArrayList<>(mOptions.resPaths);
    }

    @Override
    public List<String> getExplodedResPaths() {
        return new ArrayList<>(mOptions.explodedResPaths);
    }

    @Override
    public String getManifestPath() {
        return mOptions.manifestPath;
    }

    @Override
    public File getMetadataDir() {
        return new File(getProjectRoot(), METADATA_DIR_NAME);
    }

    /**
     * The res, exploded res, assets and exploded assets paths, the manifest, the metadata dir and
     * the dex manager's dirs or files.
     */
    @Override
    public String[] getFilesToWatch() {
        // The set drops a path given twice, e.g. in both resPaths and explodedResPaths, and keeps
        // first-seen order.
        Set<String> files = new LinkedHashSet<>();
        files.addAll(mOptions.resPaths);
        files.addAll(mOptions.explodedResPaths);
        files.addAll(mOptions.assetsPaths);
        files.addAll(mOptions.explodedAssetsPaths);
        files.add(getManifestPath());
        files.add(getMetadataDir().getAbsolutePath());
        for (File dexDirOrFile : getDexManager().getDirsOrFilesToWatch()) {
            files.add(dexDirOrFile.getAbsolutePath());
        }
        return files.toArray(new String[0]);
    }

    @Override
    public String getProjectId() {
        return mOptions.projectId;
    }

    @Override
    public File getProjectRoot() {
        return new File(mOptions.projectPath);
    }

    @Override
    public List<String> getAssetsPaths() {
        return new ArrayList<>(mOptions.assetsPaths);
    }

    @Override
    public List<String> getExplodedAssetsPaths() {
        return new ArrayList<>(mOptions.explodedAssetsPaths);
    }

    @Override
    public List<String> getAllAssetsPaths() {
        List<String> all = getAssetsPaths();
        all.addAll(mOptions.explodedAssetsPaths);
        return all;
    }

    @Override
    public String getCompileSdkVersion() {
        return mCompileSdkVersion;
    }

    @Override
    public int getCompileSdkVersionInt() {
        // A manifest value is not checked to be numeric, only that its platform dir holds
        // android.jar, so a non-digit version makes parseInt throw NumberFormatException.
        return Integer.parseInt(mCompileSdkVersion);
    }

    /**
     * Takes the manifest's target SDK when that platform is installed, else the highest installed
     * platform.
     */
    @Override
    public void guessCompileSdkVersion() throws ProjectConfigException {
        // A manifest that cannot be read is only logged; the search over installed platforms still
        // runs.
        String fromManifest = null;
        try {
            fromManifest = new XPathUtil().getStringValueFromXMLFile(
                    "//uses-sdk/@*[local-name()='targetSdkVersion']", getManifestPath());
        } catch (IOException | SAXException e) {
            getReporter().getMLogger().logToFile("Couldn't read the target SDK version from the manifest", e);
        }
        // The manifest value wins only when that platform actually has android.jar.
        if (fromManifest != null && isPlatformInstalled(fromManifest)) {
            mCompileSdkVersion = fromManifest;
            return;
        }

        int highest = -1;
        // listFiles gives null when the platforms dir is missing, which is treated as empty and so
        // ends in the exception below.
        File[] platforms = getPlatformsDir().listFiles(FileFilters.directories);
        for (File platform : platforms != null ? platforms : new File[0]) {
            // Only names of the form android-<digits> count, e.g. android-21 gives 21, while
            // android-L is skipped; a matching dir without android.jar is skipped too.
            String version = platform.getName().replaceFirst(PLATFORM_DIR_PREFIX, "");
            if (platform.getName().matches(PLATFORM_DIR_PREFIX + "\\d+") && isPlatformInstalled(version)) {
                highest = Math.max(highest, Integer.parseInt(version));
            }
        }
        // Still -1 when no platform qualified.
        if (highest < 0) {
            throw new ProjectConfigException("No Android platform is installed in "
                    + getPlatformsDir().getAbsolutePath()
                    + ". Please install one from the Android SDK Manager.");
        }
        mCompileSdkVersion = String.valueOf(highest);
    }

    private File getPlatformsDir() {
        return new File(mOptions.androidHome, "platforms");
    }

    /**
     * isFile fails both for a missing android.jar and for a directory by that name.
     */
    private boolean isPlatformInstalled(String version) {
        return FileUtils.getFile(getPlatformsDir(), PLATFORM_DIR_PREFIX + version, "android.jar").isFile();
    }

    @Override
    public File getTempAssetsDir() {
        return new File(getMirrorGenDir(), "mirror_temp_assets");
    }

    @Override
    public File getMirrorCacheDir(String name) {
        // e.g. "sandbox-classes" gives <project>/mirror/.gen/cache/sandbox-classes; the dir is not
        // created here.
        return FileUtils.getFile(getMirrorGenDir(), "cache", name);
    }

    @Override
    public ScreenDirConfig getScreenDirConfig() {
        return mOptions.screenDirConfig;
    }

    @Override
    public File getSandboxDexFile() {
        return new File(getMirrorGenDir(), "sandbox.dex");
    }

    @Override
    public File getSandboxClassesCacheDir() {
        return getMirrorCacheDir("sandbox-classes");
    }

    @Override
    public Optional<SandboxOptions> getSandboxOptions() {
        return mOptions.sandboxOptions;
    }
}
