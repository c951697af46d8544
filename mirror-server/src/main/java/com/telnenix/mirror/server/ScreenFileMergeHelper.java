package com.telnenix.mirror.server;

import com.telnenix.mirror.util.Optional;
import com.telnenix.mirror.util.Pair;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Provides functionalities for screen file comparison and merging
 */
public class ScreenFileMergeHelper {
    /** Ordered list of screen directories for a project, highest priority first */
    private final List<File> mOrderedScreenDirsForCurrentVariant;

    private final Reporter mReporter;

    /**
     *
     * @param screenDirsForCurrentVariant Ordered list of screen directories for the current project
     */
    ScreenFileMergeHelper(List<File> screenDirsForCurrentVariant, Reporter reporter) {
        // Stored as given; priority comes only from the list order, highest first.
        mOrderedScreenDirsForCurrentVariant = screenDirsForCurrentVariant;
        mReporter = reporter;
    }

    /**
     * Retrieves a list of the screen files, based on the merged result of all screen directories.
     *
     * @return  List of screen files from all screen directories according to their priority.
     *          If a screen file (with the same relative path) appears in more than one dir,
     *          only the one in the dir that comes first in the ordered list is included.
     */
    List<File> getScreenFilesInMergedResultOfScreenDirs() {
        List<File> mergedResult = new ArrayList<>();
        HashSet<String> finalScreenPaths = new HashSet<>();

        // Higher-priority dirs are walked first, so the first file seen for a relative path wins.
        for (File screenDir : mOrderedScreenDirsForCurrentVariant) {
            // Relative paths are computed against this URI, so the same relative path in two dirs
            // compares equal.
            final URI screenDirUri = screenDir.toURI();
            if (!screenDir.exists()) {
                continue;
            }
            if (!screenDir.isDirectory()) {
                mReporter.e(screenDir.getAbsolutePath() + " is not a directory. " +
                        "Consider to delete the file or " + "move it to \"mirror/main\".");
                continue;
            }

            // Recursive, so files in subfolders are keyed by their full relative path, not only
            // their name.
            Collection<File> files = FileUtils.listFiles(screenDir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
            for (File file : files) {
                final String relativePath = FileCompressor.getRelativePath(file, screenDirUri);
                if (!finalScreenPaths.contains(relativePath)) {
                    mergedResult.add(file);
                    finalScreenPaths.add(relativePath);
                }
            }
        }
        return mergedResult;
    }

    /**
     * Returns a list of changed screen files that we should send to client: those that still
     * exist and are not overridden by a file with the same relative path in a screen dir
     * of higher priority.
     */
    List<File> getFilesToSendFromChangedFile(List<File> changedFiles) {
        List<File> filesToSend = new ArrayList<>();
        for (File file : changedFiles) {
            // Files outside every screen dir are dropped.
            Optional<File> screenDir = FileCompressor.getScreenDirForFile(file,
                    mOrderedScreenDirsForCurrentVariant);
            if (screenDir.isPresent()) {
                Optional<File> overridingFile = findOverridingScreen(file, screenDir.get());
                // A file that no longer exists is not sent, even when nothing overrides it.
                if (file.exists() && !overridingFile.isPresent()) {
                    // The file exists and is not overridden by a higher-priority screen file
                    filesToSend.add(file);
                }
            }
        }
        return filesToSend;
    }

    /**
     * Given a list of deleted files, this method figures out two things:
     * 1. The relative paths (within the screen folder) that the client should delete, because
     *    no other screen dir provides a file with the same relative path.
     * 2. The files of lower priority that were overridden by a deleted file and now take effect,
     *    which should be sent to the client.
     *
     * Deleted files that are themselves overridden by a higher-priority file are ignored.
     */
    Pair<List<String>, List<File>> getFilesToDeleteAndFilesToSendFromDeletedFiles(List<File> deletedFiles) {
        List<String> filesToDelete = new ArrayList<>();
        List<File> filesToSend = new ArrayList<>();
        for (File file : deletedFiles) {
            Optional<File> screenDir = FileCompressor.getScreenDirForFile(file,
                    mOrderedScreenDirsForCurrentVariant);
            if (screenDir.isPresent()) {

                // Overriding and overridden files are looked up on disk as it is now, after the
                // deletion.
                Optional<File> overridingFile = findOverridingScreen(file, screenDir.get());
                if (overridingFile.isPresent()) {
                    // The overriding file stays in effect, so nothing changes on the client.
                } else {
                    //The screen file is deleted and won't be loaded
                    Optional<File> overriddenFile = findOverriddenScreen(file, screenDir.get());
                    if (overriddenFile.isPresent()) {
                        // The deleted file has overridden another file, which now becomes effective
                        filesToSend.add(overriddenFile.get());
                    } else {
                        // No file is loaded for the same relative path, so we should be able to delete
                        // the same file in client
                        String fileToDelete = FileCompressor.getRelativePath(file, screenDir.get());
                        filesToDelete.add(fileToDelete);
                    }
                }
            }
        }
        return new Pair<>(filesToDelete, filesToSend);
    }

    /**
     * Find if there is a screen file with the same relative path in a screen dir that comes
     * before the given screen dir (in higher priority).
     *
     * @param file Input file
     * @param screenDir The screen dir of the input file
     * @return the overriding screen file, or absent if there is none
     */
    private Optional<File> findOverridingScreen(File file, File screenDir) {
        String relativePath = FileCompressor.getRelativePath(file, screenDir);
        // Converted to platform separators before being joined with each dir below.
        relativePath = FilenameUtils.separatorsToSystem(relativePath);
        for (File dir : mOrderedScreenDirsForCurrentVariant) {
            final File overridingScreen = new File(dir, relativePath);
            // File.equals compares paths, so screenDir must have the same form as the entries in
            // the list.
            if (dir.equals(screenDir)) {
                // Only dirs before the file's own dir can override it
                return Optional.absent();
            }

            if (overridingScreen.exists()) {
                return Optional.of(overridingScreen);
            }
        }

        // Also reached when screenDir is not in the list at all.
        return Optional.absent();
    }

    /**
     * Find if there is a screen file with the same relative path in a screen dir that comes
     * after the given screen dir (in lower priority).
     * Used by method {@link #getFilesToDeleteAndFilesToSendFromDeletedFiles(java.util.List)}
     *
     * @param file Input file
     * @param screenDir The screen dir of the input file
     * @return the overridden screen file, or absent if there is none
     */
    private Optional<File> findOverriddenScreen(File file, File screenDir) {
        String relativePath = FileCompressor.getRelativePath(file, screenDir);
        relativePath = FilenameUtils.separatorsToSystem(relativePath);
        // Becomes true at the file's own dir; the first existing file after it, the nearest
        // lower-priority one, is returned.
        boolean isOverridden = false;
        for (File dir : mOrderedScreenDirsForCurrentVariant) {
            final File overriddenScreen = new File(dir, relativePath);
            if (dir.equals(screenDir)) {
                // Only dirs after the file's own dir are overridden by it
                isOverridden = true;
                continue;
            }
            if (isOverridden && overriddenScreen.exists()) {
                return Optional.of(overriddenScreen);
            }
        }

        return Optional.absent();
    }
}
