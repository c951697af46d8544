/*
 * Identifies main dex files, meaning names that start with "classes" and end with ".dex", such as
 * classes.dex or classes2.dex. The combined filter is built once and used both to scan a directory
 * tree and to test a bare file name.
 */
package com.telnenix.mirror.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Mirror file utility functions.
 */
public class MirrorFileUtils {

    public static final IOFileFilter mainDexFileFilter = FileFilterUtils.asFileFilter(
            and(new PrefixFileFilter("classes"),
                    new SuffixFileFilter(".dex")));

    public static FileFilter and(final FileFilter left, final FileFilter right) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Short-circuits, so right is not consulted when left rejects the file.
                return left.accept(file) && right.accept(file);
            }
        };
    }

    public static Collection<File> getMainDexFiles(File dexDir) {
        // TrueFileFilter as the directory filter makes the listing descend into every
        // subdirectory.
        return FileUtils.listFiles(dexDir, mainDexFileFilter, TrueFileFilter.INSTANCE);
    }

    public static boolean isMainDexFileName(String filename) {
        // The prefix and suffix filters look only at the name, so the file does not have to exist.
        return mainDexFileFilter.accept(new File(filename));
    }
}
