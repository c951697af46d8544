/*
 * Builds the FileFilter instances that choose what goes into packs, from fixed name rules and from
 * change, config and directory data, and combines them with or and MirrorFileUtils.and.
 * File.listFiles applies these filters one directory level at a time, so a filter must also accept
 * each directory on the path to a wanted file. changedFiles does this by accepting any directory
 * that contains a changed file.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.util.MirrorFileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class FileFilters {
    public static final FileFilter directories = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    public static final FileFilter noTempFiles = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String name = file.getName();
            // Hidden names, editor backups and swap files count as temporary, as do two fixed
            // working names.
            boolean isTemp = name.startsWith(".") || name.startsWith("#") || name.endsWith("~")
                            || name.endsWith(".swp") || name.equals("mirror_temp_assets")
                            || name.equals("deleted_files_for_jimu.txt");
            // .res and .gen start with a dot but are kept: .gen is accepted, while .idea or notes~
            // are rejected.
            return !isTemp || name.equals(".res") || name.equals(".gen");
        }
    };

    public static final FileFilter noMirrorGeneratedFiles = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String name = file.getName();
            // Dex files count as generated only when their parent directory is named .gen, and the
            // same holds for sandbox.dex.
            boolean isGeneratedDex =
                            MirrorFileUtils.mainDexFileFilter.accept(file) && file.getParentFile().getName().equals(".gen");
            boolean isSandboxDex = name.equals("sandbox.dex") && file.getParentFile().getName().equals(".gen");
            boolean isMeta = name.equals("header") ||
                            name.equals("resources.ap_") ||
                            name.equals("Manifest.java") ||
                            name.equals("R.java") ||
                            name.equals("R.txt") ||
                            name.equals("jimu_resource_err.txt") ||
                            isGeneratedDex || isSandboxDex;
            return !isMeta;
        }
    };

    public static FileFilter updatedMetaFiles(final ChangeCombo changeCombo, final FileFilter dexFilter) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                boolean mainDexAccepted = dexFilter.accept(file);
                boolean sandboxDexAccepted = changeCombo.sandboxDexChanged() && "sandbox.dex".equals(name);
                String[] resFilenames = new String[] { "resources.ap_", "Manifest.java", "R.java", "R.txt",
                                "jimu_resource_err.txt" };
                boolean resAccepted = changeCombo.resChanged() && ArrayUtils.contains(resFilenames, name);
                // header and the .gen directory are always accepted, so listFiles descends into
                // .gen. sandbox.dex and the resource outputs pass only when the matching change
                // flag is set.
                return resAccepted ||
                                mainDexAccepted ||
                                sandboxDexAccepted ||
                                name.equals("header") ||
                                name.equals(".gen");
            }
        };
    }

    public static FileFilter changedFiles(final Collection<File> changedFiles) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                // This name is accepted in every directory, whether or not it changed.
                if (file.getName().equals("deleted_files_for_jimu.txt")) {
                    return true;
                }
                for (File changedFile : changedFiles) {
                    // Here file plays the directory, so a directory is accepted when some changed
                    // file lies inside it. Example: with /p/s/a.xml changed, /p/s is accepted
                    // while listing /p, and a.xml then matches by equals.
                    if (FileCompressor.isFileInDir(changedFile, file) || (changedFile.equals(file))) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public static FileFilter deltaPackFilter(final ChangeCombo changeCombo, List<File> changedFiles, FileFilter dexFilter) {
        // A file passes if it changed or if updatedMetaFiles lets it through.
        return or(changedFiles(changedFiles), updatedMetaFiles(changeCombo, dexFilter));
    }

    public static FileFilter fullPackFilter(final Collection<File> mergedScreens, File genDir) {
        // Keeps the merged-screen entries, the directories holding them and everything in genDir,
        // then drops temporary names from all of these.
        return MirrorFileUtils.and(or(changedFiles(mergedScreens), mirrorGenFiles(genDir)), noTempFiles);
    }

    public static FileFilter mirrorGenFiles(final File genDir) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The equals check is needed because isFileInDir never counts a directory as
                // inside itself.
                return file.equals(genDir) || FileCompressor.isFileInDir(file, genDir);
            }
        };
    }

    /**
     * Rejects the readme in the metadata directory and the reserved directories: any directory
     * named as a possible variant, wherever it sits, plus the generated and resource directories.
     * Plain files with those names still pass, and the config is read again on every accept call.
     */
    public static FileFilter userDefinedFilesInMirrorDir(final ProjectConfiguration config) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                File mirrorDir = config.getMetadataDir();
                boolean isReserved = file.equals(new File(mirrorDir, MirrorDir.README_FILE_NAME)) ||
                                (file.isDirectory() &&
                                 (config.getScreenDirConfig().getPossibleVariantNames().contains(file.getName()) ||
                                         file.equals(config.getMirrorGenDir()) ||
                                         file.equals(new File(config.getMirrorResPath())) ||
                                         file.equals(new File(mirrorDir, "res")) ||
                                         file.equals(new File(mirrorDir, "gen"))));
                return !isReserved;
            }
        };
    }

    public static FileFilter or(final FileFilter left, final FileFilter right) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Short-circuits, so right is not consulted once left accepts.
                return left.accept(file) || right.accept(file);
            }
        };
    }

    public static FileFilter noMirrorCacheFiles = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Separators are normalized so the same substring test works on Windows paths; it
            // matches the segment anywhere in the path.
            String path = pathname.getPath().replace(File.separatorChar, '/');
            boolean isCache = path.contains("mirror/.gen/cache");
            return !isCache;
        }
    };
}
