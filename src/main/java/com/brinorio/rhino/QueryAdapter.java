/*
 * Exposes a Query to Rhino scripts as an array-like JavaScript object: numeric indexes and length
 * run the query through getDataSet and wrap items in ItemAdapter, while named properties resolve
 * to the function objects held in the fields. The chaining functions where, limit, skip and
 * order_by leave this adapter's query unchanged and wrap the derived Query in a new QueryAdapter
 * under the calling scope. Writes and deletes are ignored, and reload only invalidates the wrapped
 * query.
 */
package com.brinorio.rhino;

import com.brinorio.data.DataSet;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.query.BoundExpression;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

public class QueryAdapter extends ScriptableObject {

	private final BaseFunction reload = new StandardFunction("reload") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			reload();
			return null;
		}
	};

	private final BaseFunction where = new StandardFunction("where") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			try {
				// Arguments are turned into a filter bound to the query's type; any failure,
				// including a bad expression, reaches the script as a WrappedException.
				BoundExpression filter = Environment.expressionFromArgs(query.getType(), args);
				return new QueryAdapter(scope, query.filter(filter));
			} catch (Exception e) {
				throw new WrappedException(e);
			}
		}

	};

	private final BaseFunction limit = new StandardFunction("limit") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// The first argument must be a JavaScript number and is truncated by intValue, so
			// limit(2.9) wraps query.limit(2); with no argument the same adapter is returned.
			return args.length > 0 ? new QueryAdapter(scope, query.limit(((Number) args[0]).intValue())) : QueryAdapter.this;
		}
	};

	private final BaseFunction skip = new StandardFunction("skip") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			return args.length > 0 ? new QueryAdapter(scope, query.skip(((Number) args[0]).intValue())) : QueryAdapter.this;
		}
	};

	private final BaseFunction destroy_all = new StandardFunction("destroy_all") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// The query runs once and every item it yields is deleted; the script receives null.
			DataSet rs = getDataSet();
			for (Item i : rs)
				i.delete();
			return null;
		}
	};

	private final BaseFunction fetch = new StandardFunction("fetch") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// How does one know it has been fetched?
			return thisObj;
		}
	};

	private final BaseFunction count = new StandardFunction("count") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// Counts through query.size(), whereas length() executes the query and measures the
			// resulting DataSet.
			return query.size();
		}
	};

	private final BaseFunction get = new StandardFunction("get") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// Only one row is requested; an empty result yields JavaScript null rather than
			// undefined.
			DataSet result = query.limit(1).execute();
			return result.size() > 0 ? new ItemAdapter(scope, result.get(0)) : null;
		}

	};

	private final BaseFunction order_by = new StandardFunction("order_by") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// A leading string makes every argument an attribute name, so order_by('name', 'age')
			// passes {"name", "age"} to query.sort; no arguments or a non-string first argument
			// uses the no-argument sort.
			if (args.length > 0 && args[0] instanceof String) {
				int n = args.length;
				String[] sortAttributes = new String[n];
				for (int i = 0; i < n; i++)
					sortAttributes[i] = (String) args[i];
				return new QueryAdapter(scope, query.sort(sortAttributes));
			} else
				return new QueryAdapter(scope, query.sort());
		}

	};

	private Query query;

	public QueryAdapter(Scriptable parentScope, Query query) {
		super(parentScope, null);
		this.query = query;
	}

	public DataSet getDataSet() {
		return query.execute();
	}

	public Query getQuery() {
		return query;
	}

	/**
	 * Each indexed read executes the query again through getDataSet; indexes outside 0..size-1
	 * give undefined.
	 */
	@Override
	public Object get(int index, Scriptable start) {
		DataSet dataSet = getDataSet();
		return index >= 0 && index < dataSet.size() ? new ItemAdapter(getParentScope(), dataSet.get(index)) : Context.getUndefinedValue();
	}

	@Override
	public boolean has(int index, Scriptable start) {
		DataSet dataSet = getDataSet();
		return index >= 0 && index < dataSet.size();
	}

	@Override
	public void delete(int index) {
		// Not allowed
	}

	@Override
	public Object get(String name, Scriptable start) {
		// Both 'order' and 'order_by' resolve to the same function, and any other name yields
		// undefined rather than Scriptable.NOT_FOUND.
		return name.equals("length") ? length() : name.equals("reload") ? reload : name.equals("where") ? where : name.equals("order") ? order_by : name.equals("order_by") ? order_by
				: name.equals("destroy_all") ? destroy_all : name.equals("fetch") ? fetch : name.equals("count") ? count : name.equals("limit") ? limit : name.equals("skip") ? skip
						: name.equals("get") ? get : name.equals("toString") ? Environment.TOSTRING : Context.getUndefinedValue();
	}

	@Override
	public boolean has(String name, Scriptable start) {
		return name.equals("length") || name.equals("reload") || name.equals("where") || name.equals("order") || name.equals("destroy_all") || name.equals("toString");
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		// Unsupported
	}

	@Override
	public void put(int index, Scriptable start, Object value) {
		// Unsupported
	}

	@Override
	public void delete(String name) {
		// Not allowed
	}

	@Override
	public Object[] getIds() {
		// These six names are what enumeration over the adapter, such as a for-in loop, lists.
		return new Object[] { "length", "reload", "where", "order", "destroy_all", "toString" };
	}

	@Override
	public Object[] getAllIds() {
		return getIds();
	}

	public int length() {
		return getDataSet().size();
	}

	public void reload() {
		// Any caching is left to Query; the adapter itself keeps no results between calls.
		query.invalidate();
	}

	@Override
	public String toString() {
		// With no filter the text ends in 'all', giving [Object Query : T : all] for type T.
		return "[Object Query : " + query.getType() + " : " + (query.getFilter() == null ? "all" : query.getFilter()) + "]";
	}

	@Override
	public String getClassName() {
		return "Query";
	}
}
