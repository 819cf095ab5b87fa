/*
 * The ids that add returns are the handles for peekId, get and remove; processQueue relies on
 * peekId giving the oldest message.
 */
package com.brinorio.remote;

/**
 * Durable first-in first-out storage of serialized StfMessages waiting for upload.
 */
public interface StfQueue {
	/**
	 * Stores the message and returns its id.
	 */
	long add(byte[] message);

	boolean haveWaitingMessages();

	/**
	 * The id of the oldest waiting message, or -1 when there is none.
	 */
	long peekId();

	byte[] get(long id);

	void remove(long id);
}
