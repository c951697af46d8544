package com.telnenix.mirror.server;

import java.io.IOException;

import org.apache.commons.lang.SystemUtils;

public class ShellCommand extends Command {

    public ShellCommand(boolean verboseMode) {
        super(verboseMode, new Reporter());
    }

    /**
     * Open the specified path in the file browser.
     *
     * @param path The absolute path to open in the file browser
     * @return The process which launched the file browser
     * @throws IOException
     */
    public Process openPathInFileBrowser(String path) throws IOException {
        ProcessBuilder pb = new ProcessBuilder();
        if (SystemUtils.IS_OS_WINDOWS) {
            // Explorer needs backslash separators.
            pb.command("explorer", path.replace('/', '\\'));
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            pb.command("open", path);
        } else {
            // Any other system is assumed to provide xdg-open. start() throws IOException if the
            // command cannot be run.
            pb.command("xdg-open", path);
        }
        // The process is not waited on; the caller owns it.
        return pb.start();
    }


}
