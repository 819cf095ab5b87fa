/*
 * Captures a request that a script described through options, and later turns the response or
 * failure into a FunctionCall for the script's success or error callback. The constructor runs
 * inside the script's Context and reads headers, body and callbacks once. The response side enters
 * its own Context and builds the response object in the call's top-level scope. getHeaders returns
 * the live map, so edits to it change this call's headers.
 */
package com.brinorio.rhino;

import com.brinorio.remote.RemoteService.HttpCallResponse;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A request to one of the backend's endpoints, made by the "http" scope object. The view hands it
 * to RemoteService.callHttp and then runs the FunctionCall that getResponseCall or getFailureCall
 * gives, if the script named a function for that outcome.
 */
public class HttpCall extends Flow {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String method;
    private final String endpoint;
    private final String path;
    private byte[] payload;
    /**
     * Insertion-ordered, so headers keep the order the script listed them in, with an added
     * Content-Type last.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object success;
    private Object error;

    /**
     * Reads the options while the script runs: data as text (an object as its JSON, with a JSON
     * content type unless the headers give one), headers as strings, success and error as functions
     * or function names.
     */
    public HttpCall(Context cx, Scriptable scope, String method, String endpoint, String path, Scriptable options) {
        super(scope);
        this.method = method;
        this.endpoint = endpoint;
        this.path = path;
        if (options != null) {
            Object headerValues = ScriptableObject.getProperty(options, "headers");
            if (headerValues instanceof Scriptable) {
                Scriptable values = (Scriptable) headerValues;
                for (Object id : values.getIds()) {
                    if (id instanceof String) {
                        // Values of any type are converted with ScriptRuntime.toString, so 5
                        // becomes "5" and null becomes "null"; numeric ids, such as those of an
                        // array, are skipped.
                        headers.put((String) id, ScriptRuntime.toString(values.get((String) id, values)));
                    }
                }
            }
            Object data = ScriptableObject.getProperty(options, "data");
            // A primitive string is a CharSequence, not a Scriptable, and is sent as its text; an
            // object or array is sent as JSON. Any other data, such as a number or undefined, or
            // an object Json cannot stringify, leaves payload null.
            String json = data instanceof Scriptable ? Json.toString(cx, scope, data) : null;
            if (data instanceof CharSequence) {
                payload = data.toString().getBytes(UTF8);
            } else if (json != null) {
                payload = json.getBytes(UTF8);
                // Header names are matched exactly, so a script's "content-type" does not stop
                // this default from being added beside it.
                if (!headers.containsKey("Content-Type")) {
                    headers.put("Content-Type", "application/json");
                }
            }
            success = callback(options, "success");
            error = callback(options, "error");
        }
    }

    private static Object callback(Scriptable options, String name) {
        Object value = ScriptableObject.getProperty(options, name);
        // Any other value, such as a number, counts as no callback, and functionCall then returns
        // null for that outcome.
        return (value instanceof Function || value instanceof String) ? value : null;
    }

    /**
     * Lower case, as callHttp takes it: get, post, put, head or delete.
     */
    public String getMethod() {
        return method;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getPath() {
        return path;
    }

    /**
     * The request body, or null when the script gave no data.
     */
    public byte[] getPayload() {
        return payload;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The success function for a 2xx response, otherwise the error function, called with a response
     * object {status, body, headers}; null when the script named no function for that outcome.
     */
    public FunctionCall getResponseCall(HttpCallResponse response) {
        Object callback = response.isSuccess() ? success : error;
        // The body is decoded as UTF-8 whatever charset the response headers name; a null payload
        // gives a null body.
        String body = response.getPayload() == null ? null : new String(response.getPayload(), UTF8);
        return functionCall(callback, response.getStatus(), body, response.getHeaders(), null);
    }

    /**
     * The error function for a request that got no response, called with {status: 0, error:
     * message}; null when the script named no error function.
     */
    public FunctionCall getFailureCall(Exception failure) {
        // Status 0 and a null body mark a request that never got a response; the text comes from
        // DevLog.getNicerException.
        return functionCall(error, 0, null, null, DevLog.getNicerException(failure));
    }

    private FunctionCall functionCall(Object callback, int status, String body, Map<String, String> responseHeaders, String message) {
        // Returning before Context.enter means no response object is built when no callback will
        // receive it.
        if (callback == null) {
            return null;
        }
        // A Context is needed to create script objects; the exit in finally keeps enter and exit
        // balanced even if building the object throws.
        Context cx = Context.enter();
        try {
            // The new objects take their prototypes from the top-level scope of the scope this
            // flow was made in.
            Scriptable scope = ScriptableObject.getTopLevelScope(getParentScope());
            Scriptable response = cx.newObject(scope);
            ScriptableObject.putProperty(response, "status", status);
            ScriptableObject.putProperty(response, "body", body);
            Scriptable headerObject = cx.newObject(scope);
            if (responseHeaders != null) {
                for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
                    ScriptableObject.putProperty(headerObject, header.getKey(), header.getValue());
                }
            }
            ScriptableObject.putProperty(response, "headers", headerObject);
            if (message != null) {
                ScriptableObject.putProperty(response, "error", message);
            }
            // A function name is passed on as a string, to be looked up when the FunctionCall
            // runs.
            return (callback instanceof Function) ? new FunctionCall((Function) callback, response) : new FunctionCall((String) callback, response);
        } finally {
            Context.exit();
        }
    }

    @Override
    public String getClassName() {
        return "HttpCall";
    }

    @Override
    public String toString() {
        return "[HttpCall " + method + " " + endpoint + path + "]";
    }
}
