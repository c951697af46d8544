/*
 * Defines the contract for a dex strategy: whether dex exists, which files or directories to watch
 * and which count as dex, clearing them, and copying all or only changed dex files into the mirror
 * with a resulting DexState.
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

public interface DexManager {
    Optional<File> getPrimaryDexContainingRClasses(ProjectConfiguration config);

    boolean hasDex();
    void cleanWatchedDexes() throws IOException;
    Collection<File> getDirsOrFilesToWatch();
    boolean isDex(File file);
    /**
     * The returned name is compared with the mirror header to detect a switch of strategy.
     */
    String getName();

    DexState copyAllDexFiles(ProjectConfiguration config, MirrorDir metadata);
    DexState updateChangedDexFiles(ProjectConfiguration config, MirrorDir metadata, ChangeMonitor.ChangeInformation info);
}
