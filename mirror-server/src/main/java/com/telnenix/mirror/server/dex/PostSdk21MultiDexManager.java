/*
 * Copies dex files from two sources into the mirror. The main dex directory's classes.dex keeps
 * its name, while dex files from the per-folder pre-dex directory are renumbered classes2.dex,
 * classes3.dex and so on. A full copy takes the primary dex and then every main dex file under the
 * pre-dex tree. An incremental copy takes each changed file that lies under either directory.
 * Numbers are assigned in the order folders are first seen and are remembered for the life of this
 * object.
 */
package com.telnenix.mirror.server.dex;

import com.telnenix.mirror.model.DexState;
import com.telnenix.mirror.server.ChangeMonitor;
import com.telnenix.mirror.server.FileCompressor;
import com.telnenix.mirror.server.ProjectConfiguration;
import com.telnenix.mirror.util.MirrorFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostSdk21MultiDexManager extends AbstractDexManager {
    private static final String NAME = "PostSdk21MultiDexManager";

    private final File mPreDexDir;
    /**
     * Maps a pre-dex folder name to its mirror dex number; entries are only ever added, so a
     * folder keeps its number across full and incremental copies made by this instance.
     */
    private Map<String, Integer> mPreDexToMirrorDexMap; // for quick retrieving of predex to mirrordex mapping

    public PostSdk21MultiDexManager(File dexDir, File preDexDir) {
        super(dexDir);

        mPreDexDir = preDexDir;
        mPreDexToMirrorDexMap = new HashMap<>();
    }

    @Override
    public Collection<File> getDirsOrFilesToWatch() {
        List<File> dexDirs = new ArrayList<>();
        dexDirs.add(mDexDir);
        dexDirs.add(mPreDexDir);
        // Both directories are watched, and the returned list is read-only.
        return Collections.unmodifiableList(dexDirs);
    }

    @Override
    public boolean isDex(File file) {
        // Accepts files under either directory, still subject to the main-dex filter.
        return (FileCompressor.isFileInDir(file, mDexDir) ||
                FileCompressor.isFileInDir(file, mPreDexDir)) &&
                MirrorFileUtils.mainDexFileFilter.accept(file);
    }

    @Override
    protected DexState copyDexFilesHelper(ProjectConfiguration config, ChangeMonitor.ChangeInformation info) throws IOException {
        DexState dexState = DexState.NO_CHANGE;
        // Every changed dex file is copied, and the result is MAIN_UPDATED if any single copy
        // changed the mirror.
        for (File changedFile : info.changedFiles) {
            if (isDex(changedFile) &&
                    copyMainDexFile(changedFile, getMirrorGenDexName(changedFile), config) == DexState.MAIN_UPDATED) {
                dexState = DexState.MAIN_UPDATED;
            }
        }

        return dexState;
    }

    @Override
    protected DexState copyDexFilesHelper(ProjectConfiguration config) throws IOException {
        // The primary dex is copied first, then the pre-dex files; if either step reports
        // MAIN_UPDATED, the whole result is MAIN_UPDATED.
        DexState dexState = copyPrimaryDexFile(config);

        if (copyPreDexFiles(config) == DexState.MAIN_UPDATED) {
            dexState = DexState.MAIN_UPDATED;
        }
        return dexState;
    }

    private DexState copyPreDexFiles(ProjectConfiguration config) throws IOException {
        DexState dexState = DexState.NO_CHANGE;
        // The first time folders are seen, their numbers follow the iteration order of
        // getMainDexFiles.
        for (File mainDexFile : MirrorFileUtils.getMainDexFiles(mPreDexDir)) {
            if (copyMainDexFile(mainDexFile, getMirrorGenDexName(mainDexFile), config) == DexState.MAIN_UPDATED) {
                dexState = DexState.MAIN_UPDATED;
            }
        }

        return dexState;
    }

    private String getMirrorGenDexName(File dex) {
        if (FileCompressor.isFileInDir(dex, mDexDir)) {
            // If dex file is from mDexDir the mirror copy is named classes.dex
            return "classes.dex";
        } else {
            /* If dex file is from mPreDexDir, the mirror copy is named with the corresponding number instead of
               the hashcode. For example, with numDexFiles = 3
               /build/intermediates/tmp/preDex/debug/classes-HashCodeOfJar1.jar/classes.dex will be mapped to classes2.dex
               /build/intermediates/tmp/preDex/debug/classes-HashCodeOfJar2.jar/classes.dex will be mapped to classes3.dex
            */
            String preDexFolderName = dex.getParentFile().getName();
            // A new folder gets size plus 2 because number 1 is held by classes.dex: with an empty
            // map the first folder becomes classes2.dex and the second classes3.dex, and a later
            // lookup of either returns its stored number.
            if (!mPreDexToMirrorDexMap.containsKey(preDexFolderName)) {
                mPreDexToMirrorDexMap.put(preDexFolderName, mPreDexToMirrorDexMap.size() + 2);
            }
            return "classes" + mPreDexToMirrorDexMap.get(preDexFolderName).toString() + ".dex";
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
