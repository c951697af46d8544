/*
 * Unchecked wrapper that MirrorApi throws around failed HTTP calls.
 */
package com.telnenix.mirror.server.api;

public class ApiConnectionException extends RuntimeException {
    public ApiConnectionException(Throwable cause) {
        super(cause);
    }
}
