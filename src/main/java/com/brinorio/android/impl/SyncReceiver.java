/*
 * Receives the retry alarm broadcast. It passes the broadcast's extras straight to the sync
 * interface's retry. The extras carry the state and retry number that the alarm was set with, so
 * nothing is read or changed here.
 */
package com.brinorio.android.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the retry alarm set by AndroidSyncImplementation.queueRetry and hands the retry, with
 * its state and retry number, back to the sync service.
 */
public class SyncReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// getExtras can be null for a broadcast without extras, and it is passed on as it is.
		AndroidSyncImplementation.getSyncInterface(context).retry(intent.getExtras());
	}
}
