/*
 * Builds selections of one object type step by step: each of filter, sort, limit and skip returns
 * a copy with one setting changed, and execute passes the query to its adapter for the DataSet.
 * getForeignRelationship, getForeignId and defaultFiltering are the helpers that turn the stored
 * settings into a result. Filters build up by joining BoundExpressions, and sorting uses a
 * comparator made from the sort attributes or the type's default. The DataSet is cached on each
 * instance, and copies start without one.
 */
package com.brinorio.data;

import com.brinorio.UUID;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Operation;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A filtered, sorted and paged selection of the items of one type in a store. Queries don't
 * change: filter, sort, limit and skip return new ones. The result of execute is kept until
 * invalidate.
 */
public class Query {
  private final ObjectStoreAdapter adapter;
  private final ObjectType type;
  private BoundExpression filter;
  private String[] sortAttributes;
  /**
   * -1 means no limit; defaultFiltering treats any negative value the same way.
   */
  private int limit = -1;
  private int skip = 0;
  /**
   * Never carried over by copy, so every derived query executes afresh.
   */
  private DataSet result;

  public Query(ObjectStoreAdapter adapter, ObjectType type) {
    this.adapter = adapter;
    this.type = type;
  }

  private Query copy() {
    Query copy = new Query(adapter, type);
    // The filter object and the sortAttributes array are shared with the original, not duplicated.
    copy.filter = filter;
    copy.sortAttributes = sortAttributes;
    copy.limit = limit;
    copy.skip = skip;
    return copy;
  }

  public ObjectType getType() {
    return type;
  }

  public BoundExpression getFilter() {
    return filter;
  }

  /**
   * Adds the expression to the filter with "and". A null expression leaves the filter as it is.
   */
  public Query filter(BoundExpression expression) {
    Query copy = copy();
    // With an existing filter the new one is joined to it: filter(a).filter(b) gives a.join(b),
    // while the query filter(a) was called on keeps only a.
    if (expression != null) copy.filter = (filter == null) ? expression : filter.join(expression);
    return copy;
  }

  /**
   * Items whose attribute equals the value. For a relationship the value is the related id string.
   */
  public Query filter(String attribute, Object value) {
    Variable variable = type.getAttribute(attribute);
    // An unknown attribute fails here, when the query is built, with the unchecked
    // UndefinedTypeException rather than when it runs.
    if (variable == null) throw new UndefinedTypeException("'" + attribute + "' is not defined on '" + type.getName() + "'");
    return filter(new BoundExpression(variable, value));
  }

  /**
   * Sorts by the type's sort attribute, or by display text when it has none.
   */
  public Query sort() {
    // An empty array, not null, is what makes comparator fall back to the type's sort attribute or
    // display text; a null sortAttributes means no sorting at all.
    return sort(new String[0]);
  }

  /**
   * Sorts by each attribute in turn; a leading "-" sorts that attribute descending.
   */
  public Query sort(String... attributes) {
    Query copy = copy();
    copy.sortAttributes = attributes;
    return copy;
  }

  public Query limit(int limit) {
    Query copy = copy();
    copy.limit = limit;
    return copy;
  }

  public Query skip(int skip) {
    Query copy = copy();
    copy.skip = skip;
    return copy;
  }

  public DataSet execute() {
    // Runs at most once per instance until invalidate; size and later calls reuse the same
    // DataSet.
    if (result == null) result = adapter.execute(this);
    return result;
  }

  public int size() {
    return execute().size();
  }

  public void invalidate() {
    result = null;
  }

  private Operation getRelationshipOperation() {
    return filter == null ? null : filter.getForeignRelationship();
  }

  /**
   * The relationship that the filter requires to point at getForeignId, or null. Stores use it to
   * narrow the items before defaultFiltering.
   */
  public Relationship getForeignRelationship() {
    Operation operation = getRelationshipOperation();
    return operation == null ? null : operation.getAttribute().getBelongsTo();
  }

  public UUID getForeignId() {
    Operation operation = getRelationshipOperation();
    // The related id is taken from the filter's bound arguments, so this is null whenever the
    // filter has no relationship operation.
    return operation == null ? null : operation.getRelationshipId(filter.getArguments().toArray());
  }

  /**
   * Applies the filter, sort, skip and limit to the items, reading all of them before returning.
   */
  public List<Item> defaultFiltering(Iterable<Item> items) {
    List<Item> matching = new ArrayList<Item>();
    for (Item item : items) {
      if (filter == null || filter.evaluate(item)) matching.add(item);
    }
    if (sortAttributes != null) Collections.sort(matching, comparator());
    // Example: 10 matches, skip 8, limit 5 gives from = 8 and to = min(10, 13) = 10, so two items;
    // skip 12 clamps from to 10 and yields an empty list instead of failing.
    int from = Math.min(skip, matching.size());
    int to = (limit < 0) ? matching.size() : Math.min(matching.size(), from + limit);
    // subList is a view of matching, so it is copied into a list that stands on its own.
    return new ArrayList<Item>(matching.subList(from, to));
  }

  private Comparator<Item> comparator() {
    // Explicit attributes win; with none given, the type's sort attribute is used if it has one,
    // otherwise attributes stays empty and items are compared by display text.
    final String[] attributes = (sortAttributes.length > 0 || type.getSortAttribute() == null)
        ? sortAttributes : new String[] { type.getSortAttribute() };
    return new Comparator<Item>() {
      @Override
      public int compare(Item a, Item b) {
        if (attributes.length == 0) return a.getDisplay().compareTo(b.getDisplay());
        for (String attribute : attributes) {
          // For "-age" the name read is "age" and the result is negated; later attributes only
          // break ties left by earlier ones.
          boolean descending = attribute.startsWith("-");
          String name = descending ? attribute.substring(1) : attribute;
          int c = compareValues(a.evaluate(name), b.evaluate(name));
          if (c != 0) return descending ? -c : c;
        }
        return 0;
      }
    };
  }

  /**
   * Nulls sort first; values that can't be compared count as equal.
   */
  @SuppressWarnings("unchecked")
  private static int compareValues(Object a, Object b) {
    // A null a with a non-null b gives 0 - 1 = -1, so nulls sort first; two nulls give 0.
    if (a == null || b == null) return (a == null ? 0 : 1) - (b == null ? 0 : 1);
    // Values are compared only when b is an instance of a's class, so an Integer against a Long
    // counts as equal.
    if (a instanceof Comparable && a.getClass().isInstance(b)) return ((Comparable<Object>) a).compareTo(b);
    return 0;
  }

  @Override
  public String toString() {
    return "Query(" + type + (filter == null ? "" : ", " + filter) + ")";
  }
}
