/*
 * Copies every main dex file from the single dex directory into the mirror under its own file
 * name, so classes.dex, classes2.dex and the rest keep their names.
 */
package com.telnenix.mirror.server.dex;

import com.telnenix.mirror.model.DexState;
import com.telnenix.mirror.server.ChangeMonitor;
import com.telnenix.mirror.server.ProjectConfiguration;
import com.telnenix.mirror.util.MirrorFileUtils;

import java.io.File;
import java.io.IOException;

public class PreSdk21MultiDexManager extends AbstractDexManager {
    private static final String NAME = "PreSdk21MultiDexManager";

    public PreSdk21MultiDexManager(File dexDir) {
        super(dexDir);
    }

    @Override
    protected DexState copyDexFilesHelper(ProjectConfiguration config, ChangeMonitor.ChangeInformation info) throws IOException {
        DexState dexState = DexState.NO_CHANGE;
        // Only changed files passing isDex are copied, and any one that updates the mirror makes
        // the result MAIN_UPDATED.
        for (File changedFile : info.changedFiles) {
            if (isDex(changedFile) &&
                    copyMainDexFile(changedFile, changedFile.getName(), config) == DexState.MAIN_UPDATED) {
                dexState = DexState.MAIN_UPDATED;
            }
        }

        return dexState;
    }

    @Override
    protected DexState copyDexFilesHelper(ProjectConfiguration config) throws IOException {
        DexState dexState = DexState.NO_CHANGE;
        // A full copy walks all main dex files in the directory, not just classes.dex, and reports
        // MAIN_UPDATED if any of them was newer than its mirror copy.
        for (File mainDexFile : MirrorFileUtils.getMainDexFiles(mDexDir)) {
            if (copyMainDexFile(mainDexFile, mainDexFile.getName(), config) == DexState.MAIN_UPDATED) {
                dexState = DexState.MAIN_UPDATED;
            }
        }
        return dexState;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
