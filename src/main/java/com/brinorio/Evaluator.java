package com.brinorio;

import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

/**
 * Reads and writes dotted paths such as "job.owner.name": the first name is looked up in the
 * scope, each further name in the value found so far.
 */
public class Evaluator {

    /**
     * A path through a null or a value without names gives null.
     */
    public static Object evaluate(Evaluable scope, String path) {
        int dot = path.indexOf('.');
        if (dot == -1) {
            return scope.get(path);
        }
        Object head = scope.get(path.substring(0, dot));
        return head instanceof Evaluable ? ((Evaluable) head).evaluate(path.substring(dot + 1)) : null;
    }

    public static void evaluate(Evaluable scope, String path, Object value) throws ScriptError {
        int dot = path.lastIndexOf('.');
        if (dot == -1) {
            scope.set(path, value);
            return;
        }
        Object target = evaluate(scope, path.substring(0, dot));
        if (!(target instanceof Evaluable)) {
            throw new ScriptError("Cannot set " + path + ": " + path.substring(0, dot) + " is not an object");
        }
        ((Evaluable) target).set(path.substring(dot + 1), value);
    }

    /**
     * The variable a path names, found through the types alone; null if any name is unknown.
     */
    public static Variable getVariable(Type type, String path) {
        Variable variable = null;
        for (String name : path.split("\\.")) {
            if (type == null) {
                return null;
            }
            variable = type.getAttribute(name);
            if (variable == null) {
                return null;
            }
            type = variable.getType();
        }
        return variable;
    }

    public static boolean isWritable(Evaluable scope, String path) {
        if (path == null) {
            return false;
        }
        if (path.indexOf('.') == -1) {
            return scope.isWritable(path);
        }
        Variable variable = getVariable(scope.getType(), path);
        return variable != null && variable.isWritable();
    }
}
