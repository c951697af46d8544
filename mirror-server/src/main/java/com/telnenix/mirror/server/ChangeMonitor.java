package com.telnenix.mirror.server;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

/**
 * Interface for classes which monitor changes in a file system.
 */
public interface ChangeMonitor {

    /**
     * Instructs this monitor (keeping in mind the place(s) it is watching for changes) to notify
     * the given listener once it detects a change.
     */
    void addListener(ChangeListener listener);

    /**
     * Watches the given directory using the filter, or a single file by name. The listener
     * receives file details, as with addListener(ChangeListener).
     */
    void addListener(ChangeListener listener, File file, FileFilter filter);

    /**
     * Adds a listener for the given file/directory that will be called at the end of a check
     * whenever any changes to the {@code monitoredFileOrDir} were observed during that check.
     * <p/>
     * Unlike {@link #addListener(ChangeListener)} and {@link #addListener(ChangeListener, File, FileFilter)},
     * the listener is notified without details about the changed files.
     */
    void addSpecializedListener(ChangeListener listener, File monitoredFileOrDir);

    void start();

    void stop();

    void pause();

    void resume();

    public static interface ChangeListener {
        void onChange(ChangeInformation changeInformation);
    }

    public static class ChangeInformation {
        public final List<File> changedFiles;
        public final List<File> deletedFiles;

        public ChangeInformation() {
            this(Collections.<File>emptyList(), Collections.<File>emptyList());
        }

        /**
         * The lists are wrapped, not copied, so later changes to the passed lists show through. A
         * null list throws NullPointerException.
         */
        public ChangeInformation(List<File> changed, List<File> deleted) {
            changedFiles = Collections.unmodifiableList(changed);
            deletedFiles = Collections.unmodifiableList(deleted);
        }

        public ChangeInformation appendChangedFiles(List<File> newFiles) {
            // union appends newFiles after the current list and keeps duplicates. This instance is
            // never changed; a new one is returned.
            List<File> newChanged = ListUtils.union(this.changedFiles, newFiles);
            return new ChangeInformation(newChanged, this.deletedFiles);
        }

        public ChangeInformation appendDeletedFiles(List<File> newFiles) {
            List<File> newDeleted = ListUtils.union(this.deletedFiles, newFiles);
            return new ChangeInformation(this.changedFiles, newDeleted);
        }
    }
}
