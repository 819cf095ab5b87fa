/*
 * Owns the single SQLite database and its schema, and hands every caller the same writable
 * connection. getDatabase keeps one static helper tied to an application context; when called with
 * a different application context, it closes the old helper and makes a new one. onCreate creates
 * the four tables the first time the file is opened. purgeCache and purgeAll each clear their
 * tables in one transaction, so either all the listed tables are emptied or none are.
 */
package com.brinorio.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's single SQLite database: the synced objects and their relationships (SQLiteStore), the
 * store-and-forward queue (SQLiteStfQueue) and the attachment upload queue (AttachmentQueue). One
 * open database is shared by every caller of the same application.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "brinorio.db";
	/**
	 * onCreate runs only when no database file exists yet; raising this number makes
	 * SQLiteOpenHelper call onUpgrade on existing files instead.
	 */
	private static final int DATABASE_VERSION = 1;

	private static DatabaseHelper instance;

	/**
	 * Always an application context, so holding it in the static instance keeps no activity alive.
	 */
	private final Context context;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * The shared writable database of the application the context belongs to.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context context) {
		// Normalising to the application context lets the activities and services of one app share
		// one helper instead of replacing each other.
		Context appContext = context.getApplicationContext();
		// A reference comparison: only a different application context object causes the helper to
		// be replaced.
		if (instance == null || instance.context != appContext) {
			if (instance != null) {
				instance.close();
			}
			instance = new DatabaseHelper(appContext);
		}
		// The first call opens the file, creating it through onCreate when needed, and later calls
		// return the same open database.
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE objects (id TEXT PRIMARY KEY, type TEXT NOT NULL, uid INTEGER NOT NULL, "
				+ "hash INTEGER NOT NULL, data BLOB)");
		db.execSQL("CREATE INDEX objects_type ON objects (type)");
		db.execSQL("CREATE INDEX objects_uid ON objects (uid)");
		db.execSQL("CREATE TABLE relationships (name TEXT NOT NULL, left_id TEXT NOT NULL, right_id TEXT NOT NULL)");
		// Column order decides which lookups an index serves: this index serves name then left_id,
		// and the next one serves right_id then name.
		db.execSQL("CREATE INDEX relationships_left ON relationships (name, left_id)");
		db.execSQL("CREATE INDEX relationships_right ON relationships (right_id, name)");
		// AUTOINCREMENT keeps ids from being reused after rows are deleted, so ordering by id
		// follows insertion order.
		db.execSQL("CREATE TABLE stf_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB NOT NULL)");
		db.execSQL("CREATE TABLE attachment_queue (id TEXT PRIMARY KEY, path TEXT NOT NULL, content_type TEXT NOT NULL, "
				+ "queued INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Deletes the synced objects and relationships, keeping what still waits for upload. A full sync
	 * downloads the objects again.
	 */
	public static void purgeCache(Context context) {
		SQLiteDatabase db = getDatabase(context);
		// Both deletes commit together; without setTransactionSuccessful, endTransaction rolls
		// them back.
		db.beginTransaction();
		try {
			db.delete("objects", null, null);
			db.delete("relationships", null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes everything, the upload queues included.
	 */
	public static void purgeAll(Context context) {
		SQLiteDatabase db = getDatabase(context);
		db.beginTransaction();
		try {
			db.delete("objects", null, null);
			db.delete("relationships", null, null);
			db.delete("stf_queue", null, null);
			db.delete("attachment_queue", null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
