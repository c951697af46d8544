package com.telnenix.mirror.server;

import com.telnenix.mirror.util.MirrorFileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * A file monitor using commons-io to watch changes under an Android project.
 */
public class AndroidProjectMonitor implements ChangeMonitor {

    private static final long DEFAULT_INTERVAL = 1000;
    private static final Logger LOGGER = Logger.getLogger(AndroidProjectMonitor.class.getName());
    private final ProjectConfiguration mConfig;
    private final Reporter mReporter;
    private final MLogger mMLogger;
    FileAlterationObserver[] mObservers;
    FileAlterationMonitor mMonitor;
    private boolean mIsRunning;

    /**
     * Constructor for file monitor.
     * <p/>
     * For each path listed in the "files-to-watch" configuration, it might be a file or a directory. It doesn't really
     * matter from the user's perspective. But the monitor only takes directories to monitor. So there are 3 cases:
     * <ol>
     * <li> the path points to a directory. In this case, we simply create a {@link FileAlterationObserver}. </li>
     * <li> the path points to a file. In this case, we create a {@link FileAlterationObserver} for the parent directory
     * with a filter that selects only the file given from the path. </li>
     * <li> the path points to a file, which doesn't exist at the moment. In this case, we create a {@link
     * FileAlterationObserver} for the parent directory of the file, using the general file filter. </li>
     * </ol>
     *
     * @param config configuration with info such as which directories to watch
     */
    public AndroidProjectMonitor(ProjectConfiguration config, Reporter reporter) {
        this(config, DEFAULT_INTERVAL, reporter);
    }

    /**
     * Relative entries are resolved against the project root. mObservers[i] always corresponds to
     * filesToWatch[i], and every observer is registered with the monitor before start(). A missing
     * path whose parent directory is also missing makes the constructor throw
     * IllegalArgumentException.
     */
    public AndroidProjectMonitor(ProjectConfiguration config, long interval, Reporter reporter) {
        mMonitor = new FileAlterationMonitor(interval);
        mConfig = config;
        mReporter = reporter;
        mMLogger = new MLogger(reporter);
        String[] filesToWatch = config.getFilesToWatch();
        mObservers = new FileAlterationObserver[filesToWatch.length];

        FileFilter filter = createFileFilter();
        // See this class's doc for what the following logic does.
        for (int i = 0; i < filesToWatch.length; ++i) {
            String path = filesToWatch[i];
            File file = PathUtils.isAbsolute(path) ? new File(path) : new File(config.getProjectRoot(), path);
            FileAlterationObserver ob;
            if (file.isDirectory()) {
                ob = createDirObserver(file, filter);
            } else if (file.exists()) {
                ob = createSingleFileObserver(file);
            } else {
                // Watching the parent with the general filter lets the file be seen once it is
                // created. Only the parent has to exist at this point.
                ob = createDirObserver(file.getParentFile(), filter);
            }
            mObservers[i] = ob;
            mMonitor.addObserver(ob);
        }
    }

    /**
     * Throws IllegalArgumentException unless the file is an existing directory, so every caller
     * fails early instead of watching nothing.
     */
    private FileAlterationObserver createDirObserver(File file, FileFilter filter) {
        if (!file.isDirectory()) {
            throw new IllegalArgumentException(file + " isn't a directory!");
        }
        if (!file.exists()) {
            throw new IllegalArgumentException(file + " doesn't exist!");
        }
        mReporter.d("Dir observer added: %s", file);
        return new FileAlterationObserver(file, filter);
    }

    /**
     * A file passes only if all three filters accept it: no mirror cache files, no temp files and
     * no mirror generated files.
     */
    private FileFilter createFileFilter() {
        return MirrorFileUtils.and(
                FileFilters.noMirrorCacheFiles, MirrorFileUtils.and(
                        FileFilters.noTempFiles, FileFilters.noMirrorGeneratedFiles)
        );
    }

    /**
     * Watches the parent directory, but the name filter lets only this file's events reach
     * listeners. The file itself need not exist, but its parent must.
     */
    private FileAlterationObserver createSingleFileObserver(File file) {
        File dir = file.getParentFile();
        FileFilter filter = new NameFileFilter(file.getName());
        mReporter.d("Single file observer added: %s", file);
        return createDirObserver(dir, filter);
    }

    private void reportDirsToWatch() {
        if (mConfig.getExplodedResPaths().size() > 0) {
            mReporter.i("\"res\" directories in exploded-aar:");
            printDirs(mConfig.getExplodedResPaths());
        }
        if (mConfig.getExplodedAssetsPaths().size() > 0) {
            mReporter.i("External asset dependencies:");
            printDirs(mConfig.getExplodedAssetsPaths());
        }
        mReporter.i("Directories/files to watch:");
        String[] dirsToWatch = mConfig.getFilesToWatch();
        for (String d : dirsToWatch) {
            printDir(d);
        }
        mReporter.i("Watching file changes...");
    }

    private void printDirs(Iterable<String> dirs) {
        for (String dir : dirs) {
            printDir(dir);
        }
    }

    private void printDir(String dirPath) {
        // Resolves paths the same way as the constructor, so the printed paths match what is
        // actually observed.
        File file = PathUtils.isAbsolute(dirPath) ? new File(dirPath) : new File(mConfig.getProjectRoot(), dirPath);
        mReporter.i(" - " + file.getAbsolutePath());
    }

    /**
     * Starts the file monitor.
     */
    @Override
    public synchronized void start() {
        // mIsRunning is set only after the monitor started, so a failed start leaves it false and
        // start() can be retried. The directories are reported only on success.
        if (!mIsRunning) {
            try {
                mMonitor.start();
                mIsRunning = true;
                reportDirsToWatch();
            } catch (Exception e) {
                mMLogger.logToFile("Problem starting file alteration monitor", e);
            }
        } else {
            mReporter.d("Ignore start() since it's already running");
        }
    }

    /**
     * Stops the file monitor.
     */
    @Override
    public synchronized void stop() {
        if (!mIsRunning) {
            mReporter.d("Ignore stop() since it's already not running");
        } else {
            try {
                mMonitor.stop();
                mIsRunning = false;
            } catch (IllegalStateException e) {
                String message = e.getMessage();
                // A monitor that is no longer running is treated as already stopped.
                if (message != null && message.contains("Monitor is not running")) {
                    mIsRunning = false;
                } else {
                    mMLogger.logToFile("Problem stopping file alteration monitor", e);
                }
            } catch (Exception e) {
                mMLogger.logToFile("Problem stopping file alteration monitor", e);
            }
        }
    }

    /**
     * Pauses the file monitor. Ignored if the monitor has been stopped.
     */
    @Override
    public synchronized void pause() {
        // Listeners pause the monitor from its own thread, which runs no check until the listener
        // returns. Stopping the monitor there would interrupt that thread (failing the processes it
        // waits for) and, once resumed, leave it polling beside a new thread. So pausing needs no
        // action, and resume() takes a new snapshot of the watched files.
        if (!mIsRunning) {
            mReporter.d("No point to pause the monitor if it has been stopped. I'll just ignore this call.");
        }
    }

    /**
     * Resumes the file monitor that was paused. Ignored if the monitor has been stopped.
     */
    @Override
    public synchronized void resume() {
        if (!mIsRunning) {
            mReporter.d("I won't resume the file monitor since it isn't paused anymore. " +
                    "Maybe it's stopped or started already.");
        } else {
            try {
                // Files written while paused become part of the snapshot, so they raise no events.
                for (FileAlterationObserver ob : mMonitor.getObservers()) {
                    ob.initialize();
                }
            } catch (Exception e) {
                mMLogger.logToFile("Problem resuming file alteration monitor", e);
            }
        }
    }

    @Override
    public void addListener(ChangeListener listener) {
        // Attaches only to the observers built in the constructor, not to those added later. Each
        // observer gets its own FileChangeListener, so the listener may be called once per
        // observer in the same check.
        for (FileAlterationObserver ob : mObservers) {
            ob.addListener(new FileChangeListener(listener, mReporter));
        }
    }

    @Override
    public void addListener(ChangeListener listener, File file, FileFilter filter) {
        // The filter applies only to a directory. A file is matched by its name alone, and a
        // missing file is treated as a file.
        FileAlterationObserver ob;
        if (file.isDirectory()) {
            ob = createDirObserver(file, filter);
        } else {
            ob = createSingleFileObserver(file);
        }
        ob.addListener(new FileChangeListener(listener, mReporter));
        mMonitor.addObserver(ob);
    }

    @Override
    public void addSpecializedListener(ChangeListener listener, File monitoredFileOrDir) {
        FileAlterationObserver observer;
        if (monitoredFileOrDir.isDirectory()) {
            // Only temp files are filtered here, so unlike the general filter, mirror cache and
            // generated files do trigger this listener.
            observer = createDirObserver(monitoredFileOrDir, FileFilters.noTempFiles);
        } else {
            observer = createSingleFileObserver(monitoredFileOrDir);
        }
        observer.addListener(new SpecializedListener(listener));
        mMonitor.addObserver(observer);
    }

    /**
     * Reports at most once per check, at onStop, and only if anything changed. The
     * ChangeInformation it passes is empty, with no file details.
     */
    public static class SpecializedListener implements FileAlterationListener {
        private boolean sawChanges;
        private ChangeListener wrapped;

        public SpecializedListener(ChangeListener wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public void onStart(FileAlterationObserver observer) {
            sawChanges = false;
        }

        @Override
        public void onDirectoryCreate(File directory) {
            sawChanges = true;
        }

        @Override
        public void onDirectoryChange(File directory) {
            sawChanges = true;
        }

        @Override
        public void onDirectoryDelete(File directory) {
            sawChanges = true;
        }

        @Override
        public void onFileCreate(File file) {
            sawChanges = true;
        }

        @Override
        public void onFileChange(File file) {
            sawChanges = true;
        }

        @Override
        public void onFileDelete(File file) {
            sawChanges = true;
        }

        @Override
        public void onStop(FileAlterationObserver observer) {
            if (sawChanges) {
                wrapped.onChange(new ChangeInformation());
            }
        }
    }

    /**
     * Collects the events of one observer check and reports them together in onStop(). The
     * collections are reset after every check.
     */
    public static class FileChangeListener extends FileAlterationListenerAdaptor {
        private final Reporter reporter;
        private ChangeListener wrapped;
        private boolean sawChanges;
        private List<File> filesChanged;
        private List<File> filesDeleted;
        private List<File> filesCreated;
        private List<File> directoriesDeleted;
        private List<File> directoriesCreated;

        /**
         * Constructor.
         *
         * @param wrapped The listener to notify when changes happen to the file system.
         */
        public FileChangeListener(ChangeListener wrapped, Reporter reporter) {
            this.reporter = reporter;
            this.wrapped = wrapped;
            this.filesDeleted = new ArrayList<File>();
            this.filesCreated = new ArrayList<File>();
            this.filesChanged = new ArrayList<File>();
            this.directoriesDeleted = new ArrayList<File>();
            this.directoriesCreated = new ArrayList<File>();
        }

        @Override
        public void onStart(FileAlterationObserver ob) {
            sawChanges = false;
        }

        @Override
        public void onStop(FileAlterationObserver ob) {
            if (sawChanges) {
                // Output change events only if there are changes to report.
                // This way, the verbose mode won't spill the console each time an observer stops when
                // it saw no actual changes.
                logEvents(filesDeleted, directoriesDeleted, true /* isDeletion */);
                logEvents(filesCreated, directoriesCreated, false /* isDeletion */);
                wrapped.onChange(new ChangeInformation(filesChanged, filesDeleted));
            }
            // No matter whether we saw changes or not, clear the cumulated changes
            filesCreated.clear();
            directoriesDeleted.clear();
            directoriesCreated.clear();
            // These two lists are not cleared because ChangeInformation only wraps them in
            // unmodifiable views. Clearing them would empty the lists the listener just received,
            // so new lists are used instead.
            filesDeleted = new ArrayList<File>();
            filesChanged = new ArrayList<File>();
        }

        @Override
        public void onFileChange(File file) {
            LOGGER.info("File change event");
            // Plain changes are reported right away, unlike creations and deletions.
            reporter.i("File changed: " + file);
            filesChanged.add(file);
            sawChanges = true;
        }

        @Override
        public void onFileCreate(File file) {
            LOGGER.info("File create event");
            // Reported all at once in onStop().
            filesCreated.add(file);
            // Creations also count as changes, so ChangeInformation.changedFiles holds both
            // created and modified files.
            filesChanged.add(file);
            sawChanges = true;
        }

        @Override
        public void onFileDelete(File file) {
            LOGGER.info("File delete event");
            // Reported all at once in onStop().
            filesDeleted.add(file);
            sawChanges = true;
        }

        @Override
        public void onDirectoryDelete(File directory) {
            LOGGER.info("Directory delete event");
            // Reported all at once in onStop().
            directoriesDeleted.add(directory);
            // A deleted directory is also passed on in deletedFiles, and logEvents prints it as a
            // directory.
            filesDeleted.add(directory);
            sawChanges = true;
        }

        @Override
        public void onDirectoryCreate(File directory) {
            LOGGER.info("Directory create event");
            // Reported all at once in onStop().
            filesCreated.add(directory);
            directoriesCreated.add(directory);
            // A created directory is also counted as created and as changed, just like a created
            // file.
            filesChanged.add(directory);
            sawChanges = true;
        }

        /**
         * Logs the given filesystem events, skipping entries that lie within a directory
         * that is itself part of the reported events.
         */
        private void logEvents(List<File> fileEvents, List<File> directoryEvents, boolean isDeletion) {
            String eventType = isDeletion ? "deleted" : "created";
            // Example: if /p/a is deleted together with /p/a/b.txt, only "Directory deleted: /p/a"
            // is printed. Appending the separator keeps /p/ab from being treated as inside /p/a.
            for (File file : fileEvents) {
                boolean shouldSuppressOutput = false;
                for (File directory : directoryEvents) {
                    // If the file lies within a directory that has an event of the same kind, we only
                    // report the directory, not every file within it.
                    if (file.getPath().startsWith(directory.getPath() + File.separator) && !file.equals(directory)) {
                        shouldSuppressOutput = true;
                        break;
                    }
                }
                if (!shouldSuppressOutput) {
                    // Directories also appear in fileEvents, and File.equals compares paths, so
                    // this picks the "Directory" label.
                    if (directoryEvents.contains(file)) {
                        reporter.i("Directory " + eventType + ": " + file);
                    } else {
                        reporter.i("File " + eventType + ": " + file);
                    }
                }
            }
        }

    }

}
