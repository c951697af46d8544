/*
 * Packs a directory tree into a zip archive and names each entry relative to the root, or to the
 * screen directory that holds it. The listing filter both picks the files and decides which
 * directories get walked. getScreenDirForFile, isFileInDir and getRelativePath work out
 * screen-directory membership and entry names, and FileFilters reuses isFileInDir to match files
 * against directories.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.util.MirrorFileUtils;
import com.telnenix.mirror.util.Optional;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class FileCompressor {
    /**
     * Compresses all files in the input directory.
     * @param filter
     *            If a directory is not accepted, then all files inside the directory also will not be
     *            accepted.
     */
    public static void compressFiles(File directory, File zipfile, FileFilter filter) throws IOException {
        // Passes no screen directories, so every entry is named relative to directory.
        compressFiles(directory, zipfile, filter, Collections.<File> emptyList());
    }

    /**
     * Walks the tree depth first, using the deque as a stack. A file inside one of screenDirs is
     * named relative to that screen directory instead of rootDir, and the screen directory itself
     * gets no entry. Example: with root /p and screen dir /p/s, the file /p/s/a/b.xml becomes the
     * entry a/b.xml; without screenDirs it would be s/a/b.xml.
     */
    public static void compressFiles(File rootDir, File zipfile, FileFilter filter, List<File> screenDirs)
                    throws IOException {
        // listFiles applies this filter to directories too, so a rejected directory is never
        // pushed and nothing under it is read.
        FileFilter newFilter = MirrorFileUtils.and(filter, FileFilters.noMirrorCacheFiles);
        URI rootDirUri = rootDir.toURI();
        Deque<File> queue = new ArrayDeque<File>();
        queue.push(rootDir);

        OutputStream out = new FileOutputStream(zipfile);
        // res always holds the outermost stream opened so far. The finally block therefore closes
        // the zip stream, which finishes the archive and closes the file, or just the file stream
        // if the zip stream was never created.
        Closeable res = out;
        try {
            ZipOutputStream zout = new ZipOutputStream(out);
            res = zout;
            while (!queue.isEmpty()) {
                rootDir = queue.pop();
                for (File file : rootDir.listFiles(newFilter)) {
                    Optional<File> screenDirOfFile = getScreenDirForFile(file, screenDirs);
                    URI base = screenDirOfFile.isPresent() ? screenDirOfFile.get().toURI() : rootDirUri;
                    String name = getRelativePath(file, base);
                    if (file.isDirectory()) {
                        queue.push(file);
                        if (!screenDirs.contains(file)) {
                            // Zip marks directory entries with a trailing slash, and File.toURI
                            // usually adds one already for an existing directory.
                            name = name.endsWith("/") ? name : name + "/";
                            zout.putNextEntry(new ZipEntry(name));
                        }
                    } else {
                        zout.putNextEntry(new ZipEntry(name));
                        FileUtils.copyFile(file, zout);
                        zout.closeEntry();
                    }
                }
            }
        } finally {
            res.close();
        }
    }

    public static void generateErrorFile(File targetDir, String errMsg) throws IOException {
        File errFile = new File(targetDir, "jimu_resource_err.txt");
        PrintWriter errWriter = new PrintWriter(errFile);

        try {
            errWriter.println(errMsg);
            errWriter.flush();
        } finally {
            errWriter.close();
        }
    }

    public static Optional<File> getScreenDirForFile(File file, Collection<File> screenDirs) {
        for (File screenDir : screenDirs) {
            if (isFileInDir(file, screenDir)) {
                return Optional.of(screenDir);
            }
        }
        return Optional.absent();
    }

    public static String getRelativePath(File file, File base) {
        return getRelativePath(file, base.toURI());
    }

    public static String getRelativePath(File file, URI base) {
        return base.relativize(file.toURI()).getPath();
    }

    /**
     * Returns false when dir is not a directory or the check throws. A missing file is judged by
     * path text alone, while an existing one must also pass FileUtils.directoryContains.
     */
    public static boolean isFileInDir(File file, File dir) {
        try {
            if (!dir.isDirectory()) {
                return false;
            }
            if (!file.exists()) {
                return isFileInDirInternal(file, dir);
            } else {
                // This is much slower and causes a file to be access:
                return isFileInDirInternal(file, dir) && FileUtils.directoryContains(dir, file);
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Appending the separator stops /a/bc from matching dir /a/b, and it means a directory never
     * matches itself.
     */
    private static boolean isFileInDirInternal(File file, File dir) {
        if (dir.isDirectory()) {
            String path = dir.getAbsolutePath();
            path = path.endsWith(File.separator) ? path : (path + File.separator);
            return file.getAbsolutePath().startsWith(path);
        } else {
            return false;
        }
    }

    public static boolean isFileInDir(File file, String dirPath) {
        return isFileInDir(file, new File(dirPath));
    }
}
