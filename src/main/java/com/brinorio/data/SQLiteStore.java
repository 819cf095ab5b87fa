/*
 * Stores schema objects in an SQLite "objects" table, one row per object id holding its type,
 * update id (uid), hash and protobuf-encoded data, and links objects through a "relationships"
 * table of name, left_id and right_id rows. The ObjectStore base class reaches the database
 * through the adapter field, which runs queries and edits relationships, while get, save and load
 * convert between rows and Item instances. The range methods work on uid intervals [start, end) to
 * count, hash, split and clear objects. Cursor-backed iterables read rows lazily, so their cursors
 * must still be open while they are being read.
 */
package com.brinorio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.log.Logger;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Schema;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * {@link ObjectStore} {@link DataStorage} implementation using Android's
 * built-in SQLite database class. The database is handled centrally by
 * {@link DatabaseHelper}.
 */
public class SQLiteStore extends ObjectStore implements DataStorage {

	/**
	 * The column order matters: load reads these columns by index, with 0 as id, 1 as type, 2 as
	 * uid, 3 as hash and 4 as data.
	 */
	private static final String[] OBJECT_COLUMNS = new String[] { "id", "type", "uid", "hash", "data" };

	private Logger log = Logger.get("SQLiteStore");

	private final ObjectStoreAdapter adapter = new ObjectStoreAdapter() {
		// Picks one of three queries. With no relationship filter it loads every object of the
		// query's type. With a filter and a foreign id it loads the objects on the right side of
		// that relationship. With a filter but no foreign id it returns an empty set.
		public DataSet execute(Query query) {
			ObjectType itemType = query.getType();
			Relationship relFilter = query.getForeignRelationship();
			ListDataSet set;
			if (relFilter == null) {
				Cursor cur = database.query("objects", OBJECT_COLUMNS, "type = ?", new String[] { itemType.getName() },
						null, null, null);
				try {
					// The cursor is closed as soon as this block exits, so defaultFiltering must
					// finish reading the iterable before it returns.
					Iterable<Item> objects = new ItemIterable(cur);
					set = new ListDataSet(itemType, query.defaultFiltering(objects));
				} finally {
					cur.close();
				}
			} else if (query.getForeignId() != null) {
				Cursor cur = database.query("relationships", new String[] { "right_id" }, "name = ? AND left_id = ?",
						new String[] { relKey(relFilter), query.getForeignId().toString() }, null, null, null);

				try {
					// Only right_id is selected, so each id is resolved with get; ids whose object
					// row no longer exists are skipped by UUIDIterable.
					Iterable<Item> objects = new UUIDIterable(cur, 0);
					set = new ListDataSet(itemType, query.defaultFiltering(objects));
				} finally {
					cur.close();
				}
			} else {
				set = new ListDataSet(itemType);
			}
			return set;
		}

		@Override
		public Item getLeft(Relationship relationship, Item right) {
			// Limited to one row, so if several left objects point at the same right object, only
			// the first row SQLite returns is used.
			Cursor cur = database.query("relationships", new String[] { "left_id" }, "name = ? AND right_id = ?",
					new String[] { relKey(relationship), right.getId().toString() }, null, null, null, "1");
			try {
				if (cur.moveToFirst()) {
					UUID id = UUID.from(cur.getString(0));
					return get(id);
				}
			} finally {
				cur.close();
			}
			return null;
		}

		@Override
		public void save(Item object) {
			SQLiteStore.this.save(object);
		}

		@Override
		public void delete(Item object) {
			database.delete("objects", "id = ?", new String[] { object.getId().toString() });
		}

		@Override
		public void clearLeftRelationships(Item item) {
			database.delete("relationships", "right_id = ?", new String[] { item.getId().toString() });
		}

		@Override
		public void setRelationship(String relationship, UUID foreignId, Item object, boolean clear) {
			if (clear) {
				clearRelationship(relationship, object);
			}
			// The stored name is prefixed with the object's type, so "owner" on type "Task"
			// becomes "Task_owner". The foreign id goes in left_id and the object's own id in
			// right_id, matching what getLeft and execute query.
			database.insert("relationships", null, createRelationshipValue(
					relKey(object.getType(), relationship), foreignId, object.getId()));
		}

		@Override
		public void clearRelationship(String relationship, Item object) {
			database.delete("relationships", "name = ? AND right_id = ?",
					new String[] { relKey(object.getType(), relationship), object.getId().toString() });
		}

		@Override
		public ObjectStore getStore() {
			return SQLiteStore.this;
		}
	};

	private SQLiteDatabase database;

	/**
	 * Builds the key under which a relationship is stored by joining the type name and the
	 * relationship name with an underscore.
	 */
	private static String relKey(ObjectType type, String name) {
		return type.getName() + "_" + name;
	}

	private static String relKey(Relationship rel) {
		return relKey(rel.getObjectType(), rel.getName());
	}

	public SQLiteStore(Schema definition, Context context) {
		super(definition);
		setName("main");
		// The database handle comes from DatabaseHelper, and every query and statement in this
		// class runs on that shared handle.
		database = DatabaseHelper.getDatabase(context);
	}

	@Override
	protected ObjectStoreAdapter getAdapter() {
		return adapter;
	}

	private ContentValues createRelationshipValue(String relkey, UUID left, UUID right) {
		// Maps the three columns of a relationships row.
		ContentValues cv = new ContentValues(2);
		cv.put("name", relkey);
		cv.put("left_id", left.toString());
		cv.put("right_id", right.toString());
		return cv;
	}

	@Override
	public Item get(String type, UUID id) {
		Item object = get(id);
		// A null type skips the type check. A row whose stored type differs from the requested one
		// is treated as absent.
		if (object != null && type != null && !object.getTypeName().equals(type)) {
			object = null;
		}
		return object;
	}

	public Item get(UUID id) {
		if (id != null) {
			// Returns null when the id is null or no row matches; otherwise the first matching row
			// is turned into an Item by load.
			Cursor cur = database.query("objects", OBJECT_COLUMNS, "id = ?", new String[] { id.toString() }, null,
					null, null, "1");
			try {
				if (cur.moveToFirst()) {
					return load(cur);
				}
			} finally {
				cur.close();
			}
		}
		return null;
	}

	private void save(Item object) {
		SQLiteStatement statement = database
				.compileStatement("INSERT OR REPLACE INTO objects (id, type, data, uid, hash) VALUES (?, ?, ?, ?, ?)");
		try {
			statement.bindString(1, object.getId().toString());
			statement.bindString(2, object.getTypeName());
			statement.bindBlob(3, object.toPb().toByteArray());
			statement.bindLong(4, object.getUpdateId());
			statement.bindLong(5, object.getHash());
			long row = statement.executeInsert();
			// SQLiteStatement.executeInsert returns -1 when the insert fails, and that failure is
			// raised here as an exception.
			if (row < 0) {
				throw new RuntimeException("Insert error: " + row);
			}
		} finally {
			statement.close();
		}
	}

	public void delete(UUID id) {
		database.delete("objects", "id = ?", new String[] { id.toString() });
	}

	/**
	 * Starts a transaction on the shared database. Each call must be paired with unlock.
	 */
	public void exclusiveLock() {
		database.beginTransaction();
	}

	public void unlock() {
		// Marks the transaction successful before ending it, so the work done since exclusiveLock
		// is committed.
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	private Item load(Cursor cursor) {
		String typeName = cursor.getString(1);
		String idString = cursor.getString(0);
		long updateId = cursor.getLong(2);
		int hash = cursor.getInt(3);
		// The cursor must carry OBJECT_COLUMNS in their declared order. Both ItemIterable and get
		// pass cursors queried with that array.
		Item object = makeItem(getObjectType(typeName), UUID.from(idString), updateId, hash);
		byte[] data = cursor.getBlob(4);
		try {
			object.updateAttributes(Message.Item.parseFrom(data));
		} catch (InvalidProtocolBufferException e) {
			throw new RuntimeException(e);
		}
		return object;
	}

	public Message.RangeHash calculateHash(long start, long end) {
		// Count and hash both cover uids from start inclusive to end exclusive.
		int count = countRange(start, end);
		int hash = hashRange(start, end);
		return Message.RangeHash.newBuilder().setHash(hash).setObjectCount(count).build();
	}

	/**
	 * Deletes in chunks of CHUNK_SIZE, each chunk in its own transaction. Every pass queries from
	 * the start of the range again, because deleted rows drop out of the next result. Kept rows
	 * stay, and come first in that order, so each pass skips the rows kept so far.
	 */
	public void clearRange(long start, long end, Hashtable<UUID, ?> keep) {
		if (keep == null) {
			keep = new Hashtable<UUID, Object>();
		}
		final int CHUNK_SIZE = 150;
		String[] toDelete = new String[CHUNK_SIZE];
		int kept = 0;
		while (true) {
			exclusiveLock();
			try {
				Cursor c;
				// With start and end both 0 there is no range, and the uid = 0 branch below is
				// taken instead.
				if (start != 0 || end != 0) {
					c = queryRange(start, end, new String[] { "id" }, kept, CHUNK_SIZE);
				} else {
					// No range given: clear the objects that have no update id
					c = database.query("objects", new String[] { "id" }, "uid = 0", new String[0], null, null,
							"id", kept + "," + CHUNK_SIZE);
				}
				int n = 0;
				try {
					// toDelete is reused on every pass; n counts only the rows filled in on this
					// pass.
					for (boolean cont = c.moveToFirst(); cont; cont = c.moveToNext()) {
						String id = c.getString(0);
						toDelete[n++] = id;
					}
					log.trace("Clearing " + n + " - " + keep.size() + " objects");
					for (int i = 0; i < n; i++) {
						String id = toDelete[i];
						UUID uuid = UUID.from(id);
						if (!keep.containsKey(uuid)) {
							if (n <= 8)
								log.trace("Clearing " + id);
							delete(uuid);
						} else {
							kept++;
						}
					}
				} finally {
					c.close();
				}
				// A short chunk means the query ran out of rows, so there is nothing left past
				// this point.
				if (n < CHUNK_SIZE) {
					break;
				}
			} finally {
				unlock();
			}
		}
	}

	private Cursor queryRange(long start, long end, String[] columns, int offset, int limit) {
		String startS = Long.toString(start);
		String endS = Long.toString(end);
		// A limit of 0 means no LIMIT clause. Otherwise SQLite's "offset,limit" form is used, so
		// offset 10 with limit 150 gives "10,150".
		String limitS = limit == 0 ? null : offset + "," + limit;
		String order = "uid ASC, id ASC";
		// A bound of 0 means that side is open. For example, start 100 with end 0 queries uid >=
		// 100 only.
		return (start != 0 && end != 0) ? database.query("objects", columns, "uid >= ? AND uid < ?",
				new String[] { startS, endS }, null, null, order, limitS) : (start != 0) ? database.query("objects",
				columns, "uid >= ?", new String[] { startS }, null, null, order, limitS) : (end != 0) ? database.query(
				"objects", columns, "uid < ?", new String[] { endS }, null, null, order, limitS) : database.query(
				"objects", columns, null, null, null, null, order, limitS);
	}

	public long lastUpdateId() {
		// Returns the highest uid stored, or 0 when the table is empty.
		Cursor cur = database.query("objects", new String[] { "uid" }, null, null, null, null, "uid DESC", "1");
		try {
			if (cur.moveToFirst()) {
				return cur.getLong(0);
			}
		} finally {
			cur.close();
		}
		return 0;
	}

	protected int countRange(long start, long end) {
		String startS = Long.toString(start);
		String endS = Long.toString(end);
		// Both bounds are always applied here, so [start, end) is read literally.
		Cursor c = database.rawQuery("SELECT COUNT(*) FROM objects WHERE uid >= ? AND uid < ?",
				new String[] { startS, endS });
		try {
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} finally {
			c.close();
		}
		return 0;
	}

	protected int hashRange(long start, long end) {
		String startS = Long.toString(start);
		String endS = Long.toString(end);
		// Sums the per-object hashes into one value for the range, and returns 0 when no row
		// matches.
		Cursor c = database.rawQuery("SELECT SUM(hash) FROM objects WHERE uid >= ? AND uid < ?",
				new String[] { startS, endS });
		try {
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} finally {
			c.close();
		}
		return 0;
	}

	protected long uidAtOffset(long start, long end, int offset) {
		String startS = Long.toString(start);
		String endS = Long.toString(end);
		String limitS = offset + ",1";
		// Returns the uid of the row at position offset in ascending uid order within [start,
		// end), or 0 if the range has fewer rows.
		Cursor c = database.query("objects", new String[] { "uid" }, "uid >= ? AND uid < ?",
				new String[] { startS, endS }, null, null, "uid ASC", limitS);
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		return 0;
	}

	public List<Long> splitRange(long start, long end, int split, int minimum) {
		int count = countRange(start, end);
		// For example, 1000 objects split 4 ways with a minimum of 100 gives sections of 250.
		// Sections never shrink below minimum, so a small range yields fewer start points.
		int sectionSize = Math.max(count / split, minimum);
		long subStart = start;
		List<Long> startUids = new ArrayList<Long>();
		while (startUids.size() < split) {
			startUids.add(subStart);
			long uid = uidAtOffset(subStart, end, sectionSize);
			// Stops when no row lies at that offset, when the uid fails to move forward because
			// many rows share one uid, or when it reaches end. The list always starts with start
			// and holds at most split entries.
			if (uid == 0 || uid <= subStart || uid >= end) {
				break;
			}
			subStart = uid;
		}
		return startUids;
	}

	/**
	 * Adapts a cursor to an Iterable that hands back the same cursor moved to each row in turn.
	 * Calling iterator() again rewinds it to the first row.
	 */
	private class IterableCursor implements Iterable<Cursor> {
		private Cursor cursor;

		private IterableCursor(Cursor cursor) {
			super();
			this.cursor = cursor;
		}

		public Iterator<Cursor> iterator() {
			final boolean hasAny = cursor.moveToFirst();
			return new Iterator<Cursor>() {

				boolean hasMore = hasAny;

				// Starts as true because moveToFirst has already placed the cursor on the first
				// row. next clears it, so the next hasNext or next moves forward.
				boolean advanced = true;

				public boolean hasNext() {
					advance();
					return hasMore;
				}

				private void advance() {
					if (!advanced) {
						hasMore = cursor.moveToNext();
						advanced = true;
					}
				}

				@Override
				public Cursor next() {
					advance();
					advanced = false;
					return cursor;
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

	}

	/**
	 * Turns a column of id strings into Items by looking each one up with get, skipping ids whose
	 * object is missing.
	 */
	private class UUIDIterable implements Iterable<Item> {

		private Cursor cur;
		private int columnIndex;

		private UUIDIterable(Cursor cur, int columnIndex) {
			super();
			this.cur = cur;
			this.columnIndex = columnIndex;
		}

		@Override
		public Iterator<Item> iterator() {
			final Iterator<Cursor> ic = new IterableCursor(cur).iterator();

			return new Iterator<Item>() {

				private Item next;
				private boolean advanced = false;

				private void advance() {
					if (!advanced) {
						next = null;

						// Keeps reading rows until one resolves to a stored object, so a dangling
						// relationship row does not end iteration early.
						while (next == null && ic.hasNext()) {
							Cursor c = ic.next();
							UUID id = UUID.from(c.getString(columnIndex));
							next = get(id);
						}
						advanced = true;
					}
				}

				@Override
				public boolean hasNext() {
					advance();
					return next != null;
				}

				@Override
				public Item next() {
					advance();
					advanced = false;
					return next;
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}

			};
		}
	}

	/**
	 * Loads each row of a cursor queried with OBJECT_COLUMNS straight into an Item, with no
	 * further lookup per row.
	 */
	private class ItemIterable implements Iterable<Item> {

		private Cursor cur;

		private ItemIterable(Cursor cur) {
			super();
			this.cur = cur;
		}

		@Override
		public Iterator<Item> iterator() {
			final Iterator<Cursor> ic = new IterableCursor(cur).iterator();

			return new Iterator<Item>() {

				@Override
				public boolean hasNext() {
					return ic.hasNext();
				}

				@Override
				public Item next() {
					Cursor c = ic.next();
					return load(c);
				}

				@Override
				public void remove() {
					ic.remove();
				}

			};
		}
	}
}
