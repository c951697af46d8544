/*
 * Resolves locations for the application: the app home is derived from where this class's code was
 * loaded, and the bin, samples, bundled APK and per-OS config directories are built from it.
 * Executable lookup picks the Windows or Unix filename, then probes an ordered list of candidate
 * directories and returns the first file that exists. When none is found it reports an error and
 * returns null. It also offers case-insensitive extension checks and a File-to-absolute-path
 * conversion.
 */
package com.telnenix.mirror.server;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Utility methods for working with files.
 */
public class PathUtils {
  public static final String MIRROR_APK_NAME = "Mirror-bundled.apk";

  public static String getCmdFilePath(Reporter reporter, String nixFilename, String windowsFilename,
      File... fallBackBinDirs) {
    // Passes no custom message, so a miss reports the default text listing every searched
    // directory.
    return getCmdFilePath(reporter, null, nixFilename, windowsFilename, fallBackBinDirs);
  }

  public static String getCmdFilePath(Reporter reporter, String customMsgIfNotFound,
      String nixFilename, String windowsFilename, File... fallBackBinDirs) {
    String filename;
    if (SystemUtils.IS_OS_WINDOWS) {
      filename = windowsFilename;
    } else {
      filename = nixFilename;
    }
    return getFilePathInBinDir(reporter, filename, customMsgIfNotFound, fallBackBinDirs);
  }

  public static String getFilePathInBinDir(Reporter reporter, String filename,
      String customMsgIfNotFound, File... fallBackBinDirs) {
    List<File> binDirs = getPossibleBinDirs(reporter, fallBackBinDirs);
    // Directories are tried in list order and the first existing file wins, so an app-bundled
    // binary shadows one in a fallback dir.
    for (File binDir : binDirs) {
      File file = FileUtils.getFile(binDir, filename);
      if (file.exists()) {
        return file.getAbsolutePath();
      }
    }
    // An error is already reported at this point, so callers only need to handle the null result.
    if (customMsgIfNotFound == null) {
      reporter.e(String.format("Couldn't find %s in all possible dirs:%s", filename, binDirs));
    } else {
      reporter.e(customMsgIfNotFound);
    }
    return null;
  }

  public static File getSamplesDir(Reporter reporter) {
    return FileUtils.getFile(getAppHome(reporter), "samples");
  }

  /**
   * @return The directory in which configuration files can be placed.
   * Across OS's should be considered the equivlent of the .mirror folder in unix-environments.
   */
  public static File getConfigDir(Reporter reporter) {
    String home = System.getProperty("user.home");
    // Without a home directory the app home is used instead, so config then lives next to the
    // install.
    if (home == null) {
      return getAppHome(reporter);
    }
    File prefsDir;
    if (SystemUtils.IS_OS_MAC_OSX) {
      prefsDir = FileUtils.getFile(home, "Library", "Preferences", "Mirror");
    } else if (SystemUtils.IS_OS_WINDOWS) {
      prefsDir = FileUtils.getFile(home, "AppData", "Roaming", "Mirror");
    } else if (SystemUtils.IS_OS_LINUX) {
      prefsDir = new File(home, ".mirror");
    } else {
      // Any OS other than these three fails immediately instead of falling back to a default
      // location.
      throw new IllegalStateException("Unsupported OS: " + SystemUtils.OS_NAME);
    }
    try {
      // Creates the directory and any missing parents on each call; on failure the error is
      // reported and the app home is returned instead.
      FileUtils.forceMkdir(prefsDir);
    } catch (IOException e) {
      reporter.e("Could not get config directory. Please contact support@vendor.example", e);
      return getAppHome(reporter);
    }
    return prefsDir;
  }

  /**
   * Locates the bundled APK relative to the app home, unlike the plugin variant below.
   */
  public static File getMirrorApkForGui(Reporter reporter) {
    File appHome = getAppHome(reporter);
    // On macOS the APK sits in the bundle's Resources dir; on other systems it is under lib.
    if (SystemUtils.IS_OS_MAC_OSX) {
      return FileUtils.getFile(appHome, "Resources", MIRROR_APK_NAME);
    }

    // Windows + Linux.
    return FileUtils.getFile(appHome, "lib", MIRROR_APK_NAME);
  }

  public static File getMirrorApkForPlugin(String pluginPath) {
    // Unlike the GUI variant, the APK is expected directly inside the plugin directory.
    return FileUtils.getFile(pluginPath, MIRROR_APK_NAME);
  }

  /**
   * @return Directory of executable binaries.
   */
  private static File getAppBinDir(Reporter reporter) {
    File appHome = getAppHome(reporter);
    // Every supported OS maps to ".", so this resolves to <appHome>/bin.
    String platformBinPath = getPlatformBinPath();
    return FileUtils.getFile(appHome, "bin", platformBinPath);
  }

  private static File getAppHome(Reporter reporter) {
    String decodedPath = getJarPath(reporter);
    // The app home is two levels above the code location, e.g. a jar at /opt/mirror/lib/app.jar
    // gives /opt/mirror.
    return FileUtils.getFile(decodedPath)
        .getParentFile()
        .getParentFile();
  }

  private static String getJarPath(Reporter reporter) {
    String jarPath = PathUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    String decodedPath = jarPath;
    try {
      // The URL path is percent-encoded (a space appears as %20), so it is decoded; if decoding
      // fails, the raw path is kept.
      decodedPath = URLDecoder.decode(jarPath, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      reporter.e("Could not decode jar path", e);
    }
    return decodedPath;
  }

  private static String getPlatformBinPath() {
    if (SystemUtils.IS_OS_WINDOWS) {
      return ".";
    } else if (SystemUtils.IS_OS_MAC_OSX) {
      return ".";
    } else if (SystemUtils.IS_OS_LINUX) {
      return ".";
    } else
      throw new IllegalStateException("Unsupported OS: " + SystemUtils.OS_NAME);
  }

  private static List<File> getPossibleBinDirs(Reporter reporter, File... fallBackDirs) {
    List<File> possibleDirs = new ArrayList<>();
    try {
      // Search order is the macOS bundle dir (macOS only), then the app bin dir, then the
      // fallbacks in the caller's order.
      if (SystemUtils.IS_OS_MAC_OSX) {
        possibleDirs.add(getMacOSDirInAppBundle(reporter));
      }
      possibleDirs.add(getAppBinDir(reporter));
    } catch (NullPointerException ignore) {}
    possibleDirs.addAll(Arrays.asList(fallBackDirs));
    return possibleDirs;
  }

  /**
   * @return macos folder path in OSX app bundle.
   */
  private static File getMacOSDirInAppBundle(Reporter reporter) {
    return new File(getAppHome(reporter), "MacOS");
  }

  public static boolean isAbsolute(String path) {
    return new File(path).isAbsolute();
  }

  public static boolean isJavaFile(File input) {
    return extensionMatches(input.getName(), "java");
  }

  private static boolean extensionMatches(String filename, String extension) {
    // The comparison ignores case, so "Main.KT" counts as a Kotlin file.
    return extension.equalsIgnoreCase(FilenameUtils.getExtension(filename));
  }

  public static boolean isKotlinFile(File input) {
    return isKotlinFile(input.getName());
  }

  public static boolean isKotlinFile(String filename) {
    return extensionMatches(filename, "kt");
  }

  static Collection<String> filesToPaths(Collection<File> files) {
    // Maps each file to its absolute path in a new collection, keeping the input's iteration
    // order.
    return CollectionUtils.collect(files, new Transformer<File, String>() {
      @Override
      public String transform(File input) {
        return input.getAbsolutePath();
      }
    });
  }
}
