package com.brinorio;

import com.brinorio.schema.Type;

/**
 * Something with named values that expressions such as "person.name" are read against: a view's
 * variables, or an item's attributes.
 */
public interface Evaluable {
    Type getType();

    Object get(String key);

    void set(String key, Object value) throws ScriptError;

    boolean isWritable(String key);

    Object evaluate(String expression);

    void evaluate(String expression, Object value) throws ScriptError;
}
