/*
 * Keeps an ordered list of resource directories with the variant name for each one. It answers
 * whether a layout file comes from a library res dir, and whether it is overridden by a file with
 * the same relative path in a res dir listed earlier. The multi-flavor constructor keeps only
 * existing, distinct dirs and makes sure "main" is a variant name. The single-path constructor
 * sets up a single "main" dir.
 */
package com.telnenix.mirror.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class ScreenDirConfig {

    public static final String MAIN_DIR_NAME = "main";

    private final boolean mSupportsMultiFlavor;
    private final List<String> mPossibleVariantNames;
    private final List<File> mResDirs;
    private final List<String> mVariantNames;
    private final List<File> mLibResDirs;

    public ScreenDirConfig(List<String> possibleVariantNames,
                           List<ResNamePair> resNamePairs,
                           List<File> libResDirs) {
        // The caller's list is changed in place, so it must support add.
        if (!possibleVariantNames.contains(MAIN_DIR_NAME)) {
            possibleVariantNames.add(MAIN_DIR_NAME);
        }

        mPossibleVariantNames = Collections.unmodifiableList(possibleVariantNames);

        List<File> resDirs = new ArrayList<>();
        List<String> variantNames = new ArrayList<>();

        // Only existing dirs are kept, and a repeated dir keeps its first variant name, e.g. pairs
        // (a,"debug"),(a,"free") give resDirs [a] and variantNames ["debug"].
        for (ResNamePair pair : resNamePairs) {
            if (pair.res.exists() && !resDirs.contains(pair.res)) {
                resDirs.add(pair.res);
                variantNames.add(pair.variantName);
            }
        }
        // "main" may be added here without a matching dir. From this point, positions in
        // variantNames and resDirs no longer line up one to one.
        if (!variantNames.contains(MAIN_DIR_NAME)) {
            variantNames.add(MAIN_DIR_NAME);
        }

        // Local libs always put in main set
        for (File res : libResDirs) {
            if (res.exists() && !resDirs.contains(res)) {
                resDirs.add(res);
                variantNames.add(MAIN_DIR_NAME);
            }
        }

        mResDirs = Collections.unmodifiableList(resDirs);
        mVariantNames = Collections.unmodifiableList(variantNames);
        // Holds every library dir passed in, including ones skipped above as missing or already
        // listed.
        mLibResDirs = Collections.unmodifiableList(libResDirs);
        mSupportsMultiFlavor = true;
    }

    public ScreenDirConfig(String resPath) {
        mPossibleVariantNames = Collections.singletonList(MAIN_DIR_NAME);
        mResDirs = Collections.singletonList(new File(resPath));
        mVariantNames = Collections.singletonList(MAIN_DIR_NAME);
        mSupportsMultiFlavor = false;
        mLibResDirs = Collections.emptyList();
    }

    public List<String> getPossibleVariantNames() {
        return mPossibleVariantNames;
    }

    public List<String> getVariantNames() {
        return mVariantNames;
    }

    /**
     * Removes repeated names and keeps first-seen order, e.g. [debug, main, main] becomes [debug,
     * main].
     */
    public List<String> getVariantNameSetList() {
        List<String> nameSet = new ArrayList<>();
        for (String name : mVariantNames) {
            if (!nameSet.contains(name)) {
                nameSet.add(name);
            }
        }
        return nameSet;
    }

    public boolean isFromLib(File layout) {
        return mLibResDirs.contains(getResDirFromLayout(layout));
    }

    /**
     * @param layout File in res folder, e.g. build/intermediates/merge/debug/layout/foo.xml
     * @return true if there's a layout file with same path, but located in a overriding res folder
     */
    public boolean hasOverridingLayout(File layout) {
        File resOfLayout = getResDirFromLayout(layout);
        String relativePath = FileCompressor.getRelativePath(layout, resOfLayout);
        relativePath = FilenameUtils.separatorsToSystem(relativePath);
        // Only res dirs listed before the layout's own res dir can override it.
        for (File dir : mResDirs) {
            File overridingLayout = new File(dir, relativePath);

            if (dir.equals(resOfLayout)) {
                return false;
            } else if (overridingLayout.exists()) {
                return true;
            }
        }
        return false;
    }

    public File getResDirFromLayout(File layout) {
        // The layout is taken to sit exactly two levels below its res dir, as in
        // res/layout/foo.xml.
        return layout.getParentFile().getParentFile();
    }

    public List<File> getResDirs() {
        return mResDirs;
    }

    public boolean supportsMultiFlavor() {
        return mSupportsMultiFlavor;
    }

    public static class ResNamePair {
        final File res;
        final String variantName;

        public ResNamePair(File res, String variantName) {
            this.res = res;
            this.variantName = variantName;
        }
    }
}
