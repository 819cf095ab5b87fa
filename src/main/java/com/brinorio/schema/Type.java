/*
 * Base of all value types: each subclass fixes a Java value class, and this base checks values
 * against it, formats them for display and converts them to and from stored messages. The public
 * methods handle null themselves and pass only non-null values to the protected hooks
 * valueToString, toPbImplementation and fromPbImplementation, which subclasses override. A type
 * that does not override the storage hooks throws UnsupportedOperationException when a non-null
 * value is stored or read.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.ScriptError;
import com.brinorio.data.ValidationError;

import java.util.Collections;
import java.util.List;

/**
 * A type of value that variables and attributes hold. Values are instances of the value class.
 */
public abstract class Type<T> {

    private final Class<T> valueClass;

    protected Type(final Class<T> valueClass) {
        this.valueClass = valueClass;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public boolean isCorrectType(final Object value) {
        return valueClass.isInstance(value);
    }

    /**
     * Null passes unchanged; any other value must be an instance of the value class.
     */
    public T checkType(final Object value) throws ScriptError {
        if (value == null) {
            return null;
        }
        if (!isCorrectType(value)) {
            // The message names the type through its toString; for example, a
            // SingleChoiceBooleanType given text gives "Expected a Boolean, received String".
            throw new ScriptError("Expected a " + this + ", received " + value.getClass().getSimpleName());
        }
        return valueClass.cast(value);
    }

    /**
     * Types with members (objects, views) override this. Others have none.
     */
    public Variable getAttribute(final String name) {
        return null;
    }

    public List<ValidationError> validate(final T value) {
        return Collections.emptyList();
    }

    /**
     * Null gives an empty string; other values are formatted by the type.
     */
    public String format(final Object value, final String format) {
        // format does not go through checkType, so valueClass.cast throws ClassCastException when
        // a value of another class reaches it.
        return value == null ? "" : valueToString(valueClass.cast(value), format);
    }

    protected String valueToString(final T value, final String format) {
        return String.valueOf(value);
    }

    public Message.Value toPb(final Object value) {
        return value == null ? null : toPbImplementation(value);
    }

    public Object fromPb(final Message.Value pb) {
        return pb == null ? null : fromPbImplementation(pb);
    }

    protected Message.Value toPbImplementation(final Object value) {
        throw new UnsupportedOperationException(this + " values are not stored");
    }

    protected Object fromPbImplementation(final Message.Value pb) {
        throw new UnsupportedOperationException(this + " values are not stored");
    }

    protected static int safeParseNumber(final String text, final int fallback) {
        try {
            // Surrounding whitespace is ignored, so " 42 " gives 42 while "4x" gives the fallback.
            // The text must not be null, because only NumberFormatException is caught.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
