/*
 * Tests the query expression parser against the person type. An expression with ? placeholders is
 * bound to values and used as a store filter, and its toString shows grouping with parentheses.
 * Each malformed input must throw UnparsableExpressionException whose message gives the problem,
 * the zero-based position and the full text.
 */
package com.brinorio.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinorio.data.DataSet;
import com.brinorio.data.Item;
import com.brinorio.data.MemoryObjectStore;
import com.brinorio.data.TestSchema;
import com.brinorio.schema.ObjectType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ParserTest {

  @Test
  public void boundExpressionFiltersStoredItems() throws Exception {
    MemoryObjectStore store = new MemoryObjectStore(TestSchema.create());
    TestSchema.person(store, "Ann", 25, "Cape Town");
    TestSchema.person(store, "Ann", 40, "Durban");
    TestSchema.person(store, "Ann", 20, "Pretoria");
    TestSchema.person(store, "Bob", 50, "Durban");
    ObjectType person = store.getObjectType("person");

    // The placeholders bind by position below: "Ann" to name, 30 to age and "town" to city.
    Expression expression = Parser.parse(person, "name = ? and (age > ? or city contains ?)");
    assertEquals("(name = ? and (age > ? or city contains ?))", expression.toString());
    DataSet result = store.getAll("person").sort("age")
        .filter(new BoundExpression(expression, "Ann", 30, "town")).execute();

    List<Integer> ages = new ArrayList<Integer>();
    for (Item item : result) ages.add((Integer) item.get("age"));
    // Ann 25 matches because "Cape Town" contains "town", so contains ignores case here. Ann 40
    // matches on age, Ann 20 in Pretoria fails both, and Bob fails on name. The age sort gives
    // [25, 40].
    assertEquals("[25, 40]", ages.toString());
    // and binds tighter than or
    assertEquals("(name = ? or (age = ? and city = ?))", Parser.parse(person, "name = ? or age = ? and city = ?").toString());
  }

  private static void assertUnparsable(String expression, String message) {
    try {
      // A fresh store is made only to obtain the person type.
      Parser.parse(new MemoryObjectStore(TestSchema.create()).getObjectType("person"), expression);
      fail("parsed " + expression);
    } catch (UnparsableExpressionException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void errorsNameTheFailingPosition() {
    // Positions are zero-based: the end is at 12, the length of "name = ? and"; "AND" starts at 9;
    // "~" at 5; "age" at 10; "x" at 7. The operator list puts >= and <= ahead of > and <.
    assertUnparsable("name = ? and", "Unexpected end of expression at position 12: name = ? and");
    assertUnparsable("nme = ?", "'nme' is not defined on 'person' at position 0: nme = ?");
    assertUnparsable("name = ? AND age > ?", "'AND' must be lowercase at position 9: name = ? AND age > ?");
    assertUnparsable("name ~ ?", "Expected one of [>=, <=, =, !=, >, <, starts with, contains] at position 5: name ~ ?");
    assertUnparsable("(name = ? age = ?", "Expected ) at position 10: (name = ? age = ?");
    assertUnparsable("name = x", "Expected ? at position 7: name = x");
    assertUnparsable(") name = ?", "Unexpected ) at position 0: ) name = ?");
  }
}
