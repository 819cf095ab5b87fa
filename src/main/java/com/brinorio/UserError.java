package com.brinorio;

/**
 * A problem the user of the device has to fix, such as a wrong clock. The message is written for
 * that user and may be shown as it is.
 */
public class UserError extends Exception {
    public UserError(String message) {
        super(message);
    }
}
