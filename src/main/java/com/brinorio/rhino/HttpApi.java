/*
 * Registers one MethodFunction per HTTP method name; calling one builds an HttpCall from the
 * endpoint and path arguments and the optional options object, without sending anything.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The "http" scope object: http.get, post, put, head and delete, each taking (endpoint, path,
 * options) and returning an HttpCall. An action returns the call; the view then sends it to the
 * named endpoint on the backend and runs the options' success or error function with the
 * response. options: data (a string, or an object sent as JSON), headers (an object of header
 * values), success and error (a function or the name of one).
 */
public class HttpApi extends ScriptableObject {

    /**
     * Each name is both the property name and the method stored in the HttpCall, so these stay
     * lower case, as getMethod documents for callHttp.
     */
    private static final String[] METHODS = new String[] {"get", "post", "put", "head", "delete"};

    public HttpApi(Scriptable scope) {
        super(scope, null);
        for (String method : METHODS) {
            super.defineProperty(method, new MethodFunction(method), EMPTY);
        }
        super.defineProperty("toString", Environment.TOSTRING, EMPTY);
    }

    private static class MethodFunction extends StandardFunction {

        private final String method;

        private MethodFunction(String method) {
            super(method);
            this.method = method;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Options are read only from a script object in the third position; a string or a
            // missing third argument gives a call with no data, headers or callbacks.
            Scriptable options = (args.length > 2 && args[2] instanceof Scriptable) ? (Scriptable) args[2] : null;
            // A missing endpoint or path argument becomes the text "undefined" rather than causing
            // an error.
            return new HttpCall(cx, scope, method, ScriptRuntime.toString(args, 0), ScriptRuntime.toString(args, 1), options);
        }
    }

    @Override
    public String getClassName() {
        return "Http";
    }

    @Override
    public String toString() {
        return "[Http]";
    }
}
