/*
 * Exercises the in-memory object store over the person/task schema from TestSchema. The tests
 * cover saving items, chained queries, the owner relationship from both ends, deletion, isolation
 * between fetched copies, type checks on set, and turning tracked changes into CRUD messages
 * through a capturing sync stub. Every test builds its own store, so no data carries over between
 * tests.
 */
package com.brinorio.data;

import static com.brinorio.data.TestSchema.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinorio.Message;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.remote.SyncInterface;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class MemoryObjectStoreTest {

  @Test
  public void storesQueriesAndDeletesItems() throws Exception {
    MemoryObjectStore store = new MemoryObjectStore(TestSchema.create());
    Item ann = TestSchema.person(store, "Ann", 30, "Durban");
    TestSchema.person(store, "Cid", 20, "Pretoria");
    TestSchema.person(store, "Bob", 40, "Durban");

    // Cid was saved second but comes back last, so an unsorted query does not keep insertion
    // order.
    assertEquals("[Ann, Bob, Cid]", names(store.getAll("person")));
    // An ascending sort gives Cid 20, Ann 30, Bob 40, and the "-" prefix reverses it.
    assertEquals("[Cid, Ann, Bob]", names(store.getAll("person").sort("age")));
    assertEquals("[Bob, Ann, Cid]", names(store.getAll("person").sort("-age")));
    // Each call applies to the previous result in order: [Cid, Ann, Bob], then skip 1 gives [Ann,
    // Bob], limit 5 keeps both, the Durban filter keeps both, and the final skip 1 leaves [Bob].
    assertEquals("[Bob]", names(store.getAll("person").sort("age").skip(1).limit(5).filter("city", "Durban").skip(1)));
    assertEquals("[Ann, Bob]", names(store.getAll("person").limit(2)));
    assertEquals(3, store.getAll("person").size());

    Item task = store.create("task", null);
    task.set("title", "Paint");
    task.setLeft("owner", ann);
    task.save();
    Item stored = store.get("task", task.getId());
    assertEquals("Ann", stored.getLeft("owner").get("name"));
    assertEquals(ann.getId().toString(), stored.get("owner_id"));
    // The reverse end "tasks" is read from the person as a Query over the tasks it owns.
    assertEquals(1, ((Query) store.get("person", ann.getId()).get("tasks")).size());
    assertEquals(1, store.getAll("task").filter("owner", ann.getId().toString()).size());

    store.delete("person", ann.getId());
    assertNull(store.get("person", ann.getId()));
    assertEquals("[Bob, Cid]", names(store.getAll("person")));
    // Adapters of stores with the same name are equal, so a set keeps one
    assertEquals(1, new HashSet<>(Arrays.asList(store.getAdapter(), new MemoryObjectStore(TestSchema.create()).getAdapter())).size());
  }


  @Test
  public void copiesStayIndependentUntilSaved() throws Exception {
    MemoryObjectStore store = new MemoryObjectStore(TestSchema.create());
    Item ann = TestSchema.person(store, "Ann", 30, "Durban");

    // The change stays on this item object until save, so items fetched from the store still show
    // "Ann".
    ann.set("name", "Anne");
    Item first = store.get("person", ann.getId());
    assertEquals("Ann", first.get("name"));
    // Each get returns its own copy, so changing one copy affects neither the store nor later
    // reads.
    first.set("city", "Pretoria");
    assertEquals("Durban", store.get("person", ann.getId()).get("city"));
    assertEquals("Durban", store.getAll("person").execute().get(0).get("city"));

    ann.save();
    assertEquals("Anne", store.get("person", ann.getId()).get("name"));
    // reload takes the saved "Anne" and also drops this copy's unsaved city change, so it goes
    // back to "Durban".
    first.reload();
    assertEquals("Anne", first.get("name"));
    assertEquals("Durban", first.get("city"));
  }

  @Test
  public void rejectsUnknownTypesAttributesAndWrongValues() throws Exception {
    MemoryObjectStore store = new MemoryObjectStore(TestSchema.create());
    try {
      store.getAll("animal");
      fail();
    } catch (UndefinedTypeException e) {
      assertEquals("Undefined type `animal`", e.getMessage());
    }
    Item person = store.create("person", null);
    // In order: a name the person type does not define, text for the integer age, and "x" for
    // owner_id. Each one must throw ScriptError.
    for (Object[] bad : new Object[][] { { "height", 3 }, { "age", "old" }, { "owner_id", "x" } }) {
      try {
        person.set((String) bad[0], bad[1]);
        fail("set " + bad[0]);
      } catch (ScriptError e) {
        // expected
      }
    }
  }

  /**
   * Sync stub that records every enqueued payload. Each call returns the running count, and
   * uploadData and fullSync do nothing.
   */
  private static class CapturingSync implements SyncInterface {
    final List<Message.CRUD> messages = new ArrayList<Message.CRUD>();

    public void uploadData() {
    }

    public void fullSync() {
    }

    public long enqueue(Message.StfMessage.Type type, MessageLite data, boolean send) {
      // The cast expects storeAndForward to enqueue only CRUD payloads; any other type would throw
      // here.
      messages.add((Message.CRUD) data);
      return messages.size();
    }
  }

  @Test
  public void storeAndForwardSendsOneCrudMessageOfTrackedChanges() throws Exception {
    MemoryObjectStore store = new MemoryObjectStore(TestSchema.create());
    CapturingSync sync = new CapturingSync();
    Item ann = TestSchema.person(store, "Ann", 30, "Durban");
    Item bob = TestSchema.person(store, "Bob", 40, "Durban");
    Item task = store.create("task", null);
    task.setLeft("owner", bob);
    task.save();
    store.storeAndForward(sync);
    assertEquals(1, sync.messages.size());
    // The first batch holds three creates (Ann, Bob and the task) and one add for the task's owner
    // link.
    assertEquals(3, sync.messages.get(0).getCreateCount());
    assertEquals(1, sync.messages.get(0).getAddCount());

    store.storeAndForward(sync);
    // The earlier call consumed the tracked changes, so an empty batch is not enqueued at all.
    assertEquals("nothing tracked, nothing sent", 1, sync.messages.size());

    Item created = store.create("task", null);
    created.set("title", "New");
    created.setLeft("owner", ann);
    created.save();
    ann.set("age", 31);
    ann.save();
    ann.save();
    task.setLeft("owner", null);
    task.save();
    // Deleting through a fetched copy is tracked like deleting through the store, and it yields
    // Bob's id in the delete list.
    store.get("person", bob.getId()).delete();
    store.storeAndForward(sync);

    Message.CRUD crud = sync.messages.get(1);
    assertEquals(1, crud.getCreateCount());
    assertEquals("New", crud.getCreate(0).getAttribute(0).getValue().getText());
    // The second update has no attributes, which matches the task, whose only change was clearing
    // its owner.
    assertEquals(2, crud.getUpdateCount());
    assertEquals("age", crud.getUpdate(0).getAttribute(0).getName());
    assertEquals(31, crud.getUpdate(0).getAttribute(0).getValue().getInteger());
    assertEquals(0, crud.getUpdate(1).getAttributeCount());
    assertEquals(1, crud.getDeleteCount());
    assertEquals(bob.getId(), UUID.from(crud.getDelete(0).getId().toByteArray()));
    assertEquals(1, crud.getAddCount());
    // In an add, left is the owning person and right is the task.
    assertEquals(ann.getId(), UUID.from(crud.getAdd(0).getLeft().toByteArray()));
    assertEquals(created.getId(), UUID.from(crud.getAdd(0).getRight().toByteArray()));
    // A clear names the relationship instead of the two ids.
    assertEquals(1, crud.getClearCount());
    assertEquals("owner", crud.getClear(0).getName());
    assertNull(store.get("task", task.getId()).getLeft("owner"));
    assertTrue(store.get("task", created.getId()).getLeft("owner").getId().equals(ann.getId()));
  }
}
