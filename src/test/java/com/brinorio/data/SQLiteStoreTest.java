/*
 * Runs the SQLite-backed store inside a Robolectric application context. The tests check that a
 * second store on the same database sees the first store's writes, and that relationship changes
 * and deletes take effect. They also cover the update-id bookkeeping behind range sync:
 * lastUpdateId, calculateHash, splitRange and clearRange. Finally they check objects replaced from
 * protobuf items. The helpers create a store, count a person's tasks through the reverse
 * relationship, and build a protobuf item with one string attribute.
 */
package com.brinorio.data;

import static com.brinorio.data.TestSchema.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.schema.Primitive;
import com.google.protobuf.ByteString;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteStoreTest {

  private static SQLiteStore store() {
    return new SQLiteStore(TestSchema.create(), RuntimeEnvironment.getApplication());
  }

  private static int tasks(SQLiteStore store, Item person) {
    // The person is fetched again from the given store, so the count shows the current
    // relationship rows rather than a cached item.
    return ((Query) store.get("person", person.getId()).get("tasks")).size();
  }

  /**
   * Returns the builder unbuilt, so callers can add relationships before build().
   */
  private static Message.Item.Builder pb(UUID id, String type, String attribute, String value) {
    return Message.Item.newBuilder().setId(ByteString.copyFrom(id.getBytes())).setType(type)
        .addAttribute(Message.Attribute.newBuilder().setName(attribute).setValue(Primitive.STRING.toPb(value)));
  }

  @Test
  public void savesQueriesFollowsRelationshipsAndDeletes() throws Exception {
    SQLiteStore store = store();
    Item ann = TestSchema.person(store, "Ann", 30, "Durban");
    Item bob = TestSchema.person(store, "Bob", 40, "Pretoria");
    Item task = store.create("task", null);
    task.set("title", "Paint");
    task.setLeft("owner", ann);
    task.save();

    // Another store on the same database sees what the first wrote
    SQLiteStore other = store();
    Item stored = other.get("task", task.getId());
    assertEquals("Paint", stored.get("title"));
    assertEquals("Ann", stored.getLeft("owner").get("name"));
    // Lookups are typed: a task's id asked for as a person gives null.
    assertNull(other.get("person", task.getId()));
    assertEquals("[Ann, Bob]", names(other.getAll("person")));
    assertEquals("[Bob]", names(other.getAll("person").filter("city", "Pretoria")));
    assertEquals(1, tasks(other, ann));
    assertEquals(0, tasks(other, bob));

    stored.setLeft("owner", bob);
    stored.save();
    // Reassigning the owner removes the old relationship row as well as adding the new one.
    assertEquals(0, tasks(other, ann));
    assertEquals(1, tasks(other, bob));

    other.delete("person", ann.getId());
    assertNull(other.get("person", ann.getId()));
    assertEquals("[Bob]", names(other.getAll("person")));
    // A relationship row whose object is gone is skipped
    other.delete("task", task.getId());
    assertEquals(0, tasks(other, bob));
  }

  @Test
  public void countsHashesSplitsAndClearsRanges() throws Exception {
    SQLiteStore store = store();
    UUID[] ids = new UUID[40];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = UUID.create();
      // Object i gets update id 10 + i and hash 1000 + i, so the ids run from 10 to 49.
      store.update("person", ids[i], pb(ids[i], "person", "name", "P" + i).build(), 10 + i, 1000 + i);
    }
    Item local = TestSchema.person(store, "Local", 1, "Here");

    // 49 is the highest update id written (10 + 39); the local person does not raise it.
    assertEquals(49, store.lastUpdateId());
    Message.RangeHash all = store.calculateHash(10, 50);
    assertEquals(40, all.getObjectCount());
    // The hash is the sum of the hashes in range: 40 × 1000 plus 0 + … + 39 = 780, which gives
    // 40780.
    assertEquals(40 * 1000 + 39 * 40 / 2, all.getHash());
    Message.RangeHash part = store.calculateHash(20, 30);
    assertEquals(10, part.getObjectCount());
    // Range 20 to 30 counts update ids 20 to 29, so the start is included and the end is not. The
    // hash is 1010 + … + 1019 = 10145.
    assertEquals(10 * 1010 + 45, part.getHash());
    // The local object (update id 0) lies outside every range starting above 0
    assertEquals(41, store.calculateHash(0, 50).getObjectCount());

    // The lists hold range starts over the 40 objects: parts of 10 objects each, parts of 15
    // (starting at 10, 25 and 40), or one part holding all 40.
    assertEquals(Arrays.asList(10L, 20L, 30L, 40L), store.splitRange(10, 50, 4, 5));
    assertEquals(Arrays.asList(10L, 25L, 40L), store.splitRange(10, 50, 4, 15));
    assertEquals(Arrays.asList(10L), store.splitRange(10, 50, 4, 40));

    Hashtable<UUID, Boolean> keep = new Hashtable<UUID, Boolean>();
    keep.put(ids[12], true);
    // Update ids 20 to 29 are removed except kept ones. ids[12] has update id 22 and stays,
    // ids[11] (21) goes, and ids[20] (30) lies outside the range. That leaves 40 − 10 + 1 = 31.
    store.clearRange(20, 30, keep);
    assertEquals(31, store.calculateHash(10, 50).getObjectCount());
    assertNotNull(store.get(ids[12]));
    assertNull(store.get(ids[11]));
    assertNotNull(store.get(ids[20]));

    // No range: only the objects without an update id go
    store.clearRange(0, 0, null);
    assertNull(store.get(local.getId()));
    assertEquals(31, store.calculateHash(0, 50).getObjectCount());
  }

  @Test
  public void clearsRangePastAFullChunkOfKeptObjects() throws Exception {
    SQLiteStore store = store();
    Hashtable<UUID, Boolean> keep = new Hashtable<UUID, Boolean>();
    for (int i = 0; i < 160; i++) {
      UUID id = UUID.create();
      store.update("person", id, pb(id, "person", "name", "P" + i).build(), 100 + i, 1);
      if (i < 150) keep.put(id, true);
    }
    store.clearRange(100, 300, keep);
    assertEquals(150, store.calculateHash(100, 300).getObjectCount());
  }

  @Test
  public void updatesFromProtobufItems() throws Exception {
    SQLiteStore store = store();
    Item ann = TestSchema.person(store, "Ann", 30, "Durban");
    UUID id = UUID.create();
    Message.Relationship owner = Message.Relationship.newBuilder().setName("owner")
        .setLeft(ByteString.copyFrom(ann.getId().getBytes())).setRight(ByteString.copyFrom(id.getBytes())).build();

    // update stores the given update id 7 and hash 99 on the object. The relationship has the
    // person on the left and the task on the right.
    store.update("task", id, pb(id, "task", "title", "Paint").addRelationship(owner).build(), 7, 99);
    Item task = store.get("task", id);
    assertEquals("Paint", task.get("title"));
    assertEquals(7, task.getUpdateId());
    assertEquals(99, task.getHash());
    assertEquals(ann.getId(), task.getLeftId("owner"));

    // A later version without the relationship replaces the object and drops the relationship
    store.update("task", id, pb(id, "task", "title", "Varnish").build(), 8, 100);
    task = store.get("task", id);
    assertEquals("Varnish", task.get("title"));
    assertNull(task.getLeft("owner"));
    assertEquals(8, store.lastUpdateId());
    // Only one object falls in range 1 to 9 even though ids 7 and 8 were both written, so the
    // replacement does not keep the old version.
    assertEquals(1, store.calculateHash(1, 9).getObjectCount());
  }
}
