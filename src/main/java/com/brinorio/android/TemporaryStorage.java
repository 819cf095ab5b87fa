/*
 * Caches one in-memory store for the most recently requested application, built from that
 * application's schema.
 */
package com.brinorio.android;

import com.brinorio.data.MemoryObjectStore;
import com.brinorio.rhino.Application;

/**
 * The temporary (in-memory) object store of an application. It lives as long as the process, so
 * every view of the application shares it; an application with another tag (another package
 * version) gets a new one.
 */
public class TemporaryStorage {

	private static TemporaryStorage current;

	private final Application application;
	private final MemoryObjectStore store;

	private TemporaryStorage(Application application) {
		this.application = application;
		this.store = new MemoryObjectStore(application.getSchema());
	}

	public static synchronized TemporaryStorage getTemporaryStore(Application application) {
		// Only one store is kept: asking for a different application replaces it and drops the old
		// contents, and switching back starts empty.
		if (current == null || !current.application.equals(application)) {
			current = new TemporaryStorage(application);
		}
		return current;
	}

	public MemoryObjectStore getStore() {
		return store;
	}
}
