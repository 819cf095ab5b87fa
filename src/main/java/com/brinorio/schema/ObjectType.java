/*
 * Describes a named record type whose Item values must carry the same type name. It resolves
 * member names against three tables: plain attributes, relationships held by this type, and
 * foreign relationships keyed by their foreign name. getAttribute is the single lookup that
 * hasAttribute and getAttributeType build on, and it turns relationships into Variables on demand.
 * The add methods fill the tables after construction, and equality and hashing use the name alone.
 */
package com.brinorio.schema;

import com.brinorio.ScriptError;
import com.brinorio.data.Item;

import java.util.Hashtable;
import java.util.Map;

public class ObjectType extends Type<Item> {

    private String name, displayFormat = "";
    private String label;
    private Hashtable<String, Variable> attributes = new Hashtable<String, Variable>();
    private Hashtable<String, Relationship> relationships = new Hashtable<String, Relationship>();
    private Hashtable<String, Relationship> foreignRelationships = new Hashtable<String, Relationship>();
    private String sortAttribute;

    public ObjectType(final String name, final String label) {
        this();
        this.name = name;
        this.label = label;
        this.displayFormat = "";
    }

    public ObjectType() {
        super(Item.class);
    }

    @Override
    public Item checkType(final Object value) throws ScriptError {
        // Null is accepted before the base check, which is therefore never given null.
        if (value == null) { return null; }
        final Item item = super.checkType(value);
        final String type = item.getTypeName();
        // The base check settles that the value is an Item. The item's type name must also equal
        // this type's name, so an item of another named type is rejected.
        if (!type.equals(name)) {
            throw new ScriptError("Expected an " + name + ", received an " + type);
        }
        return item;
    }

    @Override
    protected String valueToString(final Item value, final String format) {
        return value.getDisplay();
    }

    public boolean hasAttribute(final String name) {
        final Variable var = getAttribute(name);
        // A name that resolves to a relationship variable counts as absent, so this is true only
        // for variables whose isRelationship is false.
        return var != null && !var.isRelationship();
    }

    @Override
    public Variable getAttribute(final String name) {
        // Lookup order matters. An exact attribute name wins, then a relationship by that name.
        // Next, for a name like "customer_id", the relationship "customer" yields its id variable.
        // Last, a foreign relationship yields a read-only query variable. Unknown names give null,
        // and the name must not be null.
        final String nameWithoutId = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (attributes.containsKey(name)) {
            return attributes.get(name);
        } else if (relationships.containsKey(name)) {
            final Relationship rel = relationships.get(name);
            return rel.createBelongsTo();
        } else if (nameWithoutId != null && relationships.containsKey(nameWithoutId)) {
            final Relationship rel = relationships.get(nameWithoutId);
            return rel.createBelongsToId();
        } else if (foreignRelationships.containsKey(name)) {
            final Relationship rel = foreignRelationships.get(name);
            return new Variable(rel.getForeignName(), QueryType.from(rel.getObjectType()), false);
        } else {
            return null;
        }
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    public String getName() {
        return name;
    }

    public void setDisplayFormat(final String displayFormat) {
        if (displayFormat == null) {
            this.displayFormat = "";
        } else {
            this.displayFormat = displayFormat;
        }
    }

    /**
     * Hashtable rejects null keys and values, so the variable's name must be non-null. A second
     * variable with the same name replaces the first.
     */
    public void addAttribute(final Variable var) {
        attributes.put(var.getName(), var);
    }

    public void addRelationship(final Relationship rel) {
        relationships.put(rel.getName(), rel);
    }

    public void addForeignRelationship(final Relationship rel) {
        foreignRelationships.put(rel.getForeignName(), rel);
    }

    // A type of null means it was not found
    public Type getAttributeType(final String attribute) {
        final Variable spec = getAttribute(attribute);
        return spec == null ? null : spec.getType();
    }

    public Map<String, Variable> getAttributes() {
        // Returns the backing table itself, so changes made through the map change this type.
        return attributes;
    }

    public Map<String, Relationship> getRelationships() {
        return relationships;
    }

    public Relationship getRelationship(final String name) {
        return relationships.get(name);
    }

    public boolean hasRelationship(final String name) {
        return relationships.containsKey(name);
    }

    public Relationship getForeignRelationship(final String name) {
        return foreignRelationships.get(name);
    }

    public Map<String, Relationship> getForeignRelationships() {
        return foreignRelationships;
    }

    public String getSortAttribute() {
        return sortAttribute;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ObjectType that = (ObjectType) o;

        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
