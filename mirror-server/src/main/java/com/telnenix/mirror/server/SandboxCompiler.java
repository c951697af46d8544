package com.telnenix.mirror.server;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.telnenix.mirror.server.SandboxOptions.Dependant;
import com.telnenix.mirror.util.Optional;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang.StringUtils;

/**
 * Compiles changed Java and Kotlin sources plus their dependants into the output classes dir, then
 * dexes that dir and fixes the result into the output dex file. Compile errors go to the Reporter,
 * and I/O failures go to the log file.
 */
public class SandboxCompiler {
    private final JavacCommand mJavacCmd;
    private final Optional<KotlincCommand> mKotlincCmd;
    private final DxCommand mDxCmd;
    private final Reporter mReporter;
    private final SandboxOptions mSandboxOptions;
    private final File mOutputClassesDir;
    private final File mOutputDexFile;
    private final File mMainDexContainingRClasses;
    private final MLogger mLogger;

    /**
     * If there's error on compiling, use @Reporter to print the error message.
     */
    public SandboxCompiler(SandboxOptions sandboxOptions,
                           JavacCommand javac,
                           Optional<KotlincCommand> kotlincCmd,
                           DxCommand dx,
                           File outputClassesDir,
                           File outputDexFile,
                           File mainDexContainingRClasses,
                           Reporter reporter) {
        mSandboxOptions = sandboxOptions;
        mJavacCmd = javac;
        mKotlincCmd = kotlincCmd;
        mDxCmd = dx;
        mReporter = reporter;
        mLogger = new MLogger(mReporter);
        mOutputClassesDir = outputClassesDir;
        mOutputDexFile = outputDexFile;
        mMainDexContainingRClasses = mainDexContainingRClasses;
    }

    /**
     * @return true if sandbox.dex is generated
     */
    public boolean compile(Collection<File> changedFiles, Collection<File> deletedFiles, int compileSdkVersion) {
        // Only .java and .kt files count. A change set with no such files returns false without
        // compiling or dexing.
        Collection<File> changedSrcFiles = collectSrcFiles(changedFiles);
        Collection<File> deletedSrcFiles = collectSrcFiles(deletedFiles);

        if (!changedSrcFiles.isEmpty()) {
            mReporter.i("Preparing sandbox.dex...");

            // Classpaths include the output classes dir followed by the configured class paths.
            // The ordering is necessary so that more recent versions of files are located earlier
            // in the classpath, e.g. outputClassesDir take priority over its older versions located
            // in jars.
            LinkedHashSet<File> classpaths = new LinkedHashSet<>();
            classpaths.add(mOutputClassesDir);
            classpaths.addAll(mSandboxOptions.classPaths);

            // Dependants are looked up from the changed sources only, so deleted sources never
            // feed this lookup.
            Collection<Dependant> dependants = retrieveDependants(changedSrcFiles);
            Collection<Dependant> mustCompileDependants = CollectionUtils.select(
                    dependants, new Predicate<Dependant>() {
                        @Override
                        public boolean evaluate(Dependant d) {
                            return d.mustCompile();
                        }
                    });
            // This also includes must-compile dependants. They may get generated files copied, but
            // the union below still compiles them.
            Collection<File> dependantFiles = deps2files(dependants);

            cleanupDeletedFiles(deletedSrcFiles);

            try {
                // Classes folders may contain compiler-generated files (such as R classes),
                // so they are also searched.
                Set<File> compilerGeneratedFileLookupPaths = mSandboxOptions.classesFolders;

                // If a dependant already has compiler-generated files, just copying them
                // should be enough since they are already pre-compiled.
                // copyCompilerGeneratedFiles will return the set of source files it was not
                // able to copy.
                Collection<File> dependantsToCompile = CollectionUtils.union(
                        deps2files(mustCompileDependants),
                        copyCompilerGeneratedFiles(
                                dependantFiles,
                                Sets.union(classpaths, compilerGeneratedFileLookupPaths),
                                mOutputClassesDir));

                // The dependants to be compiled along with the changed files.
                boolean newClassesGenerated = compileInBatches(
                        CollectionUtils.union(changedSrcFiles, dependantsToCompile),
                        classpaths);

                // False means a batch failed or there was nothing to compile. In both cases no dex
                // is made from the output dir.
                if (!newClassesGenerated) {
                    return false;
                }

               return makeDex(compileSdkVersion);
            } catch (IOException e) {
                // I/O failures from reading sources or copying generated files end here. They are
                // logged to file, and the caller only sees false.
                mLogger.logToFile("Error occurred when compiling sandbox.dex", e);
                return false;
            }
        } else {
            return false;
        }
    }

    private Collection<File> deps2files(Collection<Dependant> dependants) {
        return CollectionUtils.collect(dependants, new Transformer<Dependant, File>() {
            @Override
            public File transform(Dependant input) {
                return input.getSrcFile();
            }
        });
    }

    /**
     * @param srcsToCompile .java and .kt source files. The method does not assume that
     *       the right .class files are generated next to the source files, because
     *       dependent source files may not be in the same directory, or even the same
     *       source folder as the changed files.
     * @param classpaths including the class file output directory.
     * @return true if at least one batch of sources was compiled.
     */
    private boolean compileInBatches(Collection<File> srcsToCompile, LinkedHashSet<File> classpaths) throws IOException {
        if (srcsToCompile.isEmpty()) {
            mReporter.i("Nothing to compile.");
        } else {
            mReporter.i("Compiling the following files:\n\t" + Joiner.on("\n\t").join(srcsToCompile));
        }

        Collection<File> javaFiles = selectJavaFiles(srcsToCompile);
        Collection<File> kotlinFiles = selectKotlinFiles(srcsToCompile);
        List<Collection<File>> compileBatches = new ArrayList<>();
        // Kotlin goes first so that the Java batch, whose classpath starts with the output classes
        // dir, can see the freshly compiled Kotlin classes.
        if (!kotlinFiles.isEmpty()) {
            compileBatches.add(kotlinFiles);
        }

        if (!javaFiles.isEmpty()) {
            compileBatches.add(javaFiles);
        }

        // Batches stop at the first failure, so the Java batch is not compiled if Kotlin fails.
        for (Collection<File> files : compileBatches) {
            // Sometimes, compiler-generated files are left over in locations defined by classpath.
            // Equal classes on classpath can make the compiler fail, so they are moved aside
            // and restored in the "finally" block.
            Map<File,File> movedFiles = moveCompilerGeneratedFilesInClasspaths(files, classpaths);
            try {
                ProcessResult result = compileSrc(files, classpaths);

                if (!result.wasSuccessful()) {
                    mReporter.e(result.stderr);
                    // The finally block still restores the moved files on this early return.
                    return false;
                } else {
                    // A successful compile can still write warnings to stderr. They are reported
                    // but do not stop the build.
                    if (!StringUtils.isBlank(result.stderr)) {
                        mReporter.e(result.stderr);
                    }
                }
            } finally {
                restoreCompilerGeneratedFiles(movedFiles);
            }
        }

        // Analytics are only recorded when every batch succeeded.
        if (!javaFiles.isEmpty()) {
            Analytics.sandboxJavaCompiled();
        }
        if (!kotlinFiles.isEmpty()) {
            Analytics.sandboxKotlinCompiled();
        }

        // True only if at least one batch ran and all of them succeeded. Empty input gives false.
        return compileBatches.size() > 0;
    }

    /**
     * Try to find compiler-generated files (mostly these are R classes) and copy them.
     *
     * @return source files for which no compiler-generated files were found.
     */
    private Set<File> copyCompilerGeneratedFiles(Collection<File> srcFiles,
                                                 Collection<File> lookupDirs,
                                                 File destClassesDir) throws IOException {
        Set<File> uncompiledSources = new HashSet<>();
        for (File src : srcFiles) {
            // An IOException while reading the source propagates and aborts the whole compile.
            Optional<? extends SrcInfo> srcInfo = SrcInfo.create(src);
            if (srcInfo.isPresent()) {
                Collection<File> generated = findCompilerGeneratedFiles(srcInfo.get(), lookupDirs);

                if (generated.isEmpty()) {
                    // Nothing generated yet, so the source has to be compiled.
                    uncompiledSources.add(src);
                } else {
                    File destDir = srcInfo.get().getPackageDir(destClassesDir);
                    for (File g : generated) {
                        File destFile = new File(destDir, g.getName());
                        // Files already in the destination are never overwritten, so a freshly
                        // compiled class is not replaced by a pre-compiled copy.
                        if (!destFile.exists()) {
                            FileUtils.copyFile(g, destFile, true);
                            mReporter.d("Copied %s", g);
                        }
                    }
                }
            } else {
                // An unrecognised source is neither copied nor marked uncompiled, so it is skipped
                // entirely.
                mReporter.e("Invalid source file type: " + src);
            }
        }
        return uncompiledSources;
    }

    private ProcessResult compileSrc(Collection<File> srcFilesOfSameType,
                                     LinkedHashSet<File> classpaths) {
        // Batches are non-empty and hold a single source type, so the first file decides the
        // compiler.
        File firstFile = srcFilesOfSameType.iterator().next();

        if (PathUtils.isJavaFile(firstFile)) {
            return mJavacCmd.compile(srcFilesOfSameType,
                    classpaths,
                    mOutputClassesDir,
                    mSandboxOptions.compilationLevel.version);
        } else if (PathUtils.isKotlinFile(firstFile)) {
            if (mKotlincCmd.isPresent()) {
                // The Java compilation level is not passed to the Kotlin compiler.
                return mKotlincCmd.get().compile(srcFilesOfSameType, classpaths, mOutputClassesDir, null);
            } else {
                mReporter.e("Cannot find Kotlin compiler, have you installed the Kotlin IDEA plugin?");
                // A failed result makes compileInBatches stop and return false.
                return ProcessResult.failedEmptyResult();
            }
        } else {
            throw new IllegalArgumentException("Unsupported source file type: " + firstFile.getName());
        }
    }

    private Collection<File> selectKotlinFiles(Collection<File> srcFiles) {
        return CollectionUtils.select(srcFiles, new Predicate<File>() {
            @Override
            public boolean evaluate(File object) {
                return PathUtils.isKotlinFile(object);
            }
        });
    }

    private Collection<File> selectJavaFiles(Collection<File> srcFiles) {
        return CollectionUtils.select(srcFiles, new Predicate<File>() {
            @Override
            public boolean evaluate(File object) {
                return PathUtils.isJavaFile(object);
            }
        });
    }

    private Collection<File> collectSrcFiles(Collection<File> files) {
        // A HashSet drops duplicate files and does not keep input order.
        final Set<File> result = new HashSet<>();
        CollectionUtils.forAllDo(files, new Closure<File>() {
            @Override
            public void execute(File input) {
                if (PathUtils.isJavaFile(input) || PathUtils.isKotlinFile(input)) {
                    result.add(input);
                }
            }
        });
        return result;
    }

    private Collection<Dependant> retrieveDependants(Collection<File> srcFiles) {
        mReporter.d("Retrieving dependants...");
        return mSandboxOptions.dependentRetriever.getDependants(srcFiles);
    }

    private boolean makeDex(int compileSdkVersion) {
        try {
            // dx writes into a temp file inside the classes dir. DexFixer then writes the final
            // dex, using the main dex that holds the R classes.
            File tempDexFile = new File(mOutputClassesDir, "sandbox.temp.dex");
            ProcessResult dexResult = mDxCmd.dex(mOutputClassesDir, tempDexFile);

            // This requires an empty stderr as well as success, which is stricter than the compile
            // step.
            if (dexResult.wasSuccessfulWithNoErrors()) {
                if (tempDexFile.exists()) {
                    mReporter.d("Fixing sandbox dex...");
                    DexFixer.updateDex(tempDexFile, mOutputDexFile, mMainDexContainingRClasses, compileSdkVersion);
                    return true;
                } else {
                    // dx can succeed without writing a file, for example when the only change was
                    // an empty source.
                    mReporter.i("Couldn't find sandbox.dex file. Perhaps you just added an empty file.");
                }
            } else {
                mReporter.e(dexResult.stderr);
            }
        } catch (IOException e) {
            mLogger.logToFile("Failed to prepare sandbox.dex. Try clicking the \"Reload custom views\" button", e);
        }
        return false;
    }

    /**
     * Deleted source files currently need no cleanup.
     */
    private void cleanupDeletedFiles(Collection<File> deletedFiles) {
        for (File file : deletedFiles) {
        }
    }

    private void restoreCompilerGeneratedFiles(Map<File,File> movedDuplicateClasses) {
        for (File classFile : movedDuplicateClasses.keySet()) {
            File tmpFile = movedDuplicateClasses.get(classFile);
            try {
                // It could so happen that compilation re-generated the class file (and a class file
                // was identified as duplicate).
                if (classFile.exists()) {
                    // The freshly generated class wins, and the moved-aside copy is discarded.
                    FileUtils.deleteQuietly(tmpFile);
                } else {
                    FileUtils.moveFile(tmpFile, classFile);
                }
            } catch (IOException e) {
                // On failure the .tmp file is left in place.
                mReporter.d("Failed to move file %s to %s. Exception: %s ", tmpFile, classFile, e);
            }
        }
    }

    /**
     * Move compiler-generated files that can be compiled from given source files, but
     * are located in classpath. If not moved, these generated files will confuse javac.
     * @return map of the moved files to the destination to which they were moved.
     */
    private Map<File,File> moveCompilerGeneratedFilesInClasspaths(Collection<File> srcFilesToCompile,
                                                                   LinkedHashSet<File> classpaths) {
        Set<File> duplicatesToMove = collectCompilerGeneratedFilesFor(srcFilesToCompile, classpaths);
        Map<File,File> movedDuplicates = new HashMap<>();
        for (File classFile : duplicatesToMove) {
            // For example, Foo.class is moved to Foo.class.tmp in the same directory.
            File tmpFile = new File(classFile.getParent(), classFile.getName() + ".tmp");
            try {
                // A leftover .tmp from an earlier run is removed, since moveFile fails when the
                // destination already exists.
                FileUtils.deleteQuietly(tmpFile);
                FileUtils.moveFile(classFile, tmpFile);
                // Only files that were actually moved are recorded, so the restore step never
                // touches files that stayed.
                movedDuplicates.put(classFile, tmpFile);
            } catch (IOException e) {
                mReporter.d("Failed to move file %s to %s. Exception: %s ", classFile, tmpFile, e);
            }
        }
        return movedDuplicates;
    }

    private Set<File> collectCompilerGeneratedFilesFor(Collection<File> srcFiles, LinkedHashSet<File> classpaths) {
        Set<File> compilerGeneratedFiles = new HashSet<>();
        for (File srcFile : srcFiles) {
            try {
                Optional<? extends SrcInfo> srcInfo = SrcInfo.create(srcFile);
                if (srcInfo.isPresent()) {
                    Collection<File> matchedClassFiles = findCompilerGeneratedFiles(srcInfo.get(), classpaths);
                    compilerGeneratedFiles.addAll(matchedClassFiles);
                }
            } catch (IOException e) {
                // If a source can't be read, its generated files stay on the classpath.
                mLogger.logToFile("Unable to read package name from " + srcFile, e);
            }
        }
        return compilerGeneratedFiles;
    }

    private Set<File> findCompilerGeneratedFiles(SrcInfo srcInfo, Collection<File> classpaths) {
        Set<File> compilerGeneratedFiles = new HashSet<>();
        for (File cp : classpaths) {
            // Jars on the classpath are skipped; only existing directories are searched.
            if (cp.exists() && cp.isDirectory()) {
                File pkgdir = srcInfo.getPackageDir(cp);
                if (pkgdir.exists()) {
                    IOFileFilter filter = srcInfo.createFilterForCompilerGeneratedFiles();
                    // A null directory filter means only the package dir itself is listed, not its
                    // subdirectories.
                    Collection<File> classFiles = FileUtils.listFiles(pkgdir, filter, null);
                    StdoutLog.d("compiler generated files on classpath: %s", classFiles);
                    compilerGeneratedFiles.addAll(classFiles);
                }
            }
        }

        return compilerGeneratedFiles;
    }
}
