package com.telnenix.mirror.server;

import com.google.common.collect.Collections2;
import com.telnenix.mirror.model.DexState;
import com.telnenix.mirror.model.ResourceHeader;
import com.telnenix.mirror.util.MirrorFileUtils;
import com.telnenix.mirror.util.Optional;
import com.telnenix.mirror.util.Pair;
import com.telnenix.mirror.util.ResRef;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Represents the mirror directory of a project and maintains the files generated in it.
 */
public class MirrorDir {
    public static final String README_FILE_NAME = "README.txt";
    private static final Properties DEFAULT_PROPS;

    static {
        // Defaults for every header: keys missing from an existing header fall back to these. With
        // version "0", the first header written with increaseVersion set gets version 1.
        Properties props = new Properties();
        final int defaultVersion = 0;
        props.setProperty("package", "");
        props.setProperty("version", defaultVersion + "");
        VersionInfo versionInfo = BuildConfig.getVersion();
        props.setProperty("serverVersion", versionInfo.versionName);
        props.setProperty("serverVersionCode", String.valueOf(versionInfo.versionCode));
        DEFAULT_PROPS = props;
    }

    private final Reporter mReporter;
    private final MLogger mMLogger;

    private MetadataChangeListener mChangeListener;
    private final ScreenFileManager mScreenFileManager;
    private ProjectConfiguration mConfig;
    /**
     * Group 1 is the path below the first directory under the last "mirror" segment, e.g.
     * "/p/mirror/main/screens/a.xml" gives "screens/a.xml". Only '/' separators match, and a file
     * directly in "mirror" does not match.
     */
    private final Pattern SCREEN_FILE_PATH_PATTERN = Pattern.compile(".+/mirror/[^/]+/(.+\\.xml)");
    /**
     * Group 2 is the layout name in any qualified layout folder, e.g.
     * "/p/src/main/res/layout-land/main2.xml" gives "main2".
     */
    private final Pattern LAYOUT_FILE_PATH_PATTERN = Pattern.compile(".+/res/layout(-\\w+)*/([^/]+).xml");

    /**
     * Creates a new MirrorDir instance.
     *  @param config  the current state of project
     * @param changeListener a listener that is notified of version and package name changes
     * @param reporter The custom reporter for this instance.
     */
    public MirrorDir(ProjectConfiguration config, MetadataChangeListener changeListener, Reporter reporter) {
        mConfig = config;
        mChangeListener = changeListener;
        mReporter = reporter;
        mMLogger = new MLogger(reporter);
        mScreenFileManager = new ScreenFileManager(mConfig, mReporter);
    }

    public static void clearMirrorGenDexFiles(final ProjectConfiguration config) {
        for (File file : MirrorFileUtils.getMainDexFiles(config.getMirrorGenDir())) {
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Ensures that the filesystem structure of the mirror directory is correct.
     * @throws IOException if we cannot create directories or files
     */
    public void maintainMirrorDirStructure() throws IOException {
        // Order matters. The old "gen" and "res" directories are moved before
        // ensureMirrorBuiltInDirsExist creates the new ones, because moveDirectory fails once the
        // destination exists. Stale top-level generated files are deleted first, so they are not
        // treated as user files and moved into "main".
        ensureMirrorDirExists();
        clearGeneratedFilesOutsideGenDir();
        createReadmeFile();
        renameGenDirIfNeeded();
        renameResDirIfNeeded();
        moveScreenFilesToMainDir();
        ensureMirrorBuiltInDirsExist();
    }

    private File getOldGenDir() {
        return new File(mConfig.getMetadataDir(), "gen");
    }

    private File getOldMirrorResDir() {
        return new File(mConfig.getMetadataDir(), "res");
    }

    /**
     * Deletes formerly generated files from the top of the mirror directory.
     */
    private void clearGeneratedFilesOutsideGenDir() {
        // These names were once written at the top of the mirror directory. deleteQuietly ignores
        // files that are already gone, so this is safe to repeat on every run.
        String[] genFileNames = {
                "header",
                "resources.ap_", "classes.dex", "R.txt",
                "Manifest.java", "R.java"
        };
        for (String fileName : genFileNames) {
            FileUtils.deleteQuietly(new File(mConfig.getMetadataDir(), fileName));
        }
    }

    private void createReadmeFile() {
        File newReadme = new File(mConfig.getMetadataDir(), README_FILE_NAME);
        // The readme is only written when absent, so an existing one is never overwritten. It is
        // copied from the resource next to this class, and failure is only logged.
        if(!newReadme.exists()){
            URL readme = MirrorDir.class.getResource(README_FILE_NAME);
            try {
                FileUtils.copyURLToFile(readme, newReadme);
            } catch (IOException e) {
                mMLogger.logToFile(README_FILE_NAME + " cannot be created.", e);
            }
        }
    }

    private void renameGenDirIfNeeded() {
        File oldGenDir = getOldGenDir();
        // A failed move is logged and not thrown, so the rest of the structure maintenance still
        // runs.
        if (oldGenDir.exists()) {
            try {
                FileUtils.moveDirectory(oldGenDir, mConfig.getMirrorGenDir());
            } catch (IOException e) {
                mMLogger.logToFile("The old mirror gen directory, "
                        + oldGenDir.getAbsolutePath()
                        + ", cannot be "
                        + " renamed into " + ".gen", e);
            }
        }
    }

    private void renameResDirIfNeeded() {
        File oldResDir = getOldMirrorResDir();
        if (oldResDir.exists()) {
            try {
                FileUtils.moveDirectory(oldResDir, new File(mConfig.getMirrorResPath()));
            } catch (IOException e) {
                mMLogger.logToFile("The old mirror res directory, "
                        + oldResDir.getAbsolutePath()
                        + ", cannot be "
                        + " renamed into " + ".res", e);
            }
        }
    }

    /**
     * Moves user defined files from the top of the mirror directory into its "main" directory.
     */
    void moveScreenFilesToMainDir() {
        // This needs the metadata directory to exist, since listFiles returns null for a missing
        // directory. "main" is created on first move. A file whose name already exists in "main"
        // fails to move and stays at the top, with the error logged.
        File mainDir = new File(mConfig.getMetadataDir(), ScreenDirConfig.MAIN_DIR_NAME);
        for (File file : mConfig.getMetadataDir()
                .listFiles(MirrorFileUtils.and(FileFilters.noTempFiles, FileFilters.userDefinedFilesInMirrorDir(mConfig)))) {
            try {
                FileUtils.moveToDirectory(file, mainDir, true);
            } catch (IOException e) {
                mMLogger.logToFile("The file, " + file.getAbsolutePath() +
                        ", cannot be moved into mirror" + File.separatorChar + mainDir.getName(), e);
            }
        }
    }

    /**
     * The res subdirectories are only created when the whole res directory is missing. A deleted
     * subdirectory inside an existing res directory is not recreated.
     */
    void ensureMirrorBuiltInDirsExist() throws IOException {
        ensureMirrorDirExists();
        ensureResDirExists();
        ensureGenDirExists();
        ensureSandboxDirs();
    }

    /**
     * Ensures the mirror directory and parents exist.
     * @throws IOException if we cannot create directories or files
     */
    private void ensureMirrorDirExists() throws IOException {
        FileUtils.forceMkdir(mConfig.getMetadataDir());
    }

    private void ensureSandboxDirs() throws IOException {
        // The classes cache directory is only needed, and only created, when sandbox options are
        // present.
        if (mConfig.getSandboxOptions().isPresent()) {
            File classesDir = mConfig.getSandboxClassesCacheDir();
            if (!classesDir.exists()) {
                FileUtils.forceMkdir(classesDir);
            }
        }
    }

    /**
     * Delegates copying the dex files and updates the header file.
     */
    public void copyDexFileAndUpdateHeader() throws IOException {
        // The directories are ensured first because the dex manager writes into the gen directory.
        // The header version is always bumped afterwards.
        ensureMirrorBuiltInDirsExist();
        DexState dexState = mConfig.getDexManager().copyAllDexFiles(mConfig, this);
        createHeaderFile(dexState, true);
    }

    /**
     * Delegates copying the dex files and updates the header file.
     */
    public void copyDexFileAndUpdateHeader(ChangeMonitor.ChangeInformation information) throws IOException {
        ensureMirrorBuiltInDirsExist();
        DexState dexState = mConfig.getDexManager().updateChangedDexFiles(mConfig, this, information);
        createHeaderFile(dexState, true);
    }

    /**
     * Copies the dex files, updates the header, regenerates the screen files and clears the zip cache.
     */
    public void refresh() throws IOException {
        // A failure to generate screen files is logged and does not abort the refresh. The zip
        // cache is cleared last, so the next pack request is rebuilt from the new files.
        copyDexFileAndUpdateHeader();
        try {
            mScreenFileManager.createScreenFiles();
        } catch (ProjectConfigException e) {
            mMLogger.logToFile("Screen files could not be generated.", e);
        }
        clearZipCache();
    }

    /**
     * Update the header file for use when no dex files changed.
     *
     * @param increaseVersion True if the version should be incremented.
     * @return A reference to the header file.
     * @throws IOException if the header file cannot be read or written.
     */
    public File createHeaderWhenDexUnchanged(boolean increaseVersion) throws IOException {
        DexState dexState = DexState.NO_CHANGE;
        // With no dex in the project, any leftover dex files in gen are removed and the header
        // reports NONE instead of NO_CHANGE.
        if (!mConfig.getDexManager().hasDex()) {
            clearMirrorGenDexFiles(mConfig);
            dexState = DexState.NONE;
        }
        return createHeaderFile(dexState, increaseVersion);
    }

    /**
     * Returns the DexManager name from the header file, or absent if the header file does not exist.
     */
    public Optional<String> getDexManagerNameFromHeader() throws IOException {
        if (getHeaderFile().exists()) {
            return Optional.of(ResourceHeader.fromHeaderFile(getHeaderFile()).getDexManagerName());
        }
        return Optional.absent();
    }

    /**
     * Ensures that the mirror gen directory exists.
     * @throws IOException if the directory could not be created
     */
    private void ensureGenDirExists() throws IOException {
        File genDir = mConfig.getMirrorGenDir();
        FileUtils.forceMkdir(genDir);
    }

    private void ensureResDirExists() throws IOException {
        File resDir = new File(mConfig.getMirrorResPath());
        if (!resDir.exists()) {
            createResDirs(resDir);
        }
    }

    private void createResDirs(File resDir) throws IOException {
        FileUtils.forceMkdir(resDir);
        for (File dir : resSubDirs(resDir)) {
            FileUtils.forceMkdir(dir);
        }
    }

    private List<File> resSubDirs(final File resDir) {
        String[] basicResDirs = new String[] {
                "drawable", "drawable-ldpi", "drawable-mdpi", "drawable-hdpi", "drawable-xhdpi", "drawable-xxhdpi",
                "layout", "menu", "values"
        };
        List<File> subDirs = new ArrayList<File>(basicResDirs.length);
        for (String name : basicResDirs) {
            subDirs.add(new File(resDir, name));
        }
        return subDirs;
    }

    /**
     * Empties the sandbox classes cache directory and deletes the sandbox dex file.
     */
    public void cleanupSandbox() throws IOException {
        // Only the contents of the cache directory are removed; the directory itself stays.
        File sandboxClassesCacheDir = mConfig.getSandboxClassesCacheDir();
        if (sandboxClassesCacheDir.exists()) {
            FileUtils.cleanDirectory(sandboxClassesCacheDir);
        }

        File sandboxDexFile = mConfig.getSandboxDexFile();
        if (sandboxDexFile.exists()) {
            FileUtils.forceDelete(sandboxDexFile);
        }
    }

    private File getHeaderFile() {
        return new File(mConfig.getMirrorGenDir(), "header");
    }

    /**
     * Creates the header file with the package name, a version number and additional info. Returns a
     * reference to the file.
     * @param increaseVersion if the version number should be incremented
     *
     * @throws IOException if we cannot read or write to header file
     */
    private File createHeaderFile(DexState dexState, boolean increaseVersion) throws IOException {
        File header = getHeaderFile();
        // Values loaded from the existing header override DEFAULT_PROPS. Keys not set again below,
        // such as appTheme, keep their previous value, so a theme removed from the manifest stays
        // in the header.
        Properties props = new Properties(DEFAULT_PROPS);

        if (header.exists()) {
            FileReader reader = new FileReader(header);
            try {
                props.load(reader);
            } finally {
                reader.close();
            }
        }

        // When the manifest cannot be read, "unknown-package" is written. The listener is called
        // on every write, even when the value did not change.
        String packageName = findPackage().or("unknown-package");
        props.put("package", packageName);
        if (mChangeListener != null) {
            mChangeListener.onPackageNameChanged(packageName);
        }

        int newVersion = getNewVersion(props, increaseVersion);
        props.put("version", String.valueOf(newVersion));
        if (mChangeListener != null) {
            mChangeListener.onVersionChanged(newVersion);
        }

        String appTheme = findAppTheme();
        if (StringUtils.isNotBlank(appTheme)) {
            props.put("appTheme", appTheme);
        }

        VersionInfo version = BuildConfig.getVersion();
        props.put("serverVersion", version.versionName);
        props.put("serverVersionCode", String.valueOf(version.versionCode));

        props.put("dexState", dexState.name());
        props.put("dexManagerName", mConfig.getDexManager().getName());

        mReporter.i("Project resource version " + newVersion);

        mReporter.i(String.format("Resources version: #%d;  Package name: %s",
                newVersion, packageName));

        // The whole file is rewritten. store writes only the entries set on props, not the
        // defaults, which is why the default keys are always put explicitly above.
        String comments = "Automatically generated header file. Editing this file may cause problems.";
        FileWriter writer = new FileWriter(header);
        try {
            props.store(writer, comments);
        } finally {
            writer.close();
        }
        return header;
    }

    /**
     * Get the new version of this mirror dir, which is immediate prior + 1 (if increaseVersion is true)
     *
     * @param props			    the properties model for prior version information
     * @param increaseVersion   flag to turn off incrementing of version
     * @return new version
     */
    private int getNewVersion(final Properties props, boolean increaseVersion) {
        // The result is at least 1. For example, "7" with increase gives 8; "0" or "-3" without
        // increase gives 1; a non-number gives 1; Integer.MAX_VALUE + 1 overflows to a negative
        // number and also gives 1.
        try {
            int newVersion = Integer.parseInt(props.getProperty("version"))
                    + (increaseVersion ? 1 : 0);
            return newVersion < 1 ? 1 : newVersion;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Returns the current application package.
     */
    private Optional<String> findPackage() {
        // Only IOException and SAXException are caught and turned into absent; other exceptions
        // propagate to the caller.
        try {
            String xpath = "//manifest/@package";
            String packageName = new XPathUtil().getStringValueFromXMLFile(xpath, mConfig.getManifestPath());
            return Optional.of(packageName);
        } catch(IOException e) {
            mMLogger.logToFile("Couldn't read the application package name from AndroidManifest.xml" +
                    ". Check that the file exists and is in the specified location and that the file has no errors", e);
        } catch(SAXException e) {
            mMLogger.logToFile("Couldn't read the application package name from AndroidManifest.xml" +
                    ". Check that the file exists and is in the specified location and that the file has no errors", e);
        }
        return Optional.absent();
    }

    /**
     * Creates a header file when the server sandbox.dex <i>has</i> changed.
     * @return A reference to the header file.
     * @throws java.io.IOException if we fail to update the header file.
     */
    public File createHeaderWhenSandboxDexChanged() throws IOException {
        return createHeaderFile(DexState.SANDBOX_UPDATED, true);
    }

    /**
     *
     * Find the application theme
     * @return app theme, if any
     */
    private String findAppTheme() {
        try {
            // local-name() matches the theme attribute whatever namespace prefix the manifest
            // uses. The method returns null when the manifest cannot be read.
            String xpath = "//application/@*[local-name()='theme']";
            return new XPathUtil().getStringValueFromXMLFile(xpath, mConfig.getManifestPath());
        } catch(IOException e) {
            mMLogger.logToFile("Could not find app theme", e);
        } catch(SAXException e) {
            mMLogger.logToFile("Could not find app theme", e);
        }
        return null;
    }

    /**
     * Returns the full pack zip, generating it if it is not cached.
     *
     * @return A reference to the zip file.
     * @throws IOException if we fail to update the header file or create the .zip file.
     */
    public File getCachedFullPack() throws IOException {
        // The zip is only built, and the header version only bumped, when no cached jimu.zip
        // exists. The error file is removed each time the zip is served.
        final File outputZip = compressFullPack(false, true);
        final File error = new File(mConfig.getMirrorGenDir(), "jimu_resource_err.txt");
        if (error.exists()) {
            FileUtils.forceDelete(error);
        }
        return outputZip;
    }

    private File compressFullPack(boolean forceCreate, boolean increaseVersion) throws IOException {
        final File outputZip = new File(getZipCacheDir(), "jimu.zip");
        // The header is rewritten before compression so the zip holds the header that matches the
        // files being packed.
        if (forceCreate || !outputZip.exists()) {
            createHeaderWhenDexUnchanged(increaseVersion);
            FileCompressor.compressFiles(
                    mConfig.getMetadataDir(),
                    outputZip,
                    FileFilters.fullPackFilter(mScreenFileManager.getScreenFilesInMergedResultOfScreenDirs(),
                            mConfig.getMirrorGenDir())
                    ,mScreenFileManager.getScreenDirsForCurrentVariant());
        }

        return outputZip;
    }

    private File getZipCacheDir() {
        return mConfig.getMirrorCacheDir("zips");
    }

    /**
     * Generates a delta pack zip.
     * @param information Information about the changed files.
     * @param changeCombo information about what changed.
     * @return A reference to the zip file.
     * @throws IOException   if we fail to generate the files.
     */
    public File getCachedDeltaPack(ChangeMonitor.ChangeInformation information, ChangeCombo changeCombo) throws IOException {
        final File deltaPack = new File(getZipCacheDir(), "jimu_update.zip");

        // The delta is built only once per cache. The full pack is then rebuilt by force, without
        // bumping the version, so it matches the state the delta describes.
        if (!deltaPack.exists()) {
            compressDeltaPack(mConfig.getMetadataDir(), mConfig.getMirrorGenDir(), information, changeCombo, deltaPack);
            compressFullPack(true, false);
        }

        return deltaPack;
    }

    /**
     * Generates the delta pack.
     * @param mirrorDir The directory to compress the files in.
     * @param genDir The directory to write the deletion log.
     * @param instructions The changed and deleted files
     * @param changeCombo information about what changed.
     * @param outputZip The file to write the zip to.
     * @throws IOException Thrown if the underlying compression fails.
     */
    void compressDeltaPack(File mirrorDir, File genDir,
                           ChangeMonitor.ChangeInformation instructions,
                           ChangeCombo changeCombo,
                           File outputZip) throws IOException {
        // The deletion list is written into gen before compression. It also yields the files that
        // must be re-sent because of those deletions.
        final List<File> filesToSend = generateDeletionFile(instructions.deletedFiles, changeCombo);

        FileFilter dexFilter = MirrorFileUtils.mainDexFileFilter;

        // When nothing in the mirror directory changed, the files from the deletion list are not
        // passed on. Only the change combo and the dex filter select what is packed.
        if (!changeCombo.mirrorChanged()) {
            FileCompressor.compressFiles(mirrorDir, outputZip,
                    FileFilters.deltaPackFilter(changeCombo, Collections.<File>emptyList(), dexFilter));
        } else {
            filesToSend.addAll(mScreenFileManager.getFilesToSendFromChangedFiles(instructions.changedFiles));
            FileCompressor.compressFiles(
                    mirrorDir,
                    outputZip,
                    FileFilters.deltaPackFilter(changeCombo, filesToSend, dexFilter),
                    mScreenFileManager.getScreenDirsForCurrentVariant());
        }

        File error = new File(genDir, "jimu_resource_err.txt");
        FileUtils.deleteQuietly(error);
    }

    private List<File> generateDeletionFile(List<File> deletedFiles, final ChangeCombo changeCombo) throws IOException {
        Pair<List<String>, List<File>> filesToDeleteAndFilesToSend = mScreenFileManager.getFilesToDeleteAndFilesToSendFromDeletedFiles(deletedFiles);

        final File deletions = new File(mConfig.getMirrorGenDir(), "deleted_files_for_jimu.txt");
        final PrintWriter deletionsOut = new PrintWriter(deletions);
        try {
            // One relative path per line. sandbox.dex is listed when the main dex changed, so the
            // old sandbox dex is dropped on the other side. PrintWriter(File) truncates any
            // previous list.
            for (String relativePathOfFileToDelete : filesToDeleteAndFilesToSend.first) {
                deletionsOut.println(relativePathOfFileToDelete);
            }
            if (changeCombo.mainDexChanged()) {
                deletionsOut.println("sandbox.dex");
            }
            deletionsOut.flush();
        } finally {
            deletionsOut.close();
        }

        return filesToDeleteAndFilesToSend.second;
    }

    /**
     * Clears the zip cache.
     * @throws IOException if a failure happens when deleting the directory
     */
    void clearZipCache() throws IOException {
        final File zipCacheDir = getZipCacheDir();
        // If the path exists as a regular file, it is deleted and replaced with a directory. If it
        // is missing, deleteQuietly does nothing and only the directory is created.
        if (zipCacheDir.exists() && zipCacheDir.isDirectory()) {
            FileUtils.cleanDirectory(zipCacheDir);
        } else {
            if (!zipCacheDir.isDirectory()) {
                FileUtils.deleteQuietly(zipCacheDir);
            }
            FileUtils.forceMkdir(zipCacheDir);
        }
    }

    /**
     * Generates a screen file for a particular layout.
     *
     * @param layoutFile a layout file
     */
    public Optional<File> createScreenFileForLayout(File layoutFile) {
        return mScreenFileManager.createScreenFileForLayout(layoutFile);
    }

    /**
     * Returns the relative path of the given screen file, or, for a layout file, of the most
     * recently modified screen file that directly references that layout.
     * For example, given "/home/user/project/lib/src/main/res/layout/main2.xml" it
     * returns the relative path of the latest screen file using the layout "main2".
     */
    public Optional<String> getCorrespondingScreenFileRelativePath(String layoutOrScreenFileAbsolutePath) {
        Matcher m;
        // The screen pattern is tried first, so a path that matches both patterns, such as
        // ".../mirror/main/res/layout/x.xml", is treated as a screen file. The path must already
        // use '/' separators.
        if ((m = SCREEN_FILE_PATH_PATTERN.matcher(layoutOrScreenFileAbsolutePath)).matches()) {
            return Optional.of(m.group(1));
        } else if ((m = LAYOUT_FILE_PATH_PATTERN.matcher(layoutOrScreenFileAbsolutePath)).matches()) {
            String layoutName = m.group(2);
            Optional<File> screenFile = findLatestUpdatedScreenFile(layoutName);
            if (screenFile.isPresent()) {
                String relativePath = getScreenRelativePath(screenFile.get());
                return Optional.of(relativePath);
            }
            return Optional.absent();
        } else {
            return Optional.absent();
        }
    }

    /**
     * Returns the screen path relative to its directory inside the mirror directory.
     *
     * @param screenFile the screen file
     */
    private String getScreenRelativePath(File screenFile) {
        // Separators are normalized to '/' so the pattern also matches on Windows. Files outside a
        // mirror subdirectory cause an IllegalArgumentException.
        String path = screenFile.getAbsolutePath().replace(File.separatorChar, '/');
        Matcher m = SCREEN_FILE_PATH_PATTERN.matcher(path);
        if (m.matches()) {
            return m.group(1);
        } else {
            throw new IllegalArgumentException("Not a screen file path in mirror dir: " + screenFile);
        }
    }

    private Optional<File> findLatestUpdatedScreenFile(String layoutName) {
        Collection<File> screenFiles = findReferringScreenFiles(layoutName);
        Optional<File> latestScreenFile = Optional.absent();
        for (File screenFile : screenFiles) {
            // Because the comparison is strict, the first file seen wins when timestamps are
            // equal. No referring file gives absent.
            if (!latestScreenFile.isPresent()
                    || latestScreenFile.get().lastModified() < screenFile.lastModified()) {
                latestScreenFile = Optional.of(screenFile);
            }
        }
        return latestScreenFile;
    }

    /**
     * Returns the xml files in the mirror directory, outside hidden directories, that directly
     * reference a particular layout.
     *
     * @param layoutName a basic layout name e.g. "main2"
     */
    public Collection<File> findReferringScreenFiles(String layoutName) {
        final File mirrorDir = mConfig.getMetadataDir();
        // The search is recursive, and directories whose names start with "." are not descended
        // into. Collections2.filter returns a lazy view, so each iteration parses every file
        // again.
        final WildcardFileFilter fileFilter = new WildcardFileFilter("*.xml");
        final NotFileFilter dirFilter = new NotFileFilter(new WildcardFileFilter(".*"));

        return Collections2.filter(
                FileUtils.listFiles(mirrorDir, fileFilter, dirFilter),
                f -> screenUsesLayout(f, layoutName)
        );
    }

    /**
     * Parses a screen file and determines whether it directly references a particular layout. Indirect references
     * are not supported.
     *
     * @param screenFile a screen file
     * @param layoutName a basic layout name e.g. "main"
     * @return true if the screen directly references the layout
     */
    private boolean screenUsesLayout(File screenFile, String layoutName) {
        try {
            List<ResRef> layouts = extractLayoutAttrs(screenFile);

            for (ResRef correspondingLayout : layouts) {
                // Framework layouts and non-layout references never count as a match. A parse
                // error is reported and treated as no match.
                if (correspondingLayout.type == ResRef.Type.layout && !correspondingLayout.isAndroidInternal) {
                    if (StringUtils.equals(layoutName, correspondingLayout.name)) {
                        System.out.println(" true");
                        return true;
                    }

                }
            }
        } catch (IOException | XmlPullParserException e) {
            mReporter.i("Ignored exception occurred while reading screen file: " +
                    screenFile + " " + e.getMessage());
        }
        System.out.println(" false");
        return false;
    }

    /**
     * Parses a screen file and collects the values of its "layout" attributes.
     *
     * @param screenFile a screen file
     * @return the layout references found in the screen file
     */
    private List<ResRef> extractLayoutAttrs(File screenFile) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();

        InputStream inputStream = new FileInputStream(screenFile);
        try {
            // Closing the underlying stream in finally is enough to release the file held by this
            // reader.
            xpp.setInput(new InputStreamReader(inputStream));

            int eventType = xpp.getEventType();
            List<ResRef> layouts = new ArrayList<>();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Only a "layout" attribute with no namespace is read. Every start tag is
                    // checked, not just include tags.
                    String layout = xpp.getAttributeValue(null, "layout");
                    if (layout != null) {
                        layouts.add(ResRef.parseAnyRef(layout, ResRef.Type.layout));
                    }
                }
                eventType = xpp.next();
            }
            return layouts;
        } finally {
            inputStream.close();
        }
    }

    /**
     * Called on every header write, with the values just written, even when they are unchanged.
     */
    public interface MetadataChangeListener {
        void onVersionChanged(int newVersion);
        void onPackageNameChanged(String newPackage);
    }
}
