/*
 * Keeps the log files with a given prefix in one directory as a list ordered newest first.
 * Messages are appended to the newest file, and a new timestamped file is started once that one
 * reaches the size limit. Loading the directory and creating a file both trim the list to maxLogs,
 * deleting the oldest files from disk.
 */
package com.telnenix.mirror.server;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;

/**
 * Maintains a rotating set of logs in a directory.
 */
public class LogSet {
    private final List<File> mLogs;
    private final File mLogDir;
    private final String mLogPrefix;
    private final int mMaxLogs;
    private final long mMaxLogBytes;

    public LogSet(File logDir, String logPrefix, int maxLogs, long maxLogBytes) {
        mLogDir = logDir;
        mLogPrefix = logPrefix;
        mMaxLogs = maxLogs;
        mMaxLogBytes = maxLogBytes;
        // A null directory filter limits the listing to logDir itself, without its subdirectories.
        Collection<File> logFiles = FileUtils.listFiles(logDir, new PrefixFileFilter(logPrefix), null);
        mLogs = new ArrayList<File>(logFiles);
        sortByAge(mLogs);
        removeOldLogs(mLogs, maxLogs);
    }

    public void logString(String msg) throws IOException, NoLogFileException {
        File currentLog = getCurrentLog();
        // Appends rather than overwrites; the two newlines separate entries.
        FileUtils.write(currentLog, msg + "\n\n", true);
    }

    private File getCurrentLog() throws NoLogFileException {
        if (mLogs.isEmpty()) {
            try {
                return newLogFile();
            } catch (IOException e) {
                throw new NoLogFileException(e);
            }
        }

        File latest = mLogs.get(0);

        // Size is checked before writing, so a file can grow past the limit by one message.
        // Example: with a limit of 15360, a file at 15000 bytes takes a 2000-byte message and
        // reaches 17000, and the next call starts a new file.
        if (FileUtils.sizeOf(latest) < mMaxLogBytes) {
            return latest;
        }

        try {
            return newLogFile();
        } catch (IOException e) {
            // Log is too big but we couldn't make a new one. Write to it regardless.
            return latest;
        }
    }

    /**
     * Add an empty log file and remove older log files that
     * exceed mMaxLogs.
     */
    private File newLogFile() throws IOException {
        // Gives names such as errors-<yyMMddHHmmss>.txt.
        SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmss");
        String tag = fmt.format(new Date());
        String fileName = mLogPrefix + "-" + tag + ".txt";
        File newLog = new File(mLogDir, fileName);
        newLog.createNewFile();
        // Inserting at index 0 keeps the newest-first order that getCurrentLog and removeOldLogs
        // rely on.
        mLogs.add(0, newLog);
        removeOldLogs(mLogs, mMaxLogs);

        return newLog;
    }

    private static void removeOldLogs(List<File> ageSortedLogs, int maxLogs) {
        if (ageSortedLogs.size() > maxLogs) {
            // The tail is copied first because removeAll changes the list behind its own sublist
            // view. Example: with 22 logs and maxLogs 20, the files at positions 20 and 21 are
            // deleted.
            List<File> toDelete = new ArrayList<File>(
                    ageSortedLogs.subList(maxLogs, ageSortedLogs.size()));
            ageSortedLogs.removeAll(toDelete);
            for (File log : toDelete) {
                log.delete();
            }
        }
    }

    private static void sortByAge(List<File> files) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Latest first.
                return Long.compare(o2.lastModified(), o1.lastModified());
            }
        });
    }

    public static class NoLogFileException extends Exception {
        NoLogFileException(Throwable t) {
            super(t);
        }
    }
}
