/*
 * Represents a project with no dex output: a stateless singleton that watches nothing, recognises
 * no file as dex and reports no primary dex.
 */
package com.telnenix.mirror.server.dex;

import com.telnenix.mirror.model.DexState;
import com.telnenix.mirror.server.ChangeMonitor;
import com.telnenix.mirror.server.MirrorDir;
import com.telnenix.mirror.server.ProjectConfiguration;
import com.telnenix.mirror.util.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

public class NoDexManager implements DexManager {
    private static final String NAME = "NoDexManager";
    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private NoDexManager() {}
    public static final NoDexManager INSTANCE = new NoDexManager();

    @Override
    public Optional<File> getPrimaryDexContainingRClasses(ProjectConfiguration config) {
        // The result is absent rather than a path, so callers must check for presence before using
        // it.
        return Optional.absent();
    }

    @Override
    public boolean hasDex() {
        return false;
    }

    @Override
    public void cleanWatchedDexes() throws IOException {
        // do nothing
    }

    @Override
    public Collection<File> getDirsOrFilesToWatch() {
        return Collections.emptyList();
    }

    @Override
    public boolean isDex(File file) {
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Returns NONE, which differs from NO_CHANGE, so callers can tell a project without dex from
     * one whose dex simply did not change.
     */
    @Override
    public DexState copyAllDexFiles(ProjectConfiguration config, MirrorDir metadata) {
        // Clean out any dex files from mirror/gen
        MirrorDir.clearMirrorGenDexFiles(config);

        // The project is not dex based, so there is no dex state change.
        return DexState.NONE;
    }

    /**
     * Incremental updates leave mirror files untouched; only the full copy clears them.
     */
    @Override
    public DexState updateChangedDexFiles(ProjectConfiguration config, MirrorDir metadata, ChangeMonitor.ChangeInformation info) {
        // No dex to update.
        return DexState.NONE;
    }
}
