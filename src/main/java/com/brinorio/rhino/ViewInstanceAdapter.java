/*
 * Exposes a ViewInstance to scripts as an object whose properties are the view's variables. The
 * constructor defines one accessor property per variable name. Each accessor is a getter and
 * setter pair that keeps only the name and goes back to the shared instance on every access. The
 * getter converts the stored Java value to a script value by the variable's type, and the setter
 * converts the assigned value back. Once the properties are defined, the object is closed to new
 * properties.
 */
package com.brinorio.rhino;

import com.brinorio.rhino.ui.ViewInstance;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The "view" scope object: one property per variable of the view, reading and writing the
 * ViewInstance's values converted by the variable's type, e.g. view.job = DB.job.create().
 * Writing a name that is no variable fails.
 */
public class ViewInstanceAdapter extends StrictSealedObject {

    private final ViewInstance instance;

    public ViewInstanceAdapter(Scriptable scope, ViewInstance instance) {
        super(scope);
        this.instance = instance;
        // Context.enter is paired with Context.exit in the finally block, so the context is
        // released even when defining a property throws.
        Context cx = Context.enter();
        try {
            Environment.defineHiddenConstant(cx, this, "toString", Environment.TOSTRING);
            for (String name : instance.getAllVariableNames()) {
                // A variable whose name is already a property here or on the prototype chain, such
                // as toString, is skipped and keeps that property.
                if (!ScriptableObject.hasProperty(this, name)) {
                    Environment.defineProperty(cx, this, name, new VariableGetter(name), new VariableSetter(name), false, true);
                }
            }
            // Comes after the loop so that every variable property is defined before the object
            // stops accepting new properties.
            super.preventExtensions();
        } finally {
            Context.exit();
        }
    }

    @Override
    public String getClassName() {
        return "View";
    }

    @Override
    public String toString() {
        return "[View " + instance.getView().getPath() + "]";
    }

    private class VariableGetter extends StandardFunction {

        private final String name;

        private VariableGetter(String name) {
            super(ViewInstanceAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Reads through instance on every call, so a script always sees the current value and
            // nothing is cached here.
            return Environment.javaToJs(scope, instance.getType(name), instance.get(name));
        }
    }

    private class VariableSetter extends StandardFunction {

        private final String name;

        private VariableSetter(String name) {
            super(ViewInstanceAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Only args[0] is used, since a setter receives the assigned value as its single
            // argument; the converted value goes straight into the instance.
            instance.set(name, Environment.jsToJava(instance.getType(name), args[0]));
            return null;
        }
    }
}
