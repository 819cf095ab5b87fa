/*
 * Describes a query-valued type by the ObjectType of its elements. It has no storage conversion of
 * its own, and prints as, for example, Query<Task> when the element type prints as Task.
 */
package com.brinorio.schema;

import com.brinorio.data.Query;

/**
 * A collection of objects of one type, held as a Query.
 */
public class QueryType extends Type<Query> {
    private final ObjectType elementType;

    protected QueryType(final ObjectType elementType) {
        super(Query.class);
        this.elementType = elementType;
    }

    public static QueryType from(final ObjectType elementType) {
        return new QueryType(elementType);
    }

    public Type getElementType() {
        return elementType;
    }

    @Override
    public String toString() {
        return "Query<" + elementType + ">";
    }
}
