/*
 * Checked exception that wraps the cause when a trial cannot be started.
 */
package com.telnenix.mirror.server.user;

@SuppressWarnings("serial")
public class CannotStartTrialException extends Exception {
    public CannotStartTrialException(Throwable cause) {
        super(cause);
    }
}
