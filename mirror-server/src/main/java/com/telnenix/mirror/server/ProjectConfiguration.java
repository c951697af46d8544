package com.telnenix.mirror.server;

import com.telnenix.mirror.server.dex.DexManager;
import com.telnenix.mirror.util.Optional;

import java.io.File;
import java.util.List;

/**
 * Interface defining the one stop shop for information about Project configs.
 */
public interface ProjectConfiguration {

  Reporter getReporter();

  String getAndroidJarPath();

  String getMirrorResPath();

  File getMirrorGenDir();

  DexManager getDexManager();

  List<String> getResPaths();

  List<String> getExplodedResPaths();

  String getManifestPath();

  File getMetadataDir();

  String[] getFilesToWatch();

  String getProjectId();

  File getProjectRoot();

  List<String> getAssetsPaths();

  List<String> getExplodedAssetsPaths();

  /**
   * When aapt can't take several assets dirs, ResourcePackager merges these paths into one. The
   * first entry is the fallback if merging fails.
   */
  List<String> getAllAssetsPaths();

  /** Returns the compile sdk version. */
  String getCompileSdkVersion();

  /** Returns the compile sdk version as an integer. */
  int getCompileSdkVersionInt();

  /** Guess the compile sdk version. */
  void guessCompileSdkVersion() throws ProjectConfigException;

  File getTempAssetsDir();

  /**
   * The argument names a subfolder of the cache dir, e.g. "crunched-pngs".
   */
  File getMirrorCacheDir(String name);

  ScreenDirConfig getScreenDirConfig();

  File getSandboxDexFile();

  File getSandboxClassesCacheDir();

  Optional<SandboxOptions> getSandboxOptions();
}
