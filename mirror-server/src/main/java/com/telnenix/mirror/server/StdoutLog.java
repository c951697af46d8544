package com.telnenix.mirror.server;

/**
 * A class to print to stdout. Used when we can't find any other way or we want to avoid the option
 * of messing up the screen and want to guarantee logs going to stdout
 */
public class StdoutLog {
    /**
     * Debug log
     */
    public static void d(String msgFormat, Object... args) {
        // Printed only in debug builds. The message always goes through String.format, so a
        // literal '%' must be written as "%%".
        if (BuildConfig.isDebug()) {
            System.out.println("[ Mirror Debug ] "
                    + String.format(msgFormat, args));
        }
    }
}
