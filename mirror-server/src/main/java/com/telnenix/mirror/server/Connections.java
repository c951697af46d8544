package com.telnenix.mirror.server;

import org.apache.http.client.fluent.Executor;

/**
 * The HTTP executor shared by the server's web requests.
 */
public class Connections {

    private static final Executor EXECUTOR = Executor.newInstance();

    public static Executor executor() {
        return EXECUTOR;
    }
}
