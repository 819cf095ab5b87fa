package com.brinorio.data;

import com.brinorio.schema.ObjectType;

/**
 * The items a query returned, in order.
 */
public interface DataSet extends Iterable<Item> {
  ObjectType getType();

  int size();

  boolean isEmpty();

  Item get(int index);
}
