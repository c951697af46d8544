package com.telnenix.mirror.server;

import com.telnenix.mirror.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;

/**
 * Class to handle everything associated with packaging resources into resources.ap_
 */
public class ResourcePackager {

  /** Name of the packaged resources file produced by Aapt. */
  public static final String PACKAGE_NAME = "resources.ap_";

  private MLogger mMLogger;
  private File mMergedResDir;

  private ProjectConfiguration mConfig;
  private AaptCommand mAapt;
  private final Reporter mReporter;


  public ResourcePackager(ProjectConfiguration config, AaptCommand aapt, Reporter reporter,
      File mergedResDir) {
    mConfig = config;
    mAapt = aapt;
    mMLogger = new MLogger(reporter);
    mReporter = reporter;
    mMergedResDir = mergedResDir;
  }

  /**
   * 1. Transform layouts.
   * 2. Crunch PNGs.
   * 3. Have Aapt Compile and Package it.
   * @param changeCombo Represents the different resources that have changed.
   * @param initialProcess True iff this is the first time an action is being done. Note that in
   *               this case, the change combo may have nothing changed in it.
   * @return The result of Aapt Package.
   */
  public ProcessResult packageResources(ChangeCombo changeCombo, boolean initialProcess)
      throws IOException {

    // The layout transform and PNG crunch must run before setupAapt, because their output dirs are
    // passed to aapt as priority res roots.
    File transformedResRoot = transformToolsAttrsInLayouts(changeCombo);

    List<File> pngCacheResDirs = crunchPngs(changeCombo, initialProcess);

    // Used for aapt here, and later when setting up aapt.
    List<File> priorityResRoots = ListUtils.union(
        Collections.singletonList(transformedResRoot), pngCacheResDirs);
    setupAapt(changeCombo, priorityResRoots);

    // A clean result is returned unchanged. Otherwise, stderr is rewritten to strip the temp
    // layout root.
    ProcessResult processResult = mAapt.packageResNoCrunching();
    if(processResult.wasSuccessfulWithNoErrors()) {
      return processResult;
    }

    // An error occurred on package.
    return cleanLayoutErrors(processResult, transformedResRoot);
  }

  protected File transformToolsAttrsInLayouts(ChangeCombo changeCombo) {
    // If merged-resources changed, transform the layouts of the merged resources.
    List<File> resRoots;
    // The merged dir is used only when it changed and was given. Otherwise the project's res paths
    // are used.
    if (changeCombo.mergedResChanged() && mMergedResDir != null) {
      resRoots = Collections.singletonList(mMergedResDir);
    } else {
      resRoots = pathsToFiles(mConfig.getResPaths());
    }

    LayoutTransformer transformer = new LayoutTransformer(resRoots);
    return transformer.processLayouts();
  }

  /**
   * Returns the PNG cache directories for the project's resource directories, crunching into
   * them first on the initial process or when PNGs changed.
   * Returns an empty list if merged resources changed and there is a merged dir.
   */
  protected List<File> crunchPngs(ChangeCombo changeCombo, boolean initialProcess)
      throws IOException {
    // When merged resources changed and there is a merged dir, no PNG caches are used. Aapt then
    // sees the transformed layouts, the merged dir and the Mirror resources.
    if (changeCombo.mergedResChanged() && mMergedResDir != null) {
      return Collections.emptyList();
    }

    List<File> resRootsToCrunch = pathsToFiles(
        ListUtils.union(mConfig.getResPaths(), mConfig.getExplodedResPaths()));

    List<File> pngCacheResDirs =
        PngCruncher.getUniquePngCacheResDirs(resRootsToCrunch, mConfig);

    // Crunching runs only on the first process or after a PNG change. Otherwise the existing cache
    // dirs are reused as they are.
    if (initialProcess || changeCombo.pngChanged()) {
      mReporter.i("Crunching PNGs, this may take a while if you've never used Mirror with this project...");
      PngCruncher.crunch(resRootsToCrunch, pngCacheResDirs, mAapt);
    }

    return pngCacheResDirs;
  }

  protected List<File> pathsToFiles(List<String> resPaths) {
    List<File> resDirs = new ArrayList<>(resPaths.size());
    for (String path : resPaths) {
      resDirs.add(new File(path));
    }
    return resDirs;
  }

  /**
   * Take the erroneous stderr output and remove the temp layouts path and line number if present.
   */
  private ProcessResult cleanLayoutErrors(ProcessResult original, File layoutsRoot) {
    StringBuilder newStderr = new StringBuilder();
    String rootPath = layoutsRoot.getAbsolutePath();
    int rootPathLen = rootPath.length();
    newStderr.append("Resource errors:");
    for (String line : StringUtils.lines(original.stderr)) {
      // Example with root "/tmp/t": "/tmp/t/layout/a.xml:12: error" becomes "layout/a.xml:12:
      // error" (the +1 drops the separator), then "layout/a.xml: error".
      if (line.startsWith(rootPath)) {
        // remove rootpath, to make it much easier to read
        String cleanLine = line.substring(rootPathLen + 1);

        // Strip the first ":<number>" part.
        cleanLine = cleanLine.replaceFirst(":\\d+", "");

        newStderr.append('\n').append(cleanLine);
      } else {
        newStderr.append('\n').append(line);
      }
    }

    return new ProcessResult(original.exitCode, original.stdout, newStderr.toString());
  }

  private void setupAapt(ChangeCombo changeCombo, List<File> priorityResRoots) {
    // The compile SDK guess is refreshed only when the manifest changed. A failure is only logged
    // to file, and packaging continues.
    if (changeCombo.manifestChanged()) {
      try {
        mConfig.guessCompileSdkVersion();
      } catch (ProjectConfigException e) {
        mMLogger.logToFile(e.getMessage());
      }
    }

    mAapt.setManifestPath(mConfig.getManifestPath());
    mAapt.setOutputDir(mConfig.getMirrorGenDir());
    mAapt.setAndroidJarPath(mConfig.getAndroidJarPath());

    setupResForAapt(changeCombo.mergedResChanged(), priorityResRoots);
    setupAssetsPathForAapt(changeCombo.assetsChanged());
  }

  /**
   * Paths are passed in this order: priority roots, then either the merged dir or the original and
   * exploded res paths, and the Mirror res path last.
   */
  private void setupResForAapt(boolean mergedResChanged, List<File> priorityResRoots) {
    List<String> extraPaths = new ArrayList<>();

    // Use crunched pngs and transformed layouts (if there were any).
    for (File root : priorityResRoots) {
      extraPaths.add(root.getAbsolutePath());
    }

    // Final paths. Only add original paths if merged resources didn't change or there is no merged
    // dir.
    if (mergedResChanged && mMergedResDir != null) {
      extraPaths.add(mMergedResDir.getAbsolutePath());
    } else {
      extraPaths.addAll(mConfig.getResPaths());
      extraPaths.addAll(mConfig.getExplodedResPaths());
    }

    // Always include Mirror resources.
    extraPaths.add(mConfig.getMirrorResPath());

    mAapt.setResPaths(extraPaths);
  }

  private void setupAssetsPathForAapt(boolean hasAssetsChanged) {
    boolean aaptSupportsMultipleAssets = mAapt.supportsMultiAssets();
    boolean isMultiAssets = mConfig.getAllAssetsPaths().size() > 1;
    // With a single assets path, or an aapt that takes several, the paths are passed directly.
    // Only otherwise are they merged into a temp dir.
    if (aaptSupportsMultipleAssets || !isMultiAssets) {
      mAapt.setAssetsPaths(mConfig.getAllAssetsPaths());
    } else {
      // aapt doesn't support multiple assets dirs, so put all assets together and send that
      String mergedAssetsPath = recreateMergedAssets(hasAssetsChanged);
      mAapt.setAssetsPaths(Collections.singletonList(mergedAssetsPath));
    }
  }

  /**
   * @return Path for the one combined assets directory
   */
  private String recreateMergedAssets(boolean hasAssetsChanged) {
    File tempAssetsDir = mConfig.getTempAssetsDir();

    try {
      // Unchanged assets reuse the existing merged dir. Changed assets delete it first, so files
      // removed from the sources don't linger.
      if (tempAssetsDir.exists()) {
        if (hasAssetsChanged) {
          // delete to get rid of removed files
          FileUtils.deleteDirectory(tempAssetsDir);
        } else {
          return tempAssetsDir.getAbsolutePath();
        }
      }
      FileUtils.forceMkdir(tempAssetsDir);
      // copyDir never overwrites, so when a name exists in several assets paths, the file from the
      // earliest path wins.
      for (String assetPath : mConfig.getAllAssetsPaths()) {
        File assetDir = new File(assetPath);
        if (assetDir.exists() && assetDir.isDirectory()) {
          copyDir(assetDir, tempAssetsDir);
        }
      }
      return tempAssetsDir.getAbsolutePath();
    } catch (IOException e) {
      // Only the first assets path is used on failure. This method runs only with more than one
      // path, so index 0 exists.
      mMLogger.logToFile("Couldn't create temporary assets directory."
              + "Only the assets for the main project will be used.", e);
      // If there is an exception, just use main path for assets
      return mConfig.getAllAssetsPaths().get(0);
    }
  }

  /**
   * Recursively copies fromDir into toDir, skipping files that already exist in toDir.
   */
  public static void copyDir(File fromDir, File toDir)
      throws IOException {
    // Subdirectories are merged into existing destination dirs rather than replacing them.
    for (File file : fromDir.listFiles()) {
      File destFile = new File(toDir, file.getName());
      if (file.isDirectory()) {
        FileUtils.forceMkdir(destFile);
        copyDir(file, destFile);
      } else {
        if (!destFile.exists()) {
          FileUtils.copyFile(file, destFile);
        }
      }
    }
  }
}
