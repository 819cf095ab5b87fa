package com.brinorio;

/**
 * A failure while running or evaluating business app script, such as a value of the wrong type
 * assigned to a field. The message says what went wrong in terms of the script.
 */
public class ScriptError extends Exception {
    public ScriptError(String message) {
        super(message);
    }
}
