package com.telnenix.mirror.server;

import com.telnenix.mirror.server.samplegen.SampleDataGenerator;
import com.telnenix.mirror.util.Optional;
import com.telnenix.mirror.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * A class that encapsulates access to the screen files under the metadata directory.
 */
public class ScreenFileManager {
    /** The ordered screen directories for the current variant. */
    private final List<File> mOrderedScreenDirsForCurrentVariant;
    /** Marker for the generation timestamp written at the top of each screen file */
    private static final String METADATA_GENERATED_AT = "[ Mirror metadata ] generatedAt: ";

    /**
     * Must match the whole first line exactly as createScreenFileForLayout writes it ("<!-- " +
     * marker + millis + " -->"). If only one side changes, every screen file counts as manually
     * modified and is never regenerated.
     */
    private static final Pattern PATTERN_TIMESTAMP_IN_SAMPLE_DATA = Pattern.compile(
            "<!--\\s*" + Pattern.quote(METADATA_GENERATED_AT) + "\\s*(\\d+)\\s*-->");

    private final Reporter mReporter;
    private final MLogger mMLogger;

    /** A map of Resource Directory and its corresponding Screen Directory.*/
    private final Map<File, File> mResScreenDirMap;
    private final ScreenFileMergeHelper mMergeHelper;
    private final ScreenDirConfig mScreenDirConfig;

    public ScreenFileManager(ProjectConfiguration config, Reporter reporter) {
        mReporter = reporter;
        mMLogger = new MLogger(mReporter);
        mScreenDirConfig = config.getScreenDirConfig();

        // The list order is the priority order used by the merge helper, so it must be built
        // before the helper is created.
        mOrderedScreenDirsForCurrentVariant = computeMirrorScreenDirs(config);
        mMergeHelper = new ScreenFileMergeHelper(mOrderedScreenDirsForCurrentVariant, mReporter);
        // Pairs res dirs and variant names by index, so the names list must have at least as many
        // entries as the res dirs. A repeated res dir keeps the last name.
        mResScreenDirMap = computeResScreenDirMap(config);
    }

    /**
     * Computes list of screen directories where layout files are located.
     */
    private List<File> computeMirrorScreenDirs(ProjectConfiguration config) {
        List<File> screenDirs = new ArrayList<>();
        for (String name : config.getScreenDirConfig().getVariantNameSetList()) {
            screenDirs.add(getScreenDir(config, name));
        }
        return screenDirs;
    }

    private File getScreenDir(ProjectConfiguration config, String dirName) {
        return new File(config.getMetadataDir(), dirName);
    }

    private HashMap<File, File> computeResScreenDirMap(ProjectConfiguration config) {
        HashMap<File, File> resScreenDirMap = new HashMap<>();
        List<File> resDirs = config.getScreenDirConfig().getResDirs();
        List<String> screenDirNames = config.getScreenDirConfig().getVariantNames();

        for (int i = 0; i < resDirs.size(); i++) {
            resScreenDirMap.put(resDirs.get(i), getScreenDir(config, screenDirNames.get(i)));
        }

        return resScreenDirMap;
    }

    public List<File> getScreenDirsForCurrentVariant() {
        return mOrderedScreenDirsForCurrentVariant;
    }

    private File getScreenDirFromRes(File resDir) {
        return mResScreenDirMap.get(resDir);
    }

    List<File> getScreenFilesInMergedResultOfScreenDirs() {
        return mMergeHelper.getScreenFilesInMergedResultOfScreenDirs();
    }

    List<File> getFilesToSendFromChangedFiles(List<File> files) {
        return mMergeHelper.getFilesToSendFromChangedFile(files);
    }

    Pair<List<String>, List<File>> getFilesToDeleteAndFilesToSendFromDeletedFiles(
            List<File> files) {
        return mMergeHelper.getFilesToDeleteAndFilesToSendFromDeletedFiles(files);
    }

    /**
     * Create new screen files for all layout files in res folder
     */
    void createScreenFiles() throws ProjectConfigException {
        // HashMap key order is unspecified, so res dirs are processed in no fixed order.
        for (File resDir : mResScreenDirMap.keySet()) {
            createScreenFilesForResDir(resDir);
        }
    }

    /**
     * Create new screen files for all layout files in given resource folder
     */
    void createScreenFilesForResDir(File resDir) throws ProjectConfigException {

        final File variantScreenDir = getScreenDirFromRes(resDir);

        try {
            // A failure is only reported. The layouts are still processed, and their writes are
            // then left to fail on their own.
            FileUtils.forceMkdir(variantScreenDir);
        } catch (IOException e) {
            mReporter.e("Cannot create directory, " + variantScreenDir.getAbsolutePath());
        }

        final File[] layoutDirs = resDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Accepts "layout" and qualified folders such as "layout-land". listFiles gives
                // null when resDir is missing or not a directory.
                return pathname.getName().startsWith("layout");
            }
        });
        // The resource directory may not exist for this variant
        if (layoutDirs == null) {
            return;
        }
        // The output file is named by layout name only. A same-named layout from a later folder in
        // this order regenerates over the earlier one while that file still counts as unmodified.
        Arrays.sort(layoutDirs, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        for (File layoutDir : layoutDirs) {
            // Recursive, and only files with the "xml" extension are taken.
            Iterator<File> it = FileUtils.iterateFiles(layoutDir, new String[]{"xml"}, true);
            while (it.hasNext()) {
                File file = it.next();
                createScreenFileForLayout(file, variantScreenDir);
            }
        }

    }

    /**
     * Create screen file for single layout
     */
    public Optional<File> createScreenFileForLayout(File file) {
        // Assumes the layout sits at res/<layoutDir>/<name>.xml, so the grandparent is the res dir
        // key. For any other res dir the lookup yields null, and the output path becomes just the
        // file name.
        return createScreenFileForLayout(file, getScreenDirFromRes(file.getParentFile().getParentFile()));

    }

    /**
     * Create screen file for single layout
     */
    Optional<File> createScreenFileForLayout(File layoutFile, File variantScreenDir) {
        // Library layouts that a project layout overrides get no screen file.
        if (mScreenDirConfig.isFromLib(layoutFile)) {
            if (mScreenDirConfig.hasOverridingLayout(layoutFile)) {
                return Optional.absent();
            }
        }
        final String name = layoutFile.getName();

        File outputFile = new File(variantScreenDir, name);
        // Existing screen files are rewritten only while they still look generated. Hand-edited
        // ones are kept.
        if (!outputFile.exists() || !modifiedManually(outputFile)) {
            String data = SampleDataGenerator.createScreenFileContent(layoutFile, mMLogger);

            try {
                StringBuilder sb = new StringBuilder();
                // The timestamp goes on the first line because readRecordedTimeStamp reads only
                // that line. It is taken before the write, so the file's modification time lands
                // slightly later.
                sb.append("<!-- ").append(METADATA_GENERATED_AT).append(System.currentTimeMillis())
                        .append(" -->").append("\n").append(data);
                FileUtils.writeStringToFile(outputFile, sb.toString());
                return Optional.of(outputFile);

            } catch (IOException e) {
                // On failure, nothing is thrown and the caller gets absent.
                mMLogger.logToFile("Could not create screen file for " + name, e);
            }
        }
        return Optional.absent();
    }

    /**
     * Checks to see if timestamps of the screen file and the generated-at date within the file
     * match to determine if the file needs to be compared with client
     *
     * @param screenFile file to be checked with timestamp within the file
     */
    public static boolean modifiedManually(File screenFile) {
        if (screenFile.exists()) {
            Optional<Long> timestampInFile = readRecordedTimeStamp(screenFile);
            if (timestampInFile.isPresent()) {
                // Up to 1000 ms of difference covers the gap between taking the timestamp and
                // finishing the write. Example: recorded 5000 and modified 5400 counts as
                // generated, while modified 9000 counts as hand-edited.
                return Math.abs(timestampInFile.get() - screenFile.lastModified()) > 1000;
            } else {
                // file exists but generatedAt timestamp is not present
                return true;
            }
        } else {
            // A missing file is not "modified", so callers regenerate it.
            return false;
        }
    }


    /**
     * Reads first line of a file to find the generated-at timestamp
     *
     * @param screenFile The file to be checked
     * @return the generated-at timestamp, if found.
     */
    private static Optional<Long> readRecordedTimeStamp(File screenFile) {
        if (screenFile.exists()) {

            BufferedReader reader = null;
            try {

                reader = new BufferedReader(new FileReader(screenFile));

                final String timestampLine = reader.readLine();
                if (timestampLine != null) {
                    Matcher m = PATTERN_TIMESTAMP_IN_SAMPLE_DATA.matcher(timestampLine);
                    // matches() needs the entire line, so any text before the comment leaves the
                    // timestamp unrecognised.
                    if (m.matches()) {
                        try {
                            // Digits beyond the long range throw and end up as absent.
                            final long timestamp = Long.parseLong(m.group(1));
                            return Optional.of(timestamp);
                        } catch (NumberFormatException e) {
                            // fall through to return absent at the end
                        }
                    }
                }

            } catch (FileNotFoundException e) {
                // oh well
            } catch (IOException e) {
                // oh well
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // oh well
                    }
                }
            }
        }
        // Every read failure gives absent, which modifiedManually treats as a manual edit, leaving
        // the file untouched.
        return Optional.absent();
    }
}
