package com.telnenix.mirror.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Represents a command to run a compiler.
 */
public abstract class CompilerCommand extends Command {

    private final File mCompilerExecFile;

    /**
     * Resolves the compiler executable for the current OS and makes it executable if it isn't yet.
     *
     * @param cmdNix     The executive's name for a unix-like system.
     * @param cmdWindows The executive's name for Windows.
     * @param binDir     The directory containing the compiler executive. Cannot be null.
     */
    public CompilerCommand(String cmdNix, String cmdWindows, File binDir, boolean verboseMode, Reporter reporter) {
        super(verboseMode, reporter);

        // The executable is chosen by OS name, and no check is made that the file exists.
        mCompilerExecFile = FileUtils.getFile(binDir,
                SystemUtils.IS_OS_WINDOWS ? cmdWindows : cmdNix);

        checkPermission(mCompilerExecFile);
    }

    /**
     * Grants execute permission to the owner only. The result is ignored, so a failure shows up
     * later as a start error that Command logs.
     */
    private void checkPermission(File compilerExecFile) {
        if (!compilerExecFile.canExecute()) {
            compilerExecFile.setExecutable(true, true);
        }
    }

    /**
     * @return a ProcessBuilder for calling the compiler executable with the given arguments
     */
    protected ProcessBuilder getProcessBuilder(List<String> arguments) {
        // The absolute executable path comes first, followed by the arguments. The process is
        // started without a shell, so the arguments are passed as they are.
        List<String> parts = new ArrayList<String>();
        parts.add(mCompilerExecFile.getAbsolutePath());
        parts.addAll(arguments);

        ProcessBuilder pb = new ProcessBuilder();
        return pb.command(parts);
    }

    /**
     * Compiles the given source files and writes the output to the given {@code outputClassesDir}
     * directory.
     *
     * @param srcFiles         Source files to compile
     * @param outputClassesDir Directory to write compiler output to. This directory must exist and be writable.
     * @param langVersion      The language version in the format recognized by the compiler.
     */
    public ProcessResult compile(Collection<File> srcFiles, LinkedHashSet<File> classpaths, File outputClassesDir,
                                 String langVersion) {
        List<String> arguments = createArguments(classpaths, srcFiles, outputClassesDir, langVersion);
        return startProcessAndWaitForOutput(getProcessBuilder(arguments));
    }

    /**
     * Classpath order is kept by the LinkedHashSet, so subclasses should keep it when building the
     * arguments.
     */
    protected abstract List<String> createArguments(LinkedHashSet<File> classpaths, Collection<File> srcFiles,
                                                    File outputClassesDir, String langVersion);
}
