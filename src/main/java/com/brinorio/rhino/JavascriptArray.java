/*
 * Wraps a Java array as a script array; the constructor uses the current Context only to find the
 * scope of the running script, and toString formats the elements without any Context.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.TopLevel;

/**
 * A script array of Java values, e.g. the options of a multiple-choice attribute. Made while a
 * script runs, it takes the Array prototype of that script's scope, so array methods work on it.
 */
public class JavascriptArray extends NativeArray {

    public JavascriptArray(Object[] array) {
        super(array);
        Context cx = Context.getCurrentContext();
        // Outside a running script, such as when built from plain Java code, no prototype or
        // parent is set, so array methods are not found on the result.
        if (cx != null && ScriptRuntime.hasTopCall(cx)) {
            ScriptRuntime.setBuiltinProtoAndParent(this, ScriptRuntime.getTopCallScope(cx), TopLevel.Builtins.Array);
        }
    }

    /**
     * The elements joined by commas, as a script's Array toString gives them.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < getLength(); i++) {
            if (i > 0) {
                result.append(',');
            }
            Object element = get(i);
            // Null elements add no text, so [1, null, 3] gives "1,,3".
            if (element != null) {
                result.append(element);
            }
        }
        return result.toString();
    }
}
