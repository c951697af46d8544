/*
 * Handles a build producing one dex by copying only classes.dex from the dex directory into the
 * mirror.
 */
package com.telnenix.mirror.server.dex;

import com.telnenix.mirror.model.DexState;
import com.telnenix.mirror.server.ChangeMonitor;
import com.telnenix.mirror.server.ProjectConfiguration;

import java.io.File;
import java.io.IOException;

public class SingleDexManager extends AbstractDexManager {
    private static final String NAME = "SingleDexManager";

    public SingleDexManager(File dexDir) {
        super(dexDir);
    }

    @Override
    protected DexState copyDexFilesHelper(ProjectConfiguration config, ChangeMonitor.ChangeInformation info) throws IOException {
        // The change set is ignored; classes.dex is copied whenever it is newer than its mirror
        // copy, whichever file changed.
        return copyPrimaryDexFile(config);
    }

    // Always update to the single dex file
    @Override
    protected DexState copyDexFilesHelper(ProjectConfiguration config) throws IOException {
        return copyPrimaryDexFile(config);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
