/*
 * Returns app-specific external directories, using the internal cache or files directory when the
 * external one is null.
 */
package com.brinorio.android;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps files on external storage. Each falls back to the matching internal folder
 * while external storage is not available.
 */
public class StoragePath {

	public static File getExternalCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		return dir == null ? context.getCacheDir() : dir;
	}

	public static File getExternalStorageDir(Context context) {
		// The null type asks for the root of the app's external files directory.
		File dir = context.getExternalFilesDir(null);
		return dir == null ? context.getFilesDir() : dir;
	}
}
