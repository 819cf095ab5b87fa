package com.brinorio.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.brinorio.UUID;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.log.Logger;
import com.brinorio.remote.RemoteService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Attachments (photos, signatures) waiting for upload, oldest first, in the attachment_queue table.
 * Every attachment file, captured or downloaded, is kept under its id in one folder, where the
 * widgets find it for display.
 */
public class AttachmentQueue {

	private static final Logger log = Logger.get("AttachmentQueue");

	private final Context context;
	private final SQLiteDatabase database;

	public AttachmentQueue(Context context) {
		this.context = context;
		this.database = DatabaseHelper.getDatabase(context);
	}

	/**
	 * Where the attachment with this id is kept; the file exists once it was captured or downloaded.
	 */
	public File getFile(UUID id) {
		return new File(new File(StoragePath.getExternalStorageDir(context), "attachments"), id.toString());
	}

	/**
	 * Moves the captured file to the attachment's place and queues it for upload.
	 */
	public void queue(UUID id, File file, String contentType) throws IOException {
		File target = getFile(id);
		if (!file.equals(target)) {
			FileUtils.deleteQuietly(target);
			FileUtils.moveFile(file, target);
		}
		ContentValues values = new ContentValues(4);
		values.put("id", id.toString());
		values.put("path", target.getPath());
		values.put("content_type", contentType);
		values.put("queued", System.currentTimeMillis());
		database.insertWithOnConflict("attachment_queue", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean hasNext() {
		return getSize() > 0;
	}

	/**
	 * The number of attachments waiting for upload.
	 */
	public int getSize() {
		return (int) DatabaseUtils.queryNumEntries(database, "attachment_queue");
	}

	/**
	 * Uploads the oldest waiting attachment and takes it off the queue. One whose file is gone can
	 * never be sent, so it is dropped.
	 */
	public void uploadNext(RemoteService remote) throws IOException {
		Cursor cur = database.query("attachment_queue", new String[] { "id", "path", "content_type" }, null,
				null, null, null, "queued ASC", "1");
		String id, path, contentType;
		try {
			if (!cur.moveToFirst()) {
				return;
			}
			id = cur.getString(0);
			path = cur.getString(1);
			contentType = cur.getString(2);
		} finally {
			cur.close();
		}
		File file = new File(path);
		if (file.exists()) {
			remote.uploadAttachment(UUID.from(id), file, contentType);
		} else {
			log.warn("Dropping attachment " + id + ": " + path + " is missing");
		}
		database.delete("attachment_queue", "id = ?", new String[] { id });
	}

	/**
	 * The attachment's file, downloaded first when it is not here yet.
	 */
	public File download(UUID id, RemoteService remote) throws IOException {
		File file = getFile(id);
		if (!file.exists()) {
			File part = new File(file.getPath() + ".part");
			InputStream in = remote.downloadAttachment(id);
			try {
				FileUtils.copyInputStreamToFile(in, part);
			} finally {
				in.close();
			}
			FileUtils.moveFile(part, file);
		}
		return file;
	}
}
