/*
 * Builds the schema shared by the store and parser tests, renders a query as the list of its
 * items' names, and creates saved people through any ObjectStore.
 */
package com.brinorio.data;

import com.brinorio.schema.IntegerType;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Primitive;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Schema;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * A person with tasks: person(name, age, city), task(title) belonging to a person as "owner",
 * whose has-many name is "tasks".
 */
public class TestSchema {
  public static Schema create() {
    Schema schema = new Schema();
    ObjectType person = new ObjectType("person", "Person");
    person.addAttribute(new Variable("name", Primitive.STRING, "Name"));
    // age uses an integer type, which is why the store tests expect setting "old" to fail.
    person.addAttribute(new Variable("age", IntegerType.get(null, null), "Age"));
    person.addAttribute(new Variable("city", Primitive.STRING, "City"));
    person.setDisplayFormat("{name}");
    ObjectType task = new ObjectType("task", "Task");
    task.addAttribute(new Variable("title", Primitive.STRING, "Title"));
    schema.addObjectType(person);
    schema.addObjectType(task);
    // task is the owning side under the name "owner". The same Relationship object is registered
    // on task and, as a foreign relationship, on person, so each end can reach it.
    Relationship owner = new Relationship(task, person, "owner", "tasks");
    task.addRelationship(owner);
    person.addForeignRelationship(owner);
    return schema;
  }

  /** The names of the query's items, in its order. */
  public static String names(Query query) {
    List<Object> names = new ArrayList<Object>();
    // execute runs the query once; an item without a name adds null, which prints as "null".
    for (Item item : query.execute()) names.add(item.get("name"));
    return names.toString();
  }

  /**
   * age is an Integer so that callers may pass null. The returned item is already saved and has
   * its id.
   */
  public static Item person(ObjectStore store, String name, Integer age, String city) throws Exception {
    Item item = store.create("person", null);
    item.set("name", name);
    item.set("age", age);
    item.set("city", city);
    item.save();
    return item;
  }
}
