package com.telnenix.mirror.server;

/**
 * The project, or the SDK that it is built with, is not set up as the server needs.
 */
public class ProjectConfigException extends Exception {

    public ProjectConfigException(String message) {
        super(message);
    }

    public ProjectConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
