/*
 * Supplies the kotlinc-jvm argument list for CompilerCommand, adding the Android jar to the
 * classpath and passing the compiler's installation directory as its Kotlin home.
 */
package com.telnenix.mirror.server;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class KotlincCommand extends CompilerCommand {
    private final File mKotlinHome;
    private final File mAndroidJar;

    public KotlincCommand(boolean verbose, File kotlinBinDir, Reporter reporter, File androidJar) {
        super("kotlinc-jvm", "kotlinc-jvm.bat", kotlinBinDir, verbose, reporter);
        // The Kotlin home is taken as the parent of the bin directory, so /opt/kotlinc/bin gives
        // /opt/kotlinc.
        mKotlinHome = kotlinBinDir.getParentFile();
        mAndroidJar = androidJar;
    }

    @Override
    protected List<String> createArguments(LinkedHashSet<File> classpaths,
                                           Collection<File> srcFiles,
                                           File outputClassesDir,
                                           String langVersion) {
        // Guava's union view iterates classpaths in their order and then the Android jar, so the
        // jar comes last and appears only once even if it is already listed.
        Set<File> klasspath = Sets.union(classpaths, Sets.newHashSet(mAndroidJar));
        String classpathParam = Joiner.on(File.pathSeparator).join(PathUtils.filesToPaths(klasspath));
        List<String> args = new ArrayList<String>();
        args.add("-classpath");
        args.add(classpathParam);
        args.add("-d");
        args.add(outputClassesDir.getAbsolutePath());
        args.add("-kotlin-home");
        args.add(mKotlinHome.getAbsolutePath());

        args.addAll(PathUtils.filesToPaths(srcFiles));
        return args;
    }
}
