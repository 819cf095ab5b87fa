/*
 * enqueue wraps a protobuf payload and its type into an StfMessage and stores that message's bytes
 * in an StfQueue; processQueue later drains the queue through RemoteService, one message at a
 * time.
 */
package com.brinorio.remote;

import com.brinorio.Message;
import com.brinorio.log.Logger;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * Store and forward: messages are queued first and sent in order later, each removed only once the
 * backend has accepted it.
 */
public class StfImplementation {
	private static final Logger log = Logger.get("StfImplementation");

	private final StfQueue queue;
	private final RemoteService remote;

	public StfImplementation(StfQueue queue, RemoteService remote) {
		this.queue = queue;
		this.remote = remote;
	}

	public static long enqueue(StfQueue queue, Message.StfMessage.Type type, MessageLite data) throws IOException {
		Message.StfMessage message = Message.StfMessage.newBuilder().setType(type).setData(data.toByteString()).build();
		return queue.add(message.toByteArray());
	}

	/**
	 * Sends the waiting messages oldest first. A failure stops the upload and keeps the failed
	 * message and those after it queued.
	 */
	public void processQueue() throws IOException {
		// The id is removed only after remote.call returns, so an exception from the call leaves
		// the message at the head and the next run sends it first; a failure between call and
		// remove would send it twice.
		while (queue.haveWaitingMessages()) {
			long id = queue.peekId();
			Message.StfMessage message = Message.StfMessage.parseFrom(queue.get(id));
			remote.call(Message.Request.Type.STF, message);
			queue.remove(id);
			log.trace("Sent queued message " + id);
		}
	}
}
