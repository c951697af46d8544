/*
 * Reads a Kotlin or Java source file and builds a file filter that matches the compiler output
 * belonging to that source. The static create method picks the subclass by file suffix, constructs
 * it and then runs parse, which feeds each line to the subclass's extractInfo until it returns
 * true or the file ends. The Java variant only needs the package name, while the Kotlin variant
 * also collects top-level class and object names and notes package-level functions, properties or
 * objects. getPackageDir and createFilterForCompilerGeneratedFiles then use that gathered state,
 * so they give meaningful results only after parsing.
 */
package com.telnenix.mirror.server;

import com.google.common.base.Splitter;
import com.telnenix.mirror.util.Optional;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;

/**
 * Retrieve necessary information about Java or Kotlin source file, for generating
 * filter patterns for compiler generated files.
 */
public abstract class SrcInfo {
    /**
     * The source file whose base name both filter builders use.
     */
    protected final File mSrcFile;

    /** Creates a {@link SrcInfo} instance according to the suffix of the given file. */
    public static Optional<? extends SrcInfo> create(File srcFile) throws IOException {
        // A file that is neither Kotlin nor Java yields absent and is never opened.
        Optional<? extends SrcInfo> result = Optional.absent();
        if (PathUtils.isKotlinFile(srcFile)) {
            result = Optional.of(new KotlinSrcInfo(srcFile));
        } else if (PathUtils.isJavaFile(srcFile)) {
            result = Optional.of(new JavaSrcInfo(srcFile));
        }

        // Parsing runs here instead of in the constructor because subclass field initializers,
        // such as mPackageName, run only after the super constructor returns and would overwrite
        // anything parsed there.
        if (result.isPresent()) {
            result.get().parse(srcFile);
        }
        return result;
    }

    private SrcInfo(File srcFile) throws IOException {
        mSrcFile = srcFile;
    }

    /**
     * Reads line by line and closes the reader in finally, so an IOException still releases the
     * file and then propagates to create.
     */
    protected void parse(File srcFile) throws IOException {
        final BufferedReader reader = new BufferedReader(new FileReader(srcFile));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (extractInfo(line)) {
                    break;
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Returns true when enough has been read, which stops parse early.
     */
    protected abstract boolean extractInfo(String line);

    /**
     * Retrieves package directory by appending package name to the given base directory path.
     *
     * @param basedir the base directory
     * @return package directory = basedir + package
     */
    public File getPackageDir(File basedir) {
        // For package a.b and base dir out this gives out/a/b; with no package it returns the base
        // dir unchanged.
        Optional<String> packageName = getPackageName();
        return packageName.isPresent() ?
                FileUtils.getFile(basedir, packageName.get().split("\\.")) : basedir;
    }

    protected abstract Optional<String> getPackageName();

    /**
     * Creates a filter for all the compiler generated files that correspond to this source file.
     *
     * @return an {@link IOFileFilter} instance which evaluates to true for compiler generated files.
     */
    public abstract IOFileFilter createFilterForCompilerGeneratedFiles();

    static class KotlinSrcInfo extends SrcInfo {
        /**
         * Allows leading whitespace and block comments before a keyword; its capture group is
         * group 1, which shifts the later group numbers by one.
         */
        private final static String GAP = "\\s*(/\\*.*\\*/)*\\s*";
        /**
         * Group 2 holds the dotted package name, and the trailing semicolon is optional.
         */
        private static final Pattern KOTLIN_PACKAGE_PATTERN = Pattern.compile(
                GAP + "package\\s+([A-Za-z0-9_\\$]+(\\.[A-Za-z0-9_\\$]+)*)\\s*;?\\s*");

        /**
         * Group 4 is the declared name; for "data class Foo(val x: Int)" the modifiers fill group
         * 2, "class" fills group 3 and Foo fills group 4.
         */
        private static final Pattern KOTLIN_CLASS_PATTERN = Pattern.compile(
                GAP + "(\\w+\\s+)*(class|object)\\s+(\\w+)(\\W.+)?");

        /**
         * A line starting with "object Foo" matches this and the class pattern, so an object is
         * recorded both as a class name and as a package-level member.
         */
        private static final Pattern KOTLIN_FUN_PROP_OBJECT_PATTERN = Pattern.compile(
                GAP + "(fun|var|val|object)\\s+\\w+.*");

        /**
         * Net count of "{" minus "}" seen so far; zero means the next line is at top level.
         */
        private int mOpenCurlyBracketsCount = 0;

        private Set<String> mTopLevelClasses = new HashSet<>();
        private Optional<String> mPackageName = Optional.absent();
        private boolean mContainsPackageLevelFunsPropsOrObjects;

        private KotlinSrcInfo(File srcFile) throws IOException {
            super(srcFile);
        }

        /**
         * Extract necessary info from each line in the source file.
         *
         * @param line line under processing
         * @return false to make sure all lines are scanned
         */
        @Override
        protected boolean extractInfo(String line) {
            Matcher pkgMatcher = KOTLIN_PACKAGE_PATTERN.matcher(line);
            if (pkgMatcher.matches()) {
                mPackageName = Optional.of(pkgMatcher.group(2));
            } else {
                // Nested declarations are skipped, so only top-level names become classes.
                if (mOpenCurlyBracketsCount == 0) {
                    Matcher classMatcher = KOTLIN_CLASS_PATTERN.matcher(line);
                    if (classMatcher.matches()) {
                        mTopLevelClasses.add(classMatcher.group(4));
                    }

                    // Once the flag is set, this match is skipped for later lines.
                    if (!mContainsPackageLevelFunsPropsOrObjects) {
                        Matcher funOrAttrMatcher = KOTLIN_FUN_PROP_OBJECT_PATTERN.matcher(line);
                        if (funOrAttrMatcher.matches()) {
                            mContainsPackageLevelFunsPropsOrObjects = true;
                        }
                    }
                }
            }

            // Updated after matching, so a line such as "class Foo {" is still checked at depth
            // zero before its own brace raises the count.
            mOpenCurlyBracketsCount += StringUtils.countMatches(line, "{") -
                    StringUtils.countMatches(line, "}");
            // Always false, so the whole file is scanned.
            return false;
        }

        @Override
        protected Optional<String> getPackageName() {
            return mPackageName;
        }

        @Override
        public IOFileFilter createFilterForCompilerGeneratedFiles() {

            // Starting from a filter that rejects everything, each OR adds one accepted pattern;
            // with nothing found the result matches no file.
            IOFileFilter filter = FileFilterUtils.falseFileFilter();
            if (mContainsPackageLevelFunsPropsOrObjects) {
                // For package com.example.app and source Main.kt, this accepts the package class
                // file and files named like that class followed by "$Main$" and any suffix.
                String pkgClassName = getPackageClassName();
                IOFileFilter pkgClassFilter = FileFilterUtils.nameFileFilter(
                        pkgClassName + ".class");
                filter = new OrFileFilter(filter, pkgClassFilter);
                String fileName = FilenameUtils.getBaseName(mSrcFile.getName());
                WildcardFileFilter pkgDerivedFilter = new WildcardFileFilter(
                        pkgClassName + "$" + fileName + "$*.class");
                filter = new OrFileFilter(filter, pkgDerivedFilter);
            }

            // Class Foo adds Foo.class and any Foo$*.class, which covers inner and derived
            // classes.
            for (String className : mTopLevelClasses) {
                IOFileFilter mainClassFilter = FileFilterUtils.nameFileFilter(className + ".class");
                WildcardFileFilter innerOrDerivedClassFilter = new WildcardFileFilter(
                        className + "$*.class");

                OrFileFilter newFilter = new OrFileFilter(
                        mainClassFilter, innerOrDerivedClassFilter);

                filter = new OrFileFilter(filter, newFilter);
            }

            return filter;
        }

        private String getPackageClassName() {
            String pkgClassName;
            if (mPackageName.isPresent()) {
                List<String> pkgSegs = Splitter.on(".").splitToList(mPackageName.get());
                if (pkgSegs.size() > 0) {
                    String last = pkgSegs.get(pkgSegs.size() - 1);
                    // The last package segment, passed through capitalizeHead and followed by
                    // "Package", names the class.
                    pkgClassName = com.telnenix.mirror.util.StringUtils.capitalizeHead(last) + "Package";
                } else {
                    throw new IllegalStateException(
                            "Invalid package name:" + mPackageName.get());
                }
            } else {
                // Used when no package line was found.
                pkgClassName = "_DefaultPackage";
            }
            return pkgClassName;
        }
    }

    static class JavaSrcInfo extends SrcInfo {
        /**
         * Unlike the Kotlin pattern it requires the semicolon and allows no comment before the
         * keyword, so the name is group 1.
         */
        private static final Pattern JAVA_PACKAGE_PATTERN = Pattern.compile(
                "\\s*package\\s+([A-Za-z0-9_\\$]+(\\.[A-Za-z0-9_\\$]+)*)\\s*;\\s*");

        private Optional<String> mPackageName = Optional.absent();

        public JavaSrcInfo(File srcFile) throws IOException {
            super(srcFile);
        }

        /**
         * Extract necessary info from each line in the source file.
         *
         * @param line line under processing
         * @return true once the package name is found (so we don't need to parse the rest of file)
         */
        @Override
        protected boolean extractInfo(String line) {
            Matcher matcher = JAVA_PACKAGE_PATTERN.matcher(line);
            if (matcher.matches()) {
                mPackageName = Optional.of(matcher.group(1));
                // Only the package name is needed, so parsing stops here.
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected Optional<String> getPackageName() {
            return mPackageName;
        }

        @Override
        public IOFileFilter createFilterForCompilerGeneratedFiles() {
            // For Foo.java the filter accepts Foo.class, Foo.java, Foo$*.class and Foo$*.java.
            String mainClassName = FilenameUtils.getBaseName(mSrcFile.getName());
            OrFileFilter mainFilesFilter = createClassAndJavaFilter(mainClassName);
            OrFileFilter innerOrDerivedFilesFilter = createClassAndJavaFilter(
                    mainClassName + "$*");

            return new OrFileFilter(mainFilesFilter, innerOrDerivedFilesFilter);
        }

        private OrFileFilter createClassAndJavaFilter(String mainClassName) {
            WildcardFileFilter mainClassFilter = new WildcardFileFilter(mainClassName + ".class");
            WildcardFileFilter mainJavaFilter = new WildcardFileFilter(mainClassName + ".java");
            return new OrFileFilter(mainClassFilter, mainJavaFilter);
        }
    }
}
