/*
 * Builds its message by quoting the name in backticks, for example "`total` is not defined", or
 * "`total` " followed by the given message.
 */
package com.brinorio.schema;

import com.brinorio.CodeError;

/**
 * A name in an application file that refers to no known type, variable or attribute.
 */
public class UndefinedError extends CodeError {

    public UndefinedError(final String name) {
        super("`" + name + "` is not defined");
    }

    public UndefinedError(final String name, final String message) {
        super("`" + name + "` " + message);
    }
}
