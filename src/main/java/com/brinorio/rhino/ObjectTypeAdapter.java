/*
 * A script object for one schema ObjectType that queries and creates items in the ObjectStore
 * taken from an ObjectStoreAdapter. where, also exposed as all, filters every item of the type by
 * an expression built from the call arguments. get, also exposed as find_one, returns one matching
 * item or null, and create wraps a new Item and can fill it through the item adapter's set_all.
 * Failures in the two lookups are rethrown as WrappedException so that scripts see them as errors.
 */
package com.brinorio.rhino;

import com.brinorio.UUID;
import com.brinorio.data.DataSet;
import com.brinorio.data.Item;
import com.brinorio.data.ObjectStore;
import com.brinorio.data.Query;
import com.brinorio.query.BoundExpression;
import com.brinorio.schema.ObjectType;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

public class ObjectTypeAdapter extends ScriptableObject {

    private final BaseFunction where = new StandardFunction("where") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            try {
                Query query = store.getAll(type.getName());
                BoundExpression filter = Environment.expressionFromArgs(type, args);
                return new QueryAdapter(scope, query.filter(filter));            
            }
            catch (Exception e) {
                throw new WrappedException(e);
            }
        }
    };

    private final BaseFunction get = new StandardFunction("get") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            try {
                ItemAdapter adapter = null;

                // Exactly one string argument is taken as an item id. Any other arguments,
                // including several strings, become a filter expression, and the first result of a
                // one-item limit is returned.
                if (args.length == 1 && args[0] instanceof String) {
                    String id = (String) args[0];
                    Item object = store.get(type.getName(), UUID.from(id));
                    if (object != null) {
                        adapter = new ItemAdapter(scope, object);
                    }
                }
                else {
                    BoundExpression filter = Environment.expressionFromArgs(type, args);
                    DataSet result = store.getAll(type.getName()).filter(filter).limit(1).execute();
                    
                    if (!result.isEmpty()) {
                        adapter = new ItemAdapter(scope, result.get(0));
                    }
                }
                
                // When nothing matches, adapter is still null, and the script receives null.
                return adapter;
            }
            catch (Exception e) {
                throw new WrappedException(e);
            }
        }
    };

    private final BaseFunction create = new StandardFunction("create") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Item item = new Item(store, type);
            ItemAdapter adapter = new ItemAdapter(scope, item);

            // The first argument goes through set_all, so only keys that name attributes or
            // relationships of the type are applied. create never calls save itself, so the script
            // must call save on the result.
            if (args.length >= 1) {
                Object attributes = args[0];
                
                BaseFunction setAll = (BaseFunction) (adapter.get("set_all", adapter));
                setAll.call(cx, scope, adapter, new Object[] { attributes });
            }
            
            return adapter;
        }
    };

    private ObjectType type;
    private ObjectStore store;

    public ObjectTypeAdapter(Scriptable parentScope, ObjectStoreAdapter adapter, ObjectType type) {
        super(parentScope, null);
        this.type = type;
        this.store = adapter.getStore();
        super.defineProperty("all", where, EMPTY);
        super.defineProperty("where", where, EMPTY);
        super.defineProperty("create", create, EMPTY);
        super.defineProperty("find_one", get, EMPTY);
        super.defineProperty("get", get, EMPTY);
        super.defineProperty("toString", Environment.TOSTRING, EMPTY);
    }

    @Override
    public String getClassName() {
        return "ObjectType";
    }
    
    @Override
    public String toString() {
        return "[ObjectType " + type.getName() + "]";
    }
    
}
