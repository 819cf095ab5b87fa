package com.brinorio.data;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncInterface;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Schema;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.Map;

/**
 * An ObjectStore represents a collection of Items. An Item is an OO analog of a row in a table in a RDBMS, or a Document in a NoSQL DB. an Item has a list of Attributes and associations with Items in other Tables.
 */
public abstract class ObjectStore {
  private static final Logger log = Logger.get("ObjectStore");
  public Schema definition;
  private String name;
  /**
   * Pending changes for the next CRUD message. Null means nothing has been tracked since the last
   * storeAndForward.
   */
  private Message.CRUD.Builder currentCrud = null;

  protected ObjectStore(Schema definition) {
    this.definition = definition;
  }

  /**
   * Helper method for obtaining an ObjectType from the Schema by name.
   *
   * @param type String name of the ObjectType desired.
   */
  public final ObjectType getObjectType(String type) {
    return definition.getObjectType(type);
  }

  /**
   * Delete all of the items in the ObjectStore. Not supported unless a subclass overrides it.
   */
  public void clear() {
    throw new UnsupportedOperationException();
  }

  /**
   * Return the Definition which defines the ObjectTypes associated with this ObjectStore.
   */
  public Schema getDefinition() {
    return definition;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDefinition(Schema definition) {
    this.definition = definition;
  }

  public abstract void exclusiveLock();

  public abstract void unlock();

  public abstract Item get(String type, UUID id) throws UndefinedTypeException;

  protected abstract ObjectStoreAdapter getAdapter();

  protected Item makeItem(ObjectType type, UUID id) {
    // Zero update id and hash mark an item that has no update data from a sync yet.
    return makeItem(type, id, 0, 0);
  }

  protected Item makeItem(ObjectType type, UUID id, long updateId, int hash) {
    return new Item(this, id, type, updateId, hash);
  }

  /**
   * Return a query associated with the ObjectType named type.
   *
   * @param type String name of the ObjectType desired.
   */
  public final Query getAll(String type) throws UndefinedTypeException {
    ObjectType objectType = getObjectType(type);
    if (objectType == null) throw new UndefinedTypeException("Undefined type `" + type + "`");
    // Queries from getAll are sorted by default.
    return new Query(getAdapter(), objectType).sort();
  }

  protected void trackDelete(Item item) {
    // The first tracked change starts a new message, and later changes add to it.
    if (currentCrud == null) currentCrud = Message.CRUD.newBuilder();

    Message.Item.Builder message = Message.Item.newBuilder();
    message.setId(ByteString.copyFrom(item.getId().getBytes()));
    message.setType(item.getTypeName());
    currentCrud.addDelete(message);
  }

  /**
   * Adds the item's attribute and relationship updates to the current CRUD message, starting a new one if none is open.
   *
   * @param persisted whether the item already exists; items that don't are tracked as creates
   */
  protected void trackChanges(Item item, boolean persisted) {
    if (currentCrud == null) currentCrud = Message.CRUD.newBuilder();

    Message.Item.Builder message = Message.Item.newBuilder();
    message.setId(ByteString.copyFrom(item.getId().getBytes()));
    message.setType(item.getTypeName());
    // Only attributes changed on the item are serialized, not the full attribute set.
    item.serializeAttributes(item.getAttributeUpdates(), message);
    if (!persisted) {
      // Work out if this is a create not an update
      currentCrud.addCreate(message);
    } else {
      currentCrud.addUpdate(message);
    }

    Map<String, Item> relationships = item.getRelationshipUpdates();
    for (Map.Entry<String, Item> entry : relationships.entrySet() ) {
      String key = entry.getKey();
      Item object = entry.getValue();
      Message.Relationship.Builder rel = Message.Relationship.newBuilder();
      rel.setName(key);
      rel.setRight(ByteString.copyFrom(item.getId().getBytes()));
      rel.setType(item.getTypeName());
      // A null related item clears the relationship, and a persisted one adds it with its id as
      // left. An unpersisted one is only logged and is left out of the message.
      if (object == null) {
        currentCrud.addClear(rel);
      } else if (object.isPersisted()) {
        rel.setLeft(ByteString.copyFrom(object.getId().getBytes()));
        currentCrud.addAdd(rel);
      } else {
        log.error("Tracking changes for an unpersisted relationship: " + object);
      }
    }
  }

  public void storeAndForward(SyncInterface sync) throws IOException {
    // With nothing tracked, nothing is enqueued.
    if (currentCrud == null) return;

    Message.CRUD crud = currentCrud.build();
    sync.enqueue(Message.StfMessage.Type.CRUD, crud, true);
    // Reset only after enqueue succeeds. If enqueue throws, the pending changes are kept and sent
    // on the next call.
    currentCrud = null;
  }

  /**
   * Creates a new Item of the given type, using the given id if it is not null.
   */
  public final Item create(String type, UUID id) {
    // The item is only created, not saved; it reaches the store through the adapter's save.
    Item object = new Item(this, getObjectType(type));
    if (id != null) object.setId(id);
    return object;
  }

  /**
   * Remove the specified item from the ObjectStore. This will delete the underlying data from the table or document.
   */
  public void delete(String type, UUID id) {
    Item object = get(type, id);
    // Deleting an item that is not present does nothing.
    if (object == null) return;
    getAdapter().delete(object);
  }

  public void finalizeUpdate() {
  }

  public void startUpdate() {
  }

  public void update(String type, UUID id, Message.Item message, long uid, int hash) {
    Item item = get(type, id);
    // An item not yet held locally is made with the id from the caller.
    if (item == null) item = makeItem(getObjectType(type), id);
    item.updateAttributes(message);
    // Attributes and update data are set before save, so the saved copy includes them.
    item.setUpdateData(uid, hash);
    getAdapter().save(item);
    // Existing left relationships are cleared after save, then set again from the message. Only
    // relationships with a left id are set.
    getAdapter().clearLeftRelationships(item);
    for (int i = 0; i < message.getRelationshipCount(); i++) {
      Message.Relationship rel = message.getRelationship(i);
      if (rel.hasLeft()) {
        getAdapter().setRelationship(rel.getName(), UUID.from(rel.getLeft().toByteArray()), item, false);
      }
    }
  }
}
