/*
 * Overrides both put forms so that names and indices this object doesn't already own are rejected
 * before the write reaches ScriptableObject.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Base for script objects whose properties are all defined up front and then sealed with
 * preventExtensions. Writing a property that was never defined throws a TypeError instead of being
 * dropped silently, so a misspelt name shows up in the script.
 */
public abstract class StrictSealedObject extends ScriptableObject {

    protected StrictSealedObject(Scriptable scope) {
        super(scope, null);
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        // has(name, this) looks only at this object and not at its prototype chain, so an
        // inherited name still counts as undefined; writes to own properties take the normal path,
        // which still honours READONLY.
        if (!has(name, this)) {
            throw ScriptRuntime.typeError("Cannot set '" + name + "': it is not defined on " + getClassName());
        }
        super.put(name, start, value);
    }

    @Override
    public void put(int index, Scriptable start, Object value) {
        // Indexed writes follow the same rule, so obj[0] = x fails unless index 0 was defined.
        if (!has(index, this)) {
            throw ScriptRuntime.typeError("Cannot set [" + index + "]: it is not defined on " + getClassName());
        }
        super.put(index, start, value);
    }
}
