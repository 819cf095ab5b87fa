/*
 * Implements the store-and-forward message queue on the stf_queue table of the shared app
 * database. Messages are added as blobs. A caller takes the oldest id with peekId, reads it with
 * get and deletes it with remove once it has been forwarded. close only drops this object's
 * reference to the database.
 */
package com.brinorio.android.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.brinorio.data.DatabaseHelper;
import com.brinorio.remote.StfQueue;

/**
 * The store-and-forward queue kept in the stf_queue table of the app's database. Ids grow with each
 * message added, so the lowest id is the oldest message.
 */
public class SQLiteStfQueue implements StfQueue {

	/**
	 * The app-wide database from DatabaseHelper; close sets this to null, so the queue must not be
	 * used after close.
	 */
	private SQLiteDatabase database;

	public SQLiteStfQueue(Context context) {
		database = DatabaseHelper.getDatabase(context);
	}

	@Override
	public long add(byte[] message) {
		ContentValues values = new ContentValues(1);
		values.put("data", message);
		long id = database.insert("stf_queue", null, values);
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and that failure is
		// turned into an exception here.
		if (id < 0) {
			throw new RuntimeException("Unable to queue message");
		}
		return id;
	}

	@Override
	public boolean haveWaitingMessages() {
		return getSize() > 0;
	}

	/**
	 * The number of messages waiting for upload.
	 */
	public int getSize() {
		// The row count is narrowed to int.
		return (int) DatabaseUtils.queryNumEntries(database, "stf_queue");
	}

	@Override
	public long peekId() {
		// The rows are ordered by id ascending and limited to 1, so this reads only the oldest
		// message's id; an empty table gives -1.
		Cursor cur = database.query("stf_queue", new String[] { "id" }, null, null, null, null, "id ASC", "1");
		try {
			if (cur.moveToFirst()) {
				return cur.getLong(0);
			}
		} finally {
			cur.close();
		}
		return -1;
	}

	@Override
	public byte[] get(long id) {
		Cursor cur = database.query("stf_queue", new String[] { "data" }, "id = ?",
				new String[] { Long.toString(id) }, null, null, null);
		try {
			if (cur.moveToFirst()) {
				return cur.getBlob(0);
			}
		} finally {
			cur.close();
		}
		// An id that is not in the table, for example one already removed, gives null.
		return null;
	}

	@Override
	public void remove(long id) {
		// Deleting an id that is not present changes nothing.
		database.delete("stf_queue", "id = ?", new String[] { Long.toString(id) });
	}

	/**
	 * The database is shared by the whole app and stays open; the queue only lets go of it.
	 */
	public void close() {
		// Only the reference is dropped; the database itself is left open for the rest of the app.
		database = null;
	}
}
