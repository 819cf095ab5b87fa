/*
 * Unregisters broadcast receivers without failing when one was never registered or is already
 * removed.
 */
package com.brinorio.android;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.brinorio.log.Logger;

public class Util {

	private static final Logger log = Logger.get("Util");

	/**
	 * Unregisters the receiver, ignoring a receiver that is not registered.
	 */
	public static void safeUnregisterReceiver(Context context, BroadcastReceiver receiver) {
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			log.warn("Receiver was not registered", e);
		}
	}

}
