/*
 * Wraps a list as a DataSet and passes size, lookup and iteration straight to it. The list is held
 * by reference, not copied, so changes the caller makes later show through. The one-argument
 * constructor starts with an empty list.
 */
package com.brinorio.data;

import com.brinorio.schema.ObjectType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A DataSet held in a list.
 */
public class ListDataSet implements DataSet {
  private final ObjectType type;
  private final List<Item> items;

  public ListDataSet(ObjectType type) {
    this(type, new ArrayList<Item>());
  }

  public ListDataSet(ObjectType type, List<Item> items) {
    this.type = type;
    this.items = items;
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public boolean isEmpty() {
    return items.isEmpty();
  }

  @Override
  public Item get(int index) {
    // An index outside 0 to size - 1 throws from the list.
    return items.get(index);
  }

  @Override
  public Iterator<Item> iterator() {
    return items.iterator();
  }
}
