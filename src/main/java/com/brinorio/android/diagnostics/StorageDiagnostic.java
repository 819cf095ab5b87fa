/*
 * Checks the free space in the app's files directory and counts the store-and-forward messages and
 * attachments still waiting for upload. Both numbers go into the result as details, free space
 * first in whole megabytes and then the waiting count. getErrorDescription feeds them to the ok or
 * low-space string in that order.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;

import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.R;
import com.brinorio.android.impl.SQLiteStfQueue;

/**
 * Service that checks the free space where the app keeps its data and counts what is waiting to
 * be uploaded, reporting code 200, or 201 when less than LOW_SPACE bytes are free.
 */
public class StorageDiagnostic extends Diagnostic {

	/**
	 * Ten mebibytes, that is 10 × 1024 × 1024 = 10,485,760 bytes.
	 */
	private static final long LOW_SPACE = 10 * 1024 * 1024;

	public StorageDiagnostic() {
		super(StorageDiagnostic.class.getSimpleName());
	}

	/**
	 * The number of store-and-forward messages and attachments waiting for upload.
	 */
	public static int getTotalQueueSize(Context context) {
		// The message queue is closed in finally so that it is released even when either size
		// query throws.
		SQLiteStfQueue queue = new SQLiteStfQueue(context);
		try {
			return queue.getSize() + new AttachmentQueue(context).getSize();
		} finally {
			queue.close();
		}
	}

	@Override
	public DiagnosticsResult run() {
		publishProgress(R.string.diagnostics_storage_progress);
		// Usable space is what this app may write, which can be less than the free space the file
		// system reports.
		long free = getContext().getFilesDir().getUsableSpace();
		int waiting = getTotalQueueSize(getContext());
		// Integer division rounds down; for example, 15,000,000 bytes gives 14 MB.
		long freeMb = free / (1024 * 1024);
		// The threshold is compared in bytes, not in rounded megabytes. So 10,000,000 bytes is low
		// (code 201) even though it shows as 9 MB.
		if (free < LOW_SPACE) {
			return new DiagnosticsResult(this, 201, freeMb, waiting);
		}
		else {
			return new DiagnosticsResult(this, 200, freeMb, waiting);
		}
	}

	@Override
	public String getErrorDescription(Context context, int code, Object... details) {
		String description;
		switch (code) {
		case 200:
			description = context.getString(R.string.diagnostics_storage_ok, details);
			break;
		case 201:
			description = context.getString(R.string.diagnostics_storage_error, details);
			break;
		default:
			description = context.getString(R.string.diagnostics_unknown_error);
		}
		return description;
	}

}
