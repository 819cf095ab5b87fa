/*
 * Extends IOException, so it travels through the same throws IOException paths as transport
 * failures.
 */
package com.brinorio.remote;

import java.io.IOException;

/**
 * An error the backend reported in its response.
 */
public class RemoteException extends IOException {
	public RemoteException(String message) {
		super(message);
	}
}
