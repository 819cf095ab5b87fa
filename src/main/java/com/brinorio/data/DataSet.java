/*
 * Gives indexed and iterated access to a query's items in order.
 */
package com.brinorio.data;

/**
 * The items a query returned, in order.
 */
public interface DataSet extends Iterable<Item> {
  int size();

  boolean isEmpty();

  Item get(int index);
}
