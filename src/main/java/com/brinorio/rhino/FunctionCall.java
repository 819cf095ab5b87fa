package com.brinorio.rhino;

import com.brinorio.data.Item;
import com.brinorio.data.Location;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Representation of a call to a JS function with a set of java objects as
 * arguments. Java objects are wrapped as JS objects when the JS is executed.
 */
public class FunctionCall {

    private String name;
    private Object[] args;
    private Function function;

    /**
     * Exactly one of name or function is set; the other stays null.
     */
    public FunctionCall(String name, Object... args) {
        this.name = name;
        this.args = args;
    }

    public FunctionCall(Function function, Object... args) {
        this.function = function;
        this.args = args;
    }

    /**
     * Returns the args, wrapped in the relevant scriptables
     * 
     * @return
     */
    public Object[] getArgs(Scriptable scope) {
        int n = args.length;
        Object[] jsArgs = new Object[n];
        for (int i = 0; i < n; i++) {
            Object arg = args[i];
            // Only Item and Location are wrapped, with new adapters on every call; all other
            // arguments pass through unchanged.
            if (arg instanceof Item) {
                arg = new ItemAdapter(scope, (Item) arg);
            } else if (arg instanceof Location) {
                arg = new LocationAdapter(scope, (Location) arg);
            }
            jsArgs[i] = arg;
        }
        return jsArgs;
    }

    /**
     * Get the JS function object, either by fetching one with a matching name, or returning the
     * function provided in the constructor.
     * 
     * @return
     */
    public Function getFunction(Scriptable scope) {
        Function result;
        // A function given in the constructor always wins over a name lookup.
        if (this.function != null) {
            result = this.function;
        } else {
            // Scriptable.get looks only at the scope's own properties, not its prototypes. A
            // missing name or a value that is not a function gives null.
            Object candidate = scope.get(name, scope);
            result = candidate instanceof Function ? (Function) candidate : null;
        }
        return result;
    }

}
