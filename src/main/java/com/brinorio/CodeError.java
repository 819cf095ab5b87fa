package com.brinorio;

import com.brinorio.xml.ParseTracer;

/**
 * A problem in a business app package, such as an unknown tag in a view or a field without a
 * type in the schema. An error made while a package file is being read takes the source position
 * ParseTracer holds at that moment, and its message starts with it, for example
 * "main.view.xml line 12: Invalid tag: foo".
 */
public class CodeError extends Exception {
    private final String sourcePosition = ParseTracer.getSourcePosition();

    public CodeError(String message) {
        super(message);
    }

    /**
     * Wraps another exception; the message is the cause's class name and message.
     */
    public CodeError(Throwable cause) {
        super(cause);
    }

    public CodeError(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        return sourcePosition == null ? message : sourcePosition + ": " + message;
    }
}
