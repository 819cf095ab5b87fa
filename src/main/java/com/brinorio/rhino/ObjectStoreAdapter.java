/*
 * Builds one ObjectTypeAdapter per type of the store's definition at construction, passing the
 * scope and this adapter to each; the wrapped store stays available through getStore.
 */
package com.brinorio.rhino;

import com.brinorio.data.ObjectStore;
import com.brinorio.schema.ObjectType;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The DB, Store, TempDB and TempStore scope objects: one ObjectTypeAdapter per object type of the
 * store's schema, named after the type, e.g. DB.person.
 */
public class ObjectStoreAdapter extends ScriptableObject {

    private final ObjectStore store;

    public ObjectStoreAdapter(Scriptable scope, ObjectStore store) {
        super(scope, null);
        this.store = store;
        super.defineProperty("toString", Environment.TOSTRING, DONTENUM);
        for (ObjectType type : store.getDefinition().getObjectTypes()) {
            // The types are read only once, so a type added to the definition later gets no
            // property; a type named toString would replace the toString defined just above.
            super.defineProperty(type.getName(), new ObjectTypeAdapter(scope, this, type), EMPTY);
        }
    }

    public ObjectStore getStore() {
        return store;
    }

    @Override
    public String getClassName() {
        return "ObjectStore";
    }

    @Override
    public String toString() {
        return "[ObjectStore " + store.getName() + "]";
    }
}
