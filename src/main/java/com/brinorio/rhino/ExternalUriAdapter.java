/*
 * A script object whose uri function wraps its first argument, converted to a string, in an
 * ExternalUriAction flow for the view to carry out; the action takes the calling scope as its
 * parent.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The "external" scope object. An action returning external.uri("tel:555") makes the view open
 * that URI in another app.
 */
public class ExternalUriAdapter extends ScriptableObject {

    private final BaseFunction uri = new StandardFunction("uri") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // ScriptRuntime.toString(args, 0) turns a missing argument into "undefined", so
            // external.uri() yields an action for that text.
            return new ExternalUriAction(scope, ScriptRuntime.toString(args, 0));
        }
    };

    public ExternalUriAdapter(Scriptable scope) {
        super(scope, null);
        // Defined with no attributes, so scripts can overwrite or delete uri and toString on this
        // object.
        super.defineProperty("uri", uri, EMPTY);
        super.defineProperty("toString", Environment.TOSTRING, EMPTY);
    }

    @Override
    public String getClassName() {
        return "External";
    }

    @Override
    public String toString() {
        return "[External]";
    }

    /**
     * The flow that opens a URI outside the application.
     */
    public static class ExternalUriAction extends Flow {

        /**
         * Kept as the text the script gave; nothing here checks it.
         */
        private final String uri;

        public ExternalUriAction(Scriptable scope, String uri) {
            super(scope);
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }

        @Override
        public String getClassName() {
            return "ExternalUri";
        }

        @Override
        public String toString() {
            return "[ExternalUri " + uri + "]";
        }
    }
}
