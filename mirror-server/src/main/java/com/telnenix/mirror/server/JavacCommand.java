/*
 * Supplies the javac argument list for CompilerCommand: the same language level for source and
 * target, the joined classpath, the boot classpath, the output directory and then the source
 * files.
 */
package com.telnenix.mirror.server;

import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class JavacCommand extends CompilerCommand {
    private final String mBootclassPath;

    public JavacCommand(boolean verbose, File javaBinDir, Reporter reporter, String bootclassPath) {
        super("javac", "javac.exe", javaBinDir, verbose, reporter);
        mBootclassPath = bootclassPath;
    }

    @Override
    protected List<String> createArguments(LinkedHashSet<File> classpaths, Collection<File> srcFiles,
                                           File outputClassesDir, String langVersion) {
        // Entries are joined with the platform path separator, ':' or ';', in the set's insertion
        // order, which is the order javac searches them.
        String classpathParam = Joiner.on(File.pathSeparator).join(PathUtils.filesToPaths(classpaths));
        List<String> arguments = new ArrayList<String>();
        arguments.add("-source");
        arguments.add(langVersion);
        arguments.add("-target");
        arguments.add(langVersion);
        arguments.add("-classpath");
        arguments.add(classpathParam);
        arguments.add("-bootclasspath");
        arguments.add(mBootclassPath);
        arguments.add("-d");
        arguments.add(outputClassesDir.getAbsolutePath());
        arguments.addAll(PathUtils.filesToPaths(srcFiles));
        return arguments;
    }
}
