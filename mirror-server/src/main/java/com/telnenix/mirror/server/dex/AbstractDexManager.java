/*
 * Provides the shared copy pipeline for dex managers that read dex files from one build directory.
 * copyAllDexFiles and updateChangedDexFiles both go through updateDexFiles. That method clears
 * previously mirrored dex files when the manager name recorded in the header differs from this
 * one, then calls one of the two copyDexFilesHelper overloads that subclasses implement.
 * Subclasses choose which files to copy and under which mirror names, and pass each one through
 * copyMainDexFile and copyDexFileToMirror, which copy only when the destination is missing or
 * older. A MAIN_UPDATED result cleans the metadata sandbox and posts a finish event.
 */
package com.telnenix.mirror.server.dex;

import com.telnenix.mirror.Events;
import com.telnenix.mirror.model.DexState;
import com.telnenix.mirror.server.ChangeMonitor;
import com.telnenix.mirror.server.DexFixer;
import com.telnenix.mirror.server.FileCompressor;
import com.telnenix.mirror.server.MirrorDir;
import com.telnenix.mirror.server.ProjectConfiguration;
import com.telnenix.mirror.util.MirrorFileUtils;
import com.telnenix.mirror.util.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

public abstract class AbstractDexManager implements DexManager {

    /**
     * Build directory holding the dex output; every path test and primary-dex lookup in this class
     * is relative to it.
     */
    protected final File mDexDir;

    protected AbstractDexManager(File dexDir) {
        mDexDir = dexDir;
    }

    @Override
    public boolean hasDex() {
        return true;
    }

    @Override
    public Optional<File> getPrimaryDexContainingRClasses(ProjectConfiguration config) {
        // The primary dex is always classes.dex in the dex directory, and the result is present
        // even if that file does not exist yet.
        return Optional.of(new File(mDexDir, "classes.dex"));
    }

    @Override
    public boolean isDex(File file) {
        // A file counts as dex only when it lies under the dex directory and also passes the
        // main-dex filter, so other files in that directory are ignored.
        return FileCompressor.isFileInDir(file, mDexDir) &&
                MirrorFileUtils.mainDexFileFilter.accept(file);
    }

    @Override
    public void cleanWatchedDexes() throws IOException {
        // Watched directories are emptied but kept, while watched plain files are deleted
        // outright; missing entries are skipped, so the call also works before anything has been
        // built.
        for (File dir : getDirsOrFilesToWatch()) {
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    FileUtils.cleanDirectory(dir);
                } else {
                    FileUtils.forceDelete(dir);
                }
            }
        }
    }

    @Override
    public Collection<File> getDirsOrFilesToWatch() {
        return Collections.singleton(mDexDir);
    }

    @Override
    public DexState copyAllDexFiles(ProjectConfiguration config, MirrorDir metadata) {
        // A null change set selects the full-copy helper in updateDexFiles.
        return updateDexFiles(config, metadata, null);
    }

    @Override
    public DexState updateChangedDexFiles(ProjectConfiguration config, MirrorDir metadata, ChangeMonitor.ChangeInformation info) {
        return updateDexFiles(config, metadata, info);
    }

    protected DexState updateDexFiles(ProjectConfiguration config, MirrorDir metadata, ChangeMonitor.ChangeInformation info) {
        // Starts at NO_CHANGE so a failure before any copy reports no update.
        DexState dexState = DexState.NO_CHANGE;
        boolean successful = false;
        try {
            Optional<String> lastUpdateDexManagerName = metadata.getDexManagerNameFromHeader();
            // An absent or different manager name in the header clears the mirror dex files before
            // copying; with the same name, existing copies are kept and only newer sources are
            // copied over them.
            if (!lastUpdateDexManagerName.isPresent() ||
                !lastUpdateDexManagerName.get().equals(getName())) {
                MirrorDir.clearMirrorGenDexFiles(config);
            }

            if (info == null) {
                dexState = copyDexFilesHelper(config);
            } else {
                dexState = copyDexFilesHelper(config, info);
            }

            // Only cleanup emulator sandbox if main dex was copied
            if (dexState == DexState.MAIN_UPDATED) {
                metadata.cleanupSandbox();
            }
            successful = true;
        } catch (Throwable t) {
            config.getReporter().getMLogger().logToFile("Failed to copy dex file", t);
        } finally {
            // The event is posted only when the main dex changed, and it carries whether the whole
            // step finished; for example, a copy that succeeded followed by a failing sandbox
            // cleanup posts with successful false.
            if (dexState == DexState.MAIN_UPDATED) {
                // dex updated
                Events.getEventBus().post(new Events.CopyDexFinishedEvent(config.getProjectId(), successful));
            }
        }
        return dexState;
    }

    protected DexState copyMainDexFile(File dexFile, String mirrorGenDexName, ProjectConfiguration config) throws IOException {
        // get() is called without a presence check; the override in this class always returns a
        // value.
        File primaryDexContainingRClasses = getPrimaryDexContainingRClasses(config).get();

        return copyDexFileToMirror(dexFile, mirrorGenDexName, primaryDexContainingRClasses, config);
    }

    public static DexState copyDexFileToMirror(File dexFile, String mirrorGenDexName, File primaryDexContainingRClasses, ProjectConfiguration config) throws IOException {
        File destinationFile = new File(config.getMirrorGenDir(), mirrorGenDexName);
        // Naming the mirror file itself as the source is refused with an error message and
        // reported as NO_CHANGE.
        if (dexFile.equals(destinationFile)) {
            config.getReporter().e("Dex path should point to a build location, " +
                    "specifying the existing dex file in the mirror directory will not allow for updating.");
        } else if (!destinationFile.exists() || FileUtils.isFileNewer(dexFile, destinationFile)) {
            config.getReporter().i("Copying " + dexFile.getName() + " to mirror directory...");
            // The destination is written by DexFixer.updateDex rather than by a plain file copy;
            // it also receives the primary dex and the compile SDK version.
            DexFixer.updateDex(dexFile, destinationFile, primaryDexContainingRClasses,
                    config.getCompileSdkVersionInt());
            return DexState.MAIN_UPDATED;
        }

        return DexState.NO_CHANGE;
    }

    protected DexState copyPrimaryDexFile(ProjectConfiguration config) throws IOException {
        // Returns NO_CHANGE when classes.dex has not been built yet, rather than failing.
        File primaryDex = new File(mDexDir, "classes.dex");
        if (primaryDex.exists()) {
            return copyMainDexFile(primaryDex, "classes.dex", config);
        }
        return DexState.NO_CHANGE;
    }

    /**
     * Incremental variant: receives the change set and decides which of the changed files to copy.
     */
    protected abstract DexState copyDexFilesHelper(ProjectConfiguration config, ChangeMonitor.ChangeInformation info) throws IOException;

    /**
     * Full variant: copies every relevant dex file, whatever has changed.
     */
    protected abstract DexState copyDexFilesHelper(ProjectConfiguration config) throws IOException;
}
