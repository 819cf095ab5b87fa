/*
 * Identifies an item without holding it, by store name, type name and id; equality and hash code
 * use all three, with a null store name matching only another null.
 */
package com.brinorio.data;

import com.brinorio.UUID;

/**
 * An Item represents a row in a particular table in a database; however, an ObjectReference is enough information to reference the Item.
 */
public class ObjectReference {
  private String type;
  private UUID id;
  private String database;

  public ObjectReference(Item item) {
    // An item with no store gives a null database, the same as the two-argument constructor.
    this((item.getObjectStore() == null) ? null : item.getObjectStore().getName(), item.getTypeName(), item.getId());
  }

  public ObjectReference(String database, String type, UUID id) {
    this.database = database;
    this.type = type;
    this.id = id;
  }

  public ObjectReference(String type, UUID id) {
    this.type = type;
    this.id = id;
  }

  public UUID getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getDatabase() {
    return database;
  }

  @Override
  public String toString() {
    return "ObjectReference" +
        "{id=" + id +
        ", type='" + type + '\'' +
        ", database='" + database + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ObjectReference that = (ObjectReference) o;

    if (database != null ? !database.equals(that.database) : that.database != null) return false;
    // Only database is null-checked; id and type are dereferenced, so comparing a reference whose
    // id or type is null throws NullPointerException.
    if (!id.equals(that.id)) return false;
    if (!type.equals(that.type)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = id.hashCode();
    result = 31 * result + type.hashCode();
    // A null database adds 0, which keeps the hash consistent with equals treating two null
    // databases as equal.
    result = 31 * result + (database != null ? database.hashCode() : 0);
    return result;
  }
}
