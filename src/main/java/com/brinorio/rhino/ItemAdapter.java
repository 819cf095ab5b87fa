/*
 * Wraps a data Item as a sealed script object whose properties read and write the item's
 * attributes and relationships, alongside hidden save, reload, destroy, set_all and toString
 * functions. The constructor installs the methods, then the attributes, then the belongs-to and
 * has-many properties, skipping any name already defined, and seals the object last. Attribute
 * reads and writes convert values between script and Java by the attribute's schema Type through
 * Environment. Belongs-to behavior depends on the script API version, looked up through
 * JourneyApiAdapter on each access, so a later useApi call changes it for wrappers that already
 * exist.
 */
package com.brinorio.rhino;

import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.log.Logger;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

public class ItemAdapter extends StrictSealedObject {

    private static final Logger log = Logger.get("ItemAdapter");

    /**
     * Like reload and destroy below, ignores its arguments, acts on the enclosing adapter's item
     * and returns null to the script.
     */
    private final BaseFunction save = new StandardFunction("save") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            item.save();
            return null;
        }
    };

    private final BaseFunction reload = new StandardFunction("reload") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            item.reload();
            return null;
        }
    };

    private final BaseFunction tostring = new StandardFunction("tostring") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Returns the item's display text, the same value the Java toString override gives.
            return item.getDisplay();
        }
    };

    private final BaseFunction destroy = new StandardFunction("destroy") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            item.delete();
            return null;
        }
    };

    /**
     * Copies each string-keyed property of a script object onto the item. Attribute names go
     * through this object's own put, so the AttributeSetter converts and stores the value.
     * Relationship names go straight to setRelationship, which does not apply the API-version
     * check in BelongsToSetter. Other keys, and a missing or non-object argument, are ignored.
     * Example: set_all({name: "A", owner: other, junk: 1}) sets name and owner and drops junk.
     */
    private final BaseFunction set_all = new StandardFunction("set_all") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length > 0 && args[0] instanceof Scriptable) {
                Scriptable attributes = (Scriptable) args[0];
                
                for (Object key : attributes.getIds()) {
                    if (key instanceof String) {
                        String attrName = (String) key;
                        Object value = attributes.get(attrName, thisObj);
                        
                        if (item.getType().hasAttribute(attrName)) {
                            ItemAdapter.this.put(attrName, thisObj, value);
                        }
                        else if (item.getType().hasRelationship(attrName)) {
                            setRelationship(attrName, value);
                        }
                    }
                }
            }
            
            return null;
        }
    };
    
    /**
     * Every property and function of this adapter reads or changes this item directly, so two
     * adapters over the same Item instance see each other's changes.
     */
    private Item item;

    public ItemAdapter(Scriptable scope, Item item) {
        super(scope);
        this.item = item;
        // Context.enter binds a Rhino context to the current thread while properties are defined;
        // the finally exit balances it even if a definition throws.
        Context cx = Context.enter();
        try {
            setupMethods(cx);
            setupAttributes(cx);
            setupBelongsTo(cx);
            setupHasMany(cx);
            // Sealing comes last because the setup steps above must still be able to add
            // properties; after it, scripts cannot add new names.
            super.preventExtensions();
        }
        finally {
            Context.exit();
        }
    }

    private void setupMethods(Context cx) {
        // Methods are defined before any schema property, so an attribute or relationship whose
        // name matches one of them, or "id", is skipped by the hasProperty checks that follow.
        Environment.defineHiddenConstant(cx, this, "save", save);
        Environment.defineHiddenConstant(cx, this, "destroy", destroy);
        Environment.defineHiddenConstant(cx, this, "toString", tostring);
        Environment.defineHiddenConstant(cx, this, "set_all", set_all);
        Environment.defineHiddenConstant(cx, this, "reload", reload);
        // toJSON is bound to undefined rather than to a function, so JSON.stringify finds no
        // callable toJSON on this object.
        Environment.defineHiddenConstant(cx, this, "toJSON", Context.getUndefinedValue());
        
        // id is a getter with no setter; when getId returns null the script sees null rather than
        // a string.
        Environment.defineProperty(cx, this, "id", new StandardFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                UUID id = ItemAdapter.this.item.getId();
                return (id == null) ? null : id.toString();
            }
        }, null, false, false);
    }

    private void setupAttributes(Context cx) {
        // Attributes are added before relationships, so a relationship that shares an attribute's
        // name keeps the attribute property.
        for (String name : item.getType().getAttributes().keySet()) {
            // Names that clash with an existing property are skipped
            if (!ScriptableObject.hasProperty(this, name)) {
                Environment.defineProperty(cx, this, name, new AttributeGetter(name), new AttributeSetter(name), false, true);
            }
        }
    }

    private void setupBelongsTo(Context cx) {
        for (String name : item.getType().getRelationships().keySet()) {
            if (!ScriptableObject.hasProperty(this, name)) {
                Environment.defineProperty(cx, this, name, new BelongsToGetter(name), new BelongsToSetter(name), false, false);
            }
            
            // Each belongs-to relationship also gets a read-only "<name>_id" property; for a
            // relationship named owner that is owner_id.
            String idName = name + "_id";

            if (!ScriptableObject.hasProperty(this, idName)) {
                Environment.defineProperty(cx, this, idName, new BelongsToIdGetter(name), null, false, false);
            }
        }
    }
    
    private void setupHasMany(Context cx) {
        // Foreign relationships are the has-many side: each one becomes a read-only property that
        // returns the related items as a query.
        for (String name : item.getType().getForeignRelationships().keySet()) {
            if (!ScriptableObject.hasProperty(this, name)) {
                Environment.defineProperty(cx, this, name, new HasManyGetter(name), null, false, false);
            }
        }
        
    }
    
    public static ItemAdapter from(Scriptable scope, Item item) {
        // Maps a missing item to null, so relationship reads give the script null rather than a
        // wrapper around nothing.
        return item == null ? null : new ItemAdapter(scope, item);
    }
    
    @Override
    public void delete(int index) {
    }

    @Override
    public String getClassName() {
        // The script-visible class name is the item's type name, not a fixed string.
        return item.getTypeName();
    }

    public Item getItem() {
        return item;
    }
    
    /**
     * A null value clears the relationship; any other value is cast to ItemAdapter, and its item
     * becomes the left side of the named relationship.
     */
    private void setRelationship(String name, Object value) {
        if (value == null) {
            item.setLeft(name, null);
        }
        else {
            item.setLeft(name, ((ItemAdapter) value).getItem());
        }
    }
    
    private Object getAttribute(String name) {
        Object result;

        Type type = item.getType().getAttributeType(name);

        // A name with no attribute type reads as undefined; otherwise the stored Java value is
        // converted to a script value by its schema type, in this adapter's parent scope.
        if (type == null) result = Context.getUndefinedValue();
        else {
            Object value = item.get(name);
            result = Environment.javaToJs(getParentScope(), type, value);
        }
        
        return result;
    }

    @Override
    public Object[] getAllIds() {
        Map<String,Variable> attributes = item.getType().getAttributes();
        Map<String,Relationship> relationships = item.getType().getRelationships();
        Map<String,Relationship> foreignRelationships = item.getType().getForeignRelationships();
        List<Object> result = new ArrayList<>();
        
        result.addAll(Arrays.asList(new String[] { "id", "save", "toString", "destroy", "set_all", "toJSON" }));
        
        for (Variable attribute : attributes.values()) {
            result.add(attribute.getName());
        }
        for (String key : relationships.keySet()) {
            result.add(key);
        }
        for (String key : foreignRelationships.keySet()) {
            result.add(key);
        }
        
        return result.toArray();
    }
    
    @Override
    public String toString() {
        return item.getDisplay();
    }

    /*
     * The belong-to relationship is represented as a getter and a setter - these are the two functions that
     * implement that.
     */
    private class BelongsToGetter extends StandardFunction {

        private String name;
        private BaseFunction accessor;
        
        private BelongsToGetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
            this.accessor = new BelongsToAccessor(name);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // At API version 2.0 or later the property yields the accessor function, so scripts
            // write item.owner() to read and item.owner(x) to set; earlier versions return the
            // related item wrapped, or null.
            return JourneyApiAdapter.get(scope).useNewRelationships() ? accessor : ItemAdapter.from(scope, item.getLeft(name));
        }
    }

    /**
     * The callable form used from API 2.0 on: with no arguments it reads the related item; with a
     * first argument it stores it, and a null argument clears the relationship.
     */
    private class BelongsToAccessor extends StandardFunction {

        private String relationshipName;

        private BelongsToAccessor(String relationshipName) {
            super(relationshipName);
            this.relationshipName = relationshipName;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length == 0) return ItemAdapter.from(scope, item.getLeft(relationshipName));
            else {
                Object value = args[0];
                setRelationship(relationshipName, value);
                return null;
            }
        }

    }

    private class BelongsToSetter extends StandardFunction {

        private String name;

        private BelongsToSetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // From API 2.0 on, plain assignment is rejected with an error telling the script to
            // call the relationship as a function; below 2.0 the assigned value is stored through
            // setRelationship.
            if (JourneyApiAdapter.get(scope).useNewRelationships()) {
                throw new WrappedException(new IllegalArgumentException("Use ." + name + "(value) to set a relationship instead of ." + name + " = value"));
            }
            else {
                Object value = args[0];
                setRelationship(name, value);            
            }
            return null;
        }
    }

    private class HasManyGetter extends StandardFunction {

        private String name;

        private HasManyGetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // A new query wrapper is built on every read of the property.
            Query related = item.getAllRight(name);
            return Environment.wrapQuery(scope, related);
        }
    }

    private class BelongsToIdGetter extends StandardFunction {

        private String name;

        private BelongsToIdGetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Gives the related item's id as a string, or null when getLeftId returns null.
            UUID id = item.getLeftId(name);
            return (id == null) ? null : id.toString();
        }
    }

    private class AttributeGetter extends StandardFunction {

        private String name;

        private AttributeGetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            return getAttribute(name);
        }
    }

    private class AttributeSetter extends StandardFunction {

        private String name;

        private AttributeSetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // The assigned value arrives as the single argument and is converted to the
            // attribute's Java type before Item.set; a ScriptError from set is wrapped so that it
            // surfaces as a script exception.
            Object value = args[0];
            Type type = item.getType().getAttributeType(name);
            Object saveValue = Environment.jsToJava(type, value);
            try {
                item.set(name, saveValue);
            }
            catch (ScriptError e) {
                throw new WrappedException(e);
            }
            return null;
        }
    }
}
