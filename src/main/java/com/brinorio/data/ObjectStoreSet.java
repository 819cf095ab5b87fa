/*
 * Holds up to two object stores, a main one and a local one, each set through its put method, and
 * resolves an ObjectReference to an item by matching the reference's database name against each
 * store's name.
 */
package com.brinorio.data;

/**
 * The stores a script sees: the main store that syncs, and the local (temporary) one.
 */
public class ObjectStoreSet {
  private ObjectStore main;
  private ObjectStore local;

  public void putMain(ObjectStore store) {
    main = store;
  }

  public void putLocal(ObjectStore store) {
    local = store;
  }

  public ObjectStore getMain() {
    return main;
  }

  public ObjectStore getLocal() {
    return local;
  }

  /**
   * Looks the item up in the store named by the reference; null if that store or item is absent.
   */
  public Item getItem(ObjectReference reference) throws UndefinedTypeException {
    // Main is checked before local, so if both stores share a name only the main store is
    // searched; an unset store is skipped.
    for (ObjectStore store : new ObjectStore[] { main, local }) {
      if (store != null && store.getName().equals(reference.getDatabase())) {
        return store.get(reference.getType(), reference.getId());
      }
    }
    return null;
  }
}
