/*
 * Holds a named, typed member of an object type, whether it may be written, and, for relationship
 * members, the Relationship it belongs to. The kind is read from that pair. A belongs-to
 * relationship with an ObjectType type is the related object, with a StringType type it is the
 * related id, and a QueryType type marks a query.
 */
package com.brinorio.schema;

import com.brinorio.data.ValidationError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Can be an attribute or a relationship, so either:
//  * a type name and label, or
//  * a relationship reference.
public class Variable {
    
    private String name;
    private Type type;
    private String label;
    private boolean writable = true;
    private Relationship belongsToRelationship;

    public Variable(final String name, final Type type, final String label) {
        this.name = name;
        this.type = type;
        this.label = label;
    }

    /**
     * The label stays null here, while the label constructor leaves writable at its default of
     * true.
     */
    public Variable(final String name, final Type type, final boolean writable) {
        this.name = name;
        this.type = type;
        this.writable = writable;
    }

    public Variable(final String name, final Type type, final boolean writable, final Relationship belongsTo) {
        this.name = name;
        this.type = type;
        this.writable = writable;
        this.belongsToRelationship = belongsTo;
    }

    public String getName() {
        return name;
    }

    public String getIdName() {
        // The "_id" suffix is the form ObjectType.getAttribute strips to find a relationship's id
        // variable.
        return name + "_id";
    }
    
    public Type getType() {
        return type;
    }

    public boolean isWritable() {
        return writable;
    }

    public boolean isRelationship() {
        return belongsToRelationship != null && type instanceof ObjectType;
    }
    
    public boolean isRelationshipId() {
        return belongsToRelationship != null && type instanceof StringType;
    }

    public Relationship getBelongsTo() {
        return belongsToRelationship;
    }

    public boolean isQuery() {
        return type instanceof QueryType;
    }
    
    public List<ValidationError> validate(final Object value) {
        if (value == null) {
            // Null is not validated and yields the immutable empty list. Otherwise the type's
            // errors are copied into a new mutable list.
            return Collections.emptyList();
        } else {
            final List<ValidationError> errors = new ArrayList<ValidationError>();
            errors.addAll(type.validate(value));
            return errors;
        }
    }
}
