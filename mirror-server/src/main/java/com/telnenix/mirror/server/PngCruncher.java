package com.telnenix.mirror.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Crunches PNGs from resource directories into cache directories using aapt.
 */
public class PngCruncher {
  /**
   * outDirs must hold one dir per input res dir, in the same order, as getUniquePngCacheResDirs
   * builds them. Every out dir is prepared before aapt runs.
   */
  public static void crunch(List<File> inResDirs, List<File> outDirs, AaptCommand aaptCommand)
      throws IOException {
    for (File outdir : outDirs) {
      initOutResRoot(outdir);
    }

    aaptCommand.crunchPngs(inResDirs, outDirs); // may take a while on first run.
  }

  /**
   * Makes sure that outResRoot is a directory.
   * Deletes any non-png files beneath outResRoot.
   */
  private static void initOutResRoot(File outResRoot) throws IOException {
    if (!outResRoot.exists()) {
      FileUtils.forceMkdir(outResRoot);
      return;
    }

    // An existing directory keeps its PNGs. A plain file at that path is replaced by an empty
    // directory.
    if (outResRoot.isDirectory()) {
      // Empty out if there are loose files.
      deleteNonPngFiles(outResRoot);
    } else {
      // Replace out.
      FileUtils.forceDelete(outResRoot);
      FileUtils.forceMkdir(outResRoot);
    }
  }

  private static void deleteNonPngFiles(File outResRoot) throws IOException {
    SuffixFileFilter pngSuffix = new SuffixFileFilter(".png", IOCase.INSENSITIVE);
    NotFileFilter nonPngSuffixFilter = new NotFileFilter(pngSuffix);
    // Recurses into all subdirectories. The suffix match ignores case, so ".PNG" files are kept
    // too.
    Collection<File> files = FileUtils
        .listFiles(outResRoot, nonPngSuffixFilter, TrueFileFilter.INSTANCE);

    for (File f : files) {
      FileUtils.forceDelete(f);
    }
  }

  public static List<File> getUniquePngCacheResDirs(List<File> inResRoots, ProjectConfiguration config) {
    List<File> result = new ArrayList<>(inResRoots.size());
    File root = config.getMirrorCacheDir("crunched-pngs");
    for (int i = 0; i < inResRoots.size(); i++) {
      // Cache dirs are named by index, e.g. three roots give crunched-pngs/0, /1 and /2.
      // Reordering the roots changes which cache each one uses.
      File dir = FileUtils.getFile(root, Integer.toString(i));
      result.add(dir);
    }
    return result;
  }
}
