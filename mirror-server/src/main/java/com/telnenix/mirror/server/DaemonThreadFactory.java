package com.telnenix.mirror.server;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, so that background work never keeps the program from exiting.
 */
public class DaemonThreadFactory implements ThreadFactory {

    private final ThreadFactory mDefaultFactory = Executors.defaultThreadFactory();

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = mDefaultFactory.newThread(r);
        thread.setDaemon(true);
        return thread;
    }
}
