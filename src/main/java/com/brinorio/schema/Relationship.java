/*
 * Records one belongs-to link between two object types and makes the two variables that expose it
 * on the owning type. One holds the related object under the link's name, the other its id as a
 * string under that name plus "_id".
 */
package com.brinorio.schema;

/**
 * A belongs-to link from objects of one type (the right side) to one object of the foreign type
 * (the left side). The foreign name is the has-many query on the foreign type, if any.
 */
public class Relationship {
    private final ObjectType objectType;
    private final ObjectType foreignType;
    private final String name;
    /**
     * The only field that can change after construction, through setForeignName.
     */
    private String foreignName;

    public Relationship(final ObjectType objectType, final ObjectType foreignType, final String name, final String foreignName) {
        this.objectType = objectType;
        this.foreignType = foreignType;
        this.name = name;
        this.foreignName = foreignName;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public ObjectType getForeignType() {
        return foreignType;
    }

    public String getName() {
        return name;
    }

    public String getForeignName() {
        return foreignName;
    }

    public void setForeignName(final String foreignName) {
        this.foreignName = foreignName;
    }

    /**
     * The variable holding the related object itself.
     */
    public Variable createBelongsTo() {
        // Both created variables keep a reference back to this relationship, passed as the last
        // constructor argument.
        return new Variable(name, foreignType, true, this);
    }

    /**
     * The read-only variable holding the related object's id, e.g. "owner_id".
     */
    public Variable createBelongsToId() {
        return new Variable(name + "_id", StringType.get(), false, this);
    }

    @Override
    public String toString() {
        // Prints as, for example, "task.owner -> user" when the two types print as task and user.
        return objectType + "." + name + " -> " + foreignType;
    }
}
