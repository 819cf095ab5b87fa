/*
 * Collects the object types of an application by name, together with the errors that parsers
 * append while reading it.
 */
package com.brinorio.schema;

import com.brinorio.CodeError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data model of an application: its object types, in the order they were added, and the
 * problems found while reading it.
 */
public class Schema {
    private final Map<String, ObjectType> objectTypes = new LinkedHashMap<String, ObjectType>();
    private final List<CodeError> errors = new ArrayList<CodeError>();

    public void addObjectType(final ObjectType type) {
        // Keyed by name: a second type with the same name replaces the first but keeps the first
        // one's place in the order.
        objectTypes.put(type.getName(), type);
    }

    // Null when there is no type of that name
    public ObjectType getObjectType(final String name) {
        return name == null ? null : objectTypes.get(name);
    }

    public Collection<ObjectType> getObjectTypes() {
        // A live view of the map's values, so types added later also appear in it.
        return objectTypes.values();
    }

    /**
     * The live list; parsers add to it.
     */
    public List<CodeError> getErrors() {
        return errors;
    }
}
