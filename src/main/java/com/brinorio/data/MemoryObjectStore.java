/*
 * Keeps a schema's items only in memory, in a per-type table and a flat table keyed by id, plus a
 * map from the right item's id followed by the relationship name to the left item's id. The nested
 * Adapter does the queries, saves and deletes that the base store routes to it. get and execute
 * return copies of the stored items, so callers never hold the stored instances. The lock methods
 * do nothing.
 */
package com.brinorio.data;

import com.brinorio.UUID;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/*
 * A database that only exists in memory.
 */

public class MemoryObjectStore extends ObjectStore {

  // Items is a hashtable (so thread safe) of hashes (not synced)
  private Hashtable<String, Hashtable<UUID, Item>> itemsByType = new Hashtable<String, Hashtable<UUID, Item>>();
  private Hashtable<UUID, Item> items = new Hashtable<UUID, Item>();
  private Map<String, UUID> relationships = new HashMap<String, UUID>();
  private final ObjectStoreAdapter adapter;

  /**
   * Passing null makes the protected constructor build an Adapter bound to this store; the name is
   * set only after that call returns.
   */
  public MemoryObjectStore(Schema definition) {
    // Default to the in-memory adapter
    this(definition, null);
    setName("temporary");
  }
  protected MemoryObjectStore(Schema definition, ObjectStoreAdapter adapter) {
    super(definition);
    this.adapter = (adapter == null) ? new Adapter(this) : adapter;
  }

  @Override
  protected ObjectStoreAdapter getAdapter() {
    return adapter;
  }


  @Override
  public Item get(String type, UUID id) throws UndefinedTypeException {
    return copy(getItemsByType(type).get(id));
  }



  private Item copy(Item item) {
    Item result;
    if (item == null) {
      result = null;
    } else {
      result = item.copy();
    }
    return result;
  }

  /**
   * Throws UndefinedTypeException when the schema lacks the type, before any table is made;
   * otherwise the table is created on first use, so a known type with no items yields an empty
   * table rather than null.
   */
  private Hashtable<UUID, Item> getItemsByType(String type) throws UndefinedTypeException {
    if (definition.getObjectType(type) == null) throw new UndefinedTypeException("Undefined type: '" + type + "'");


    Hashtable<UUID, Item> hashtable;
    if (itemsByType.containsKey(type)) {
      hashtable = itemsByType.get(type);
    } else {
      hashtable = new Hashtable<UUID, Item>();
      itemsByType.put(type, hashtable);
    }

    return hashtable;
  }

  @Override
  public void exclusiveLock() {
  }

  @Override
  public void unlock() {
  }

  @Override
  public void clear() {
    items.clear();
    itemsByType.clear();
    relationships.clear();
  }

  /**
   * Adapter that keeps items and relationships in the memory of the owning store.
   */
  public static class Adapter extends ObjectStoreAdapter {
    private MemoryObjectStore store;

    public Adapter(MemoryObjectStore store) {
      this.store = store;
    }

    @Override
    public Item getLeft(Relationship relationship, Item right) {
      // The key is the right item's id string directly followed by the relationship name, the same
      // form setRelationship and clearRelationship build.
      UUID id = store.relationships.get(right.getId() + relationship.getName());
      return (id == null) ? null : store.get(relationship.getForeignType().getName(), id);
    }

    @Override
    public DataSet execute(Query query) {
      ObjectType type = query.getType();

      List<Item> objects = new Vector<Item>();

      for (Item item : store.getItemsByType(type.getName()).values()) {
        objects.add(item);
      }

      // Now apply any remote left filtering
      Relationship relationshipFilter = query.getForeignRelationship();
      // Filtering reads each item's own left id for the relationship name, not the store's
      // relationship map; with no foreign id the result is a ListDataSet built from only the type,
      // without the collected items.
      if (relationshipFilter != null) {
        UUID leftId = query.getForeignId();
        if (leftId == null) return new ListDataSet(type);
        Vector<Item> filtered = new Vector<Item>();
        for (Item item: objects) {
          UUID otherLeft = item.getLeftId(relationshipFilter.getName());
          if (leftId.equals(otherLeft)) filtered.add(item);
        }
        objects = filtered;
      }

      objects = query.defaultFiltering(objects);

      List<Item> returnedObjects = new ArrayList<Item>();

      for (Item object : objects) {
        returnedObjects.add(store.copy(object));
      }

      return new ListDataSet(type, returnedObjects);
    }

    @Override
    public void setRelationship(String relationship, UUID left, Item right, boolean clear) {
      // put replaces any earlier entry, so each right item keeps at most one left id per
      // relationship name; the clear flag is not consulted.
      store.relationships.put(right.getId() + relationship, left);
    }

    @Override
    public void clearLeftRelationships(Item item) {
    }

    @Override
    public void clearRelationship(String relationship, Item object) {
      store.relationships.remove(object.getId() + relationship);
    }

    @Override
    public void save(Item object) {
      // The same copy goes into both tables, so they share one stored instance and later changes
      // to the caller's object are not seen.
      Item copy = object.copy();
      store.getItemsByType(object.getTypeName()).put(object.getId(), copy);
      store.items.put(object.getId(), copy);
    }

    @Override
    public void delete(Item object) {
      store.items.remove(object.getId());
      store.getItemsByType(object.getTypeName()).remove(object.getId());
    }

    @Override
    public ObjectStore getStore() {
      return store;
    }
  }

}
