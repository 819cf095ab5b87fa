/*
 * Represents one stored object as an Evaluable, so scripts and format strings can read and write
 * it by name. get and set route each name through the type's Variable. Plain attributes live in
 * attributes, relationships go through relationshipUpdates and the store's adapter, and has-many
 * names become queries. Writes are recorded in attributeUpdates and relationshipUpdates until
 * save. save hands them to the store for change tracking, clears them, then lets the adapter store
 * the item and each relationship. toPb and updateAttributes convert attributes to and from
 * protobuf messages, while reload resets the local state from the store and copy duplicates it.
 */
package com.brinorio.data;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;
import com.brinorio.Message;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Variable;
import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One object of an ObjectType in an ObjectStore. Changes made with set and setLeft are kept as
 * updates until save, which stores the item and tracks the changes for upload.
 */
public class Item implements Evaluable {
  private final ObjectStore store;
  private final ObjectType type;
  private UUID id;
  /**
   * Together with hash, set from the store or through setUpdateData; a new item starts with both
   * at 0.
   */
  private long updateId;
  private int hash;
  private boolean persisted;
  private Map<String, Object> attributes = new HashMap<String, Object>();
  /**
   * Linked maps keep the order in which changes were made; save applies relationships in that
   * order, and serializeAttributes follows it when given this map.
   */
  private Map<String, Object> attributeUpdates = new LinkedHashMap<String, Object>();
  private Map<String, Item> relationshipUpdates = new LinkedHashMap<String, Item>();

  /**
   * A new item with a new id, not yet in the store.
   */
  public Item(ObjectStore store, ObjectType type) {
    this.store = store;
    this.type = type;
    // persisted stays false, so the first save tracks the item as new even when nothing was set.
    this.id = UUID.create();
  }

  /**
   * An item as held by the store.
   */
  public Item(ObjectStore store, UUID id, ObjectType type, long updateId, int hash) {
    this.store = store;
    this.type = type;
    this.id = id;
    this.updateId = updateId;
    this.hash = hash;
    this.persisted = true;
  }

  public Item copy() {
    // The five-argument constructor marks the copy persisted, so the real flag is copied
    // afterwards. The maps are new, but the values and related items inside them are shared with
    // this item.
    Item copy = new Item(store, id, type, updateId, hash);
    copy.persisted = persisted;
    copy.attributes = new HashMap<String, Object>(attributes);
    copy.attributeUpdates = new LinkedHashMap<String, Object>(attributeUpdates);
    copy.relationshipUpdates = new LinkedHashMap<String, Item>(relationshipUpdates);
    return copy;
  }

  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  @Override
  public ObjectType getType() {
    return type;
  }

  public String getTypeName() {
    return type.getName();
  }

  public ObjectStore getObjectStore() {
    return store;
  }

  public boolean isPersisted() {
    return persisted;
  }

  public long getUpdateId() {
    return updateId;
  }

  public int getHash() {
    return hash;
  }

  public void setUpdateData(long updateId, int hash) {
    this.updateId = updateId;
    this.hash = hash;
  }

  /**
   * An attribute's value, the related item for a relationship name, the related id (as a string)
   * for "name_id", or a query of the related items for a has-many name. Unknown names give null.
   */
  @Override
  public Object get(String name) {
    // The type decides the branch, not what is stored, so a relationship name never reads
    // attributes.
    Variable var = type.getAttribute(name);
    if (var == null) {
      return null;
    } else if (var.isRelationship()) {
      return getLeft(name);
    } else if (var.isRelationshipId()) {
      // Reads the related item of the relationship named by the variable's belongsTo and returns
      // its id as a string, or null when none is set.
      UUID left = getLeftId(var.getBelongsTo().getName());
      return left == null ? null : left.toString();
    } else if (var.isQuery()) {
      return getAllRight(name);
    }
    return attributes.get(name);
  }

  /**
   * Relationship names set the related item. Attributes take values of their type, checked here.
   */
  @Override
  public void set(String name, Object value) throws ScriptError {
    Variable var = type.getAttribute(name);
    if (var == null) {
      throw new ScriptError("'" + name + "' is not defined on '" + type.getName() + "'");
    } else if (var.isRelationship()) {
      // checkType validates the value before the cast. Relationships skip the writable check and
      // go only to relationshipUpdates.
      setLeft(name, (Item) var.getType().checkType(value));
    } else if (!var.isWritable()) {
      throw new ScriptError("'" + name + "' is read-only");
    } else {
      // The checked value goes into both maps, so get sees it at once and save tracks it.
      Object checked = var.getType().checkType(value);
      attributes.put(name, checked);
      attributeUpdates.put(name, checked);
    }
  }

  @Override
  public boolean isWritable(String name) {
    Variable var = type.getAttribute(name);
    return var != null && var.isWritable();
  }

  @Override
  public Object evaluate(String expression) {
    return Evaluator.evaluate(this, expression);
  }

  @Override
  public void evaluate(String expression, Object value) throws ScriptError {
    Evaluator.evaluate(this, expression, value);
  }

  /**
   * A pending update wins; otherwise the store is asked. Unknown relationships give null.
   */
  public Item getLeft(String name) {
    // The check uses containsKey rather than null, so a pending clear, stored as null, hides the
    // stored relationship.
    if (relationshipUpdates.containsKey(name)) return relationshipUpdates.get(name);
    Relationship relationship = type.getRelationship(name);
    // An item without a store reads no stored relationships.
    return (relationship == null || store == null) ? null : store.getAdapter().getLeft(relationship, this);
  }

  public UUID getLeftId(String name) {
    Item left = getLeft(name);
    return left == null ? null : left.getId();
  }

  /**
   * A null item clears the relationship when saved.
   */
  public void setLeft(String name, Item left) {
    // Not applied until save, and reload drops it.
    relationshipUpdates.put(name, left);
  }

  /**
   * The items whose relationship behind the has-many name points at this item.
   */
  public Query getAllRight(String name) {
    Relationship relationship = type.getForeignRelationship(name);
    return store.getAdapter().getAllRight(relationship, this);
  }

  /**
   * Returns the live map, not a copy. save swaps in a new map, so a reference held across a save
   * still holds the old changes.
   */
  public Map<String, Object> getAttributeUpdates() {
    return attributeUpdates;
  }

  public Map<String, Item> getRelationshipUpdates() {
    return relationshipUpdates;
  }

  /**
   * Tracks the pending changes (all of a new item), then stores the item and its relationships.
   * A persisted item without changes is stored again but not tracked.
   */
  public void save() {
    // Computed before the maps are swapped out, so trackChanges receives the item while its
    // pending changes are still on it.
    boolean changed = !attributeUpdates.isEmpty() || !relationshipUpdates.isEmpty();
    if (!persisted || changed) store.trackChanges(this, persisted);
    // Kept aside so that the fields can be reset now and the relationships applied after
    // adapter.save.
    Map<String, Item> relationships = relationshipUpdates;
    attributeUpdates = new LinkedHashMap<String, Object>();
    relationshipUpdates = new LinkedHashMap<String, Item>();
    // Set before the adapter runs, so the item counts as persisted from here on, even if an
    // adapter call throws.
    persisted = true;
    ObjectStoreAdapter adapter = store.getAdapter();
    adapter.save(this);
    for (Map.Entry<String, Item> entry : relationships.entrySet()) {
      adapter.setRelationship(entry.getKey(), entry.getValue(), this);
    }
  }

  public void delete() {
    store.trackDelete(this);
    store.getAdapter().delete(this);
  }

  /**
   * Replaces the attributes with the stored ones and drops pending changes. An item that is not in
   * the store keeps its values.
   */
  public void reload() {
    // Only attributes, updateId and hash come from the stored item. Once the pending relationships
    // are cleared, getLeft reads relationships from the store again.
    Item stored = store.get(type.getName(), id);
    if (stored != null) {
      attributes = new HashMap<String, Object>(stored.attributes);
      updateId = stored.updateId;
      hash = stored.hash;
    }
    attributeUpdates.clear();
    relationshipUpdates.clear();
  }

  /**
   * The type's display format filled in from this item, or the type name and id without one.
   */
  public String getDisplay() {
    String format = type.getDisplayFormat();
    // An empty format selects this fallback; for example, type Task gives "Task " followed by the
    // id's string form.
    if (format.length() == 0) return type.getName() + " " + id;
    return FormatString.construct(format).format(this);
  }

  /**
   * Adds the given attributes to the message; a null value is sent as an attribute without one.
   */
  public void serializeAttributes(Map<String, Object> values, Message.Item.Builder message) {
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      Variable var = type.getAttribute(entry.getKey());
      // Names the type does not define are dropped without error.
      if (var == null) continue;
      Message.Attribute.Builder attribute = Message.Attribute.newBuilder().setName(entry.getKey());
      // A null value leaves the value field unset, which updateAttributes reads back as null
      // through hasValue.
      if (entry.getValue() != null) attribute.setValue(var.getType().toPb(entry.getValue()));
      message.addAttribute(attribute);
    }
  }

  public Message.Item toPb() {
    Message.Item.Builder message = Message.Item.newBuilder();
    // Only the stored attributes are sent; pending updates and relationships are not part of this
    // message.
    message.setId(ByteString.copyFrom(id.getBytes()));
    message.setType(type.getName());
    serializeAttributes(attributes, message);
    return message.build();
  }

  /**
   * Sets the attributes the message holds, without tracking them as changes. Names the type does
   * not define as attributes are skipped.
   */
  public void updateAttributes(Message.Item message) {
    for (Message.Attribute attribute : message.getAttributeList()) {
      Variable var = type.getAttribute(attribute.getName());
      // Incoming values for relationship ids and has-many queries are ignored, since those are not
      // kept in attributes.
      if (var == null || var.getBelongsTo() != null || var.isQuery()) continue;
      attributes.put(attribute.getName(), attribute.hasValue() ? var.getType().fromPb(attribute.getValue()) : null);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Item)) return false;
    Item that = (Item) o;
    // Requires the same id and the same type; hashCode uses only the id, so equal items always
    // share a hash.
    return id.equals(that.id) && type.equals(that.type);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return type.getName() + "[" + id + "]";
  }
}
