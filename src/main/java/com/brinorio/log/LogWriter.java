package com.brinorio.log;

/**
 * Receives the messages that pass Logger's level filter. Writers are called with Logger's writer
 * list locked, so log must not add or remove writers.
 */
public interface LogWriter {
    /**
     * @param component the name the Logger was made with
     * @param level one of the Logger level constants, e.g. Logger.WARN
     * @param message the text, "" when only an exception was logged
     * @param e the exception logged with the message, or null
     */
    void log(String component, int level, String message, Throwable e);
}
