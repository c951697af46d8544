/*
 * Holds the settings for sandbox compilation: the JDK home, an optional Kotlin compiler home,
 * source dirs, class paths, classes folders, the Java compilation level, and the retriever that
 * finds sources affected by a change. All fields are final and set once in the constructor. Two
 * nested interfaces describe how dependants are found and what each one reports.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.util.Optional;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SandboxOptions {

    public final File jdkHome;
    public final Set<File> sourceDirs;
    public final Set<File> classPaths;
    public final Set<File> classesFolders;
    public final CompilationLevel compilationLevel;
    public final DependentRetriever dependentRetriever;
    /**
     * Location of the Kotlin compiler, if known.
     */
    public final Optional<File> kotlincHome;

    public SandboxOptions(File jdkHome,
                          Optional<File> kotlincHome,
                          Set<File> sourceDirs,
                          LinkedHashSet<File> classPaths,
                          LinkedHashSet<File> classesFolders,
                          CompilationLevel compilationLevel,
                          DependentRetriever dependentRetriever) {
        this.jdkHome = jdkHome;
        this.kotlincHome = kotlincHome;
        this.dependentRetriever = dependentRetriever;
        // The three sets are stored as read-only views, not copies. The constructor takes
        // classPaths and classesFolders as LinkedHashSets, so the views iterate in insertion
        // order.
        this.sourceDirs = Collections.unmodifiableSet(sourceDirs);
        this.classPaths = Collections.unmodifiableSet(classPaths);
        this.classesFolders = Collections.unmodifiableSet(classesFolders);
        this.compilationLevel = compilationLevel;
    }

    /**
     * Finds the source files depending on changed ones.
     */
    public interface DependentRetriever {
        /**
         * Find affected source files as these files were changed.
         */
        Collection<Dependant> getDependants(Collection<File> changedFiles);
    }

    /**
     * Represents a source file and whether it needs to be compiled.
     */
    public interface Dependant {
        boolean mustCompile();
        File getSrcFile();
    }

    /** Java compilation level */
    public enum CompilationLevel {
        JDK_1_3("1.3"),
        JDK_1_4("1.4"),
        JDK_1_5("1.5"),
        JDK_1_6("1.6"),
        JDK_1_7("1.7"),
        JDK_1_8("1.8"),
        JDK_1_9("1.9");

        /**
         * Version string for the level, e.g. "1.8" for JDK_1_8.
         */
        public final String version;

        private CompilationLevel(String version) {
            this.version = version;
        }
    }

    @Override
    public String toString() {
        // Only four fields are printed; kotlincHome, classesFolders and the retriever are left
        // out.
        return String.format("jdkHome=%s, sourceDirs=%s, classPaths=%s, compLevel=%s",
                jdkHome, sourceDirs, classPaths, compilationLevel);
    }
}
