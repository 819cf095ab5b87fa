package com.brinorio.remote;

import com.brinorio.Message;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * Operations a sync client exposes: uploading queued data, running a full sync and queuing
 * messages.
 */
public interface SyncInterface {
	
	/**
	 * Upload any data that is currently in the queue
	 */
	public void uploadData ();
	
	/**
	 * Perform a full synchronization with the server
	 */
	public void fullSync ();
	
	/**
	 * Queue a message for sending to the server
	 */
	public long enqueue(Message.StfMessage.Type type, MessageLite data, boolean send) throws IOException;
}
