/*
 * A single helper that runs the script engine's JSON.stringify and turns each of its outcomes into
 * either a string or null.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;

/**
 * JSON text of script values.
 */
public final class Json {

    private Json() {
    }

    /**
     * The text JSON.stringify gives for the value, or null where there is none: undefined, a
     * function, or a value JSON cannot hold (such as a cyclic object).
     */
    public static String toString(Context cx, Scriptable scope, Object value) {
        try {
            Object json = NativeJSON.stringify(cx, scope, value, null, null);
            // stringify gives Undefined, not a string, for undefined and for functions, and that
            // is returned as null.
            return json instanceof CharSequence ? json.toString() : null;
        } catch (EcmaError e) {
            // A cyclic object makes stringify throw a TypeError, which arrives as an EcmaError and
            // also becomes null; other exceptions still propagate.
            return null;
        }
    }
}
