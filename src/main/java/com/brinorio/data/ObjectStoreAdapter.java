/*
 * Base for store back ends: subclasses supply query execution, saving, deleting and relationship
 * storage, while this class funnels relationship setting into one four-argument method and bases
 * equality on the owning store's name.
 */
package com.brinorio.data;

import com.brinorio.UUID;
import com.brinorio.schema.Relationship;

public abstract class ObjectStoreAdapter {

  /**
   * Runs the query against the store and returns the matching items.
   */
  public abstract DataSet execute(Query query);

  public abstract Item getLeft(Relationship relationship, Item right);

  public final Query getAllRight(Relationship relationship, Item left) {
    // Filters the relationship's object type on the relationship name matching the left item's id
    // string, or null when no left item is given.
    return new Query(this, relationship.getObjectType()).filter(relationship.getName(),
        (left == null) ? null : left.getId().toString());
  }

  public abstract void save(Item object);

  public abstract void delete(Item object);

  public void setRelationship(String relationship, Item foreign, Item object) {
    // A null foreign item clears the relationship; otherwise the call ends in the abstract form
    // with clear set to true.
    if (foreign == null) {
      clearRelationship(relationship, object);
    } else {
      setRelationship(relationship, foreign.getId(), object);
    }
  }

  public void setRelationship(String relationship, UUID left, Item right) {
    setRelationship(relationship, left, right, true);
  }

  public abstract void setRelationship(String relationship, UUID left, Item right, boolean clear);

  public abstract void clearLeftRelationships(Item item);

  public abstract void clearRelationship(String relationship, Item object);

  /**
   * Needs a non-null store name; memory stores built with the public constructor are all named
   * temporary, so their adapters compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ObjectStoreAdapter that = (ObjectStoreAdapter) o;
    // Adapters are equal when their stores have the same name
    return getStore().getName().equals(that.getStore().getName());
  }

  @Override
  public int hashCode() {
    return getStore().getName().hashCode();
  }

  public abstract ObjectStore getStore();
}
