/*
 * Obtains dex files by unpacking them from a single APK archive instead of a build directory. The
 * APK itself is the only watched file, and any change to it triggers a full copy. That copy clears
 * the mirrored dex files, recreates an empty extract directory in the cache, unzips the main dex
 * entries into it and copies each one to the mirror. The extracted classes.dex serves as the
 * primary dex for every copy.
 */
package com.telnenix.mirror.server.dex;

import com.telnenix.mirror.Events;
import com.telnenix.mirror.model.DexState;
import com.telnenix.mirror.server.ChangeMonitor;
import com.telnenix.mirror.server.MirrorDir;
import com.telnenix.mirror.server.ProjectConfiguration;
import com.telnenix.mirror.util.MirrorFileUtils;
import com.telnenix.mirror.util.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ExtractFromApkDexManager implements DexManager {

    private final File mApk;

    public ExtractFromApkDexManager(File apk) {
        mApk = apk;
    }

    @Override
    public Optional<File> getPrimaryDexContainingRClasses(ProjectConfiguration config) {
        // The primary dex is read from the extract cache, so it only exists after copy has
        // unpacked the archive.
        File folder = getApkExtractDir(config);
        File primaryDex = new File(folder, "classes.dex");
        return Optional.of(primaryDex);
    }

    @Override
    public boolean hasDex() {
        return true;
    }

    @Override
    public void cleanWatchedDexes() throws IOException {
        // Cleaning deletes the APK file itself, since that is the watched entry.
        if (mApk.exists()) {
            FileUtils.forceDelete(mApk);
        }
    }

    @Override
    public Collection<File> getDirsOrFilesToWatch() {
        return Collections.singleton(mApk);
    }

    @Override
    public boolean isDex(File file) {
        // Only the exact APK path counts as dex; files inside the archive are never reported.
        return mApk.equals(file);
    }

    @Override
    public String getName() {
        return "ExtractFromApkDexManager";
    }

    @Override
    public DexState copyAllDexFiles(ProjectConfiguration config, MirrorDir metadata) {
        return copy(config,metadata);
    }

    @Override
    public DexState updateChangedDexFiles(ProjectConfiguration config, MirrorDir metadata, ChangeMonitor.ChangeInformation info) {
        // Changes to any other file are ignored, and a change to the APK redoes the whole
        // extraction.
        if (info.changedFiles.contains(mApk)) {
            return copy(config, metadata);
        }

        return DexState.NO_CHANGE;
    }

    private DexState copy(ProjectConfiguration config, MirrorDir metadata) {
        DexState dexState = DexState.NO_CHANGE;
        boolean successful = false;
        try {
            // Mirror dex files are cleared on every run, whereas AbstractDexManager clears them
            // only when the manager name changes, so entries from a previous archive cannot
            // survive.
            MirrorDir.clearMirrorGenDexFiles(config);

            File apkExtractDir = getApkExtractDir(config);
            // The extract directory is created when absent and emptied otherwise, so each run
            // works only with the current archive's entries.
            if (!apkExtractDir.exists()) {
                FileUtils.forceMkdir(apkExtractDir);
            } else {
                FileUtils.cleanDirectory(apkExtractDir);
            }

            extractDexFiles(mApk, apkExtractDir);
            Collection<File> dexFiles = MirrorFileUtils.getMainDexFiles(apkExtractDir);
            File primaryDex = getPrimaryDexContainingRClasses(config).get();
            for (File dex : dexFiles) {
                // Each entry keeps its own file name in the mirror; for example, an extracted
                // classes2.dex is mirrored as classes2.dex.
                AbstractDexManager.copyDexFileToMirror(dex, dex.getName(), primaryDex, config);
            }

            // MAIN_UPDATED is reported once extraction and copying complete, whatever each
            // individual copy returned.
            dexState = DexState.MAIN_UPDATED;
            metadata.cleanupSandbox();
            successful = true;
        } catch (Throwable t) {
            config.getReporter().getMLogger().logToFile("Failed to copy dex file", t);
        } finally {
            // The finish event is posted on every call, including failures, and successful tells
            // the two apart.
            Events.getEventBus().post(new Events.CopyDexFinishedEvent(config.getProjectId(), successful));
        }
        return dexState;
    }

    private File getApkExtractDir(ProjectConfiguration config) {
        // Extraction happens in a cache subdirectory named apk-extract, supplied by the
        // configuration.
        return config.getMirrorCacheDir("apk-extract");
    }

    private void extractDexFiles(File apk, File destDir) throws IOException {
        ZipFile zipFile = new ZipFile(apk);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String filename = entry.getName();
                // Only entries whose names pass the main-dex name check are written, each into the
                // destination directory under its entry name; other archive contents are skipped.
                if (MirrorFileUtils.isMainDexFileName(filename)) {
                    try (InputStream is = zipFile.getInputStream(entry);
                         FileOutputStream os = new FileOutputStream(new File(destDir, filename))) {
                        IOUtils.copy(is, os);
                    }
                }
            }
        } finally {
            // Closing in finally releases the archive even if an entry fails to copy.
            zipFile.close();
        }
    }
}
