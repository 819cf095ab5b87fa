/*
 * Runs sync work as a queued service driven by numeric states: 1 updates the application, 2 and 3
 * sync data with full set true or false, and 4 uploads attachments. Every pass first uploads any
 * waiting queued messages. onStartCommand only ever lowers a single pending state and
 * onHandleIntent takes and clears it, so a burst of start requests collapses into the
 * lowest-numbered one. Each step queues its follow-up, forming the chain 1, 2, 4, while failures
 * schedule a delayed retry through AlarmManager. Progress goes out as broadcasts and through a
 * static SyncState returned by getState.
 */
package com.brinorio.android.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.brinorio.CodeError;
import com.brinorio.Message;
import com.brinorio.UserError;
import com.brinorio.android.ApplicationSync;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.Env;
import com.brinorio.android.QueueService;
import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.data.SQLiteStore;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteService;
import com.brinorio.remote.StfImplementation;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.remote.SyncInterface;
import com.brinorio.remote.SyncResult;
import com.brinorio.rhino.Application;
import com.google.protobuf.MessageLite;

import org.apache.http.HttpStatus;

import java.io.IOException;

public class AndroidSyncImplementation extends QueueService {
	
	private static final Logger log = Logger.get(AndroidSyncImplementation.class.getSimpleName());

	public static String PROGRESS_BROADCAST = "com.brinorio.AndroidSyncImplementation.PROGRESS";
	public static final String EXTRA_ACTION = QueueService.EXTRA_ACTION;
	public static String EXTRA_RESULT = "com.brinorio.AndroidSyncImplementation.result";
	public static String EXTRA_SYNCED = "com.brinorio.AndroidSyncImplementation.synced";

	public static String EXTRA_STATE = "com.brinorio.AndroidSyncImplementation.state";
	public static String EXTRA_PROGRESS = "com.brinorio.AndroidSyncImplementation.progress";

	private static SyncState currentSyncState = new SyncState();

	// 100 means no state is queued
	private int currentState = 100;

	/**
	 * Static snapshot of sync progress shared by all instances; it is written by the handler
	 * methods and read through getState.
	 */
	public static class SyncState {
		private boolean busy;
		private boolean successful;
		private SyncResult latestSuccessfulResult;

		public SyncResult getLatestSuccessfulResult() {
			return latestSuccessfulResult;
		}

		public boolean isBusy() {
			return busy;
		}

		/**
		 * True only when idle, the last sync succeeded, and its result reached progress 100
		 * without asking for another round.
		 */
		public boolean isComplete() {
			return !busy && successful
					&& latestSuccessfulResult != null
					&& latestSuccessfulResult.getProgress() == 100
					&& !latestSuccessfulResult.isShouldSyncAgain();
		}

	}

	/**
	 * Each request method just starts the service with a state (1 for fullSync, 4 for uploadData,
	 * 0 for retry) and lets state merging decide what runs.
	 */
	public static class AndroidSyncInterface implements SyncInterface {
		private Context context;

		private AndroidSyncInterface(Context context) {
			this.context = context;
		}

		@Override
		public void fullSync() {
			queueState(context, 1);
		}

		protected void retry(Bundle extras) {
			queueState(context, 0, extras);
		}

		@Override
		public long enqueue(Message.StfMessage.Type type, MessageLite data, boolean send)
				throws IOException {
			// The queue is closed in finally even when enqueue throws, and an upload is requested
			// only after the message has been stored.
			SQLiteStfQueue queue = new SQLiteStfQueue(context);
			try {
				long id = StfImplementation.enqueue(queue, type, data);
				if (send) {
					uploadData();
				}
				return id;
			} finally {
				queue.close();
			}
		}

		@Override
		public void uploadData() {
			queueState(context, 4);
		}
	}

	public AndroidSyncImplementation() {
		super("AndroidSyncImplementation");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		cancelRetries();

		// busy is set for every handled intent, including ones that find nothing pending, and is
		// cleared only in onQueueEmpty.
		currentSyncState.busy = true;
		final int state;
		// Takes the merged pending state and resets it to 100 under the same lock onStartCommand
		// uses. Example: if start requests with states 4 and then 1 both arrive before either is
		// handled, 1 stays pending, the first intent runs 1, and the second finds 100 and returns,
		// yet the chain from 1 still reaches 4.
		synchronized (this) {
			state = currentState;
			currentState = 100;
		}
		if (state == 100) {
			return;
		}
		// Defaults to 0 when the intent carries no retry count.
		int retryNum = intent.getIntExtra("com.brinorio.RETRY_NUM", 0);

		AndroidRemoteService remote = Env.getRemote(this);
		// Without a remote service no request can be made, so diagnostics are refreshed and no
		// retry is scheduled.
		if (remote == null) {
			Diagnostic.autoRefresh(this);
			return;
		}

		try {
			broadcastBusy(3);
			boolean dataUploaded = uploadData(remote);
			// Pending messages take priority: the same state is queued again and proceeds only
			// once a pass finds no waiting messages.
			if (dataUploaded) {
				queueState(this, state);
			} else if (state == 1) {
				// The application update runs before any data sync, and its outcome is broadcast
				// as EXTRA_SYNCED under action 4.
				broadcastBusy(4);
				updateApplication(remote);
				// This will force a sync.
				queueState(this, 2);
			} else if (state == 2 || state == 3) {

				// Full sync only after the application was updated
				boolean fullSync = state == 2;

				broadcastBusy(1);
				// Repeats the same state, with the same full flag, while the server asks for
				// another round.
				boolean shouldSyncAgain = sync(remote, fullSync);
				if (shouldSyncAgain) {
					queueState(this, state);
				} else {
					// Even if sync says no, there may be data waiting
					queueState(this, 4);
				}
			} else if (state == 4) {
				broadcastBusy(3);
				// Uploads one attachment per pass and requeues state 4 until none remain, at which
				// point nothing more is queued.
				boolean moreAttachments = uploadAttachments(remote);
				if (moreAttachments) {
					queueState(this, state);
				}
			}
		} catch (HttpException e) {
			currentSyncState.successful = false;

			log.error("Sync Failed", e);

			// A 401 response means the enrollment is no longer accepted, so instead of retrying,
			// the app unenrolls and reruns all diagnostics.
			if (e.getCode() == HttpStatus.SC_UNAUTHORIZED) {
				log.info("Device has been unenrolled remotely. Resetting app.");
				Env.unenroll(this);
				Diagnostic.refreshAll(this);
			} else {
				// Other HTTP failures retry the same state with the next delay from
				// RETRY_INTERVALS.
				queueRetry(state, retryNum + 1);

				Diagnostic.autoRefresh(this);
			}

		} catch (Exception e) {
			// Any other failure, such as the IOException thrown when the application cannot be
			// loaded, also schedules a retry.
			currentSyncState.successful = false;

			log.error("Sync Failed", e);

			Diagnostic.autoRefresh(this);
			queueRetry(state, retryNum + 1);
		}
	}

	@Override
	protected void onQueueEmpty() {
		// We've carried out all requested state changes
		currentSyncState.busy = false;
		broadcastProgress(0, -1, null);
	}

	private boolean uploadData(RemoteService remote) throws IOException {
		SQLiteStfQueue queue = new SQLiteStfQueue(this);
		try {
			// Returns false without contacting the server when the queue is empty, so the caller
			// moves on to the requested state.
			if (!queue.haveWaitingMessages()) {
				return false;
			}

			StfImplementation stf = new StfImplementation(queue, remote);
			stf.processQueue();
			return true;
		} finally {
			queue.close();
		}
	}

	private boolean uploadAttachments(RemoteService remote) throws IOException {
		AttachmentQueue q = new AttachmentQueue(this);

		q.uploadNext(remote);

		return q.hasNext();
	}

	private boolean sync(RemoteService remote, boolean full)
			throws IOException, CodeError, UserError {
		SyncImplementation s = new SyncImplementation(remote);
		Application app = Env.getApplication(this, null);
		if (app == null) {
			throw new IOException("Unable to load application");
		}
		SQLiteStore store = Env.getStore(this, app);
		s.setDataStorage(store);

		// The result and success flag are stored before the broadcast, so a listener that reads
		// getState on receipt sees them.
		SyncResult r = s.synchronize(full);
		currentSyncState.latestSuccessfulResult = r;
		currentSyncState.successful = true;
		broadcastProgress(1, -1, null);
		return r.isShouldSyncAgain();
	}

	private void updateApplication(AndroidRemoteService remote) {
		ApplicationSync applicationSync = new ApplicationSync(remote);
		boolean synced = applicationSync.syncApplication();
		Bundle extras = new Bundle();
		extras.putBoolean(EXTRA_SYNCED, synced);
		broadcastProgress(4, -1, extras);
	}

	/**
	 * Busy broadcasts carry EXTRA_STATE 1, while completion broadcasts from broadcastProgress
	 * carry 2; both use PROGRESS_BROADCAST.
	 */
	private void broadcastBusy(int action) {
		Intent i = new Intent();
		i.setAction(PROGRESS_BROADCAST);
		i.putExtra(EXTRA_ACTION, action);
		i.putExtra(EXTRA_STATE, 1);
		sendBroadcast(i);
	}

	private void broadcastProgress(int action, int progress, Bundle extras) {
		Intent i = new Intent();
		i.setAction(PROGRESS_BROADCAST);
		i.putExtra(EXTRA_ACTION, action);
		i.putExtra(EXTRA_RESULT, progress);
		i.putExtra(EXTRA_STATE, 2);
		if (extras != null) {
			i.putExtras(extras);
		}
		sendBroadcast(i);
	}

	private static void queueState(Context context, int state) {
		queueState(context, state, null);
	}

	/**
	 * Each call starts the service with EXTRA_STATE set; onStartCommand merges it into the pending
	 * state, and an intent without that extra counts as state 0.
	 */
	private static void queueState(Context context, int state, Bundle extras) {
		Intent intent = new Intent(context, AndroidSyncImplementation.class);
		intent.putExtra(EXTRA_ACTION, 0);
		intent.putExtra(EXTRA_STATE, state);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int state = intent.getIntExtra(EXTRA_STATE, 0);
		synchronized (this) {
			// The lowest state wins, so an earlier state in the chain absorbs a later one that is
			// still pending.
			currentState = Math.min(currentState, state);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static SyncState getState() {
		return currentSyncState;
	}

	/**
	 * Delays in milliseconds, from none up to 30 minutes, indexed by retry number.
	 */
	private static final long[] RETRY_INTERVALS = { 0, 1000, 10000, 30000,
			60000, 300000, 600000, 1800000 };

	private void queueRetry(int state, int retryNum) {

		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		long interval = getRetryDelay(retryNum);
		long triggerAtTime = SystemClock.elapsedRealtime() + interval;

		// Create a pending intent to queue the retry
		Intent intent = new Intent(this, SyncReceiver.class);
		intent.putExtra(EXTRA_STATE, state);
		intent.putExtra("com.brinorio.RETRY_NUM", retryNum);

		// Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier retry intent, so at most
		// one retry is pending; the elapsed-realtime wakeup alarm keeps counting through sleep and
		// ignores wall-clock changes.
		PendingIntent pi = PendingIntent.getBroadcast(this, 1, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// Schedule the pending intent
		alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);

	}

	/**
	 * Builds an intent that matches queueRetry's (same receiver and request code 1, and extras
	 * play no part in matching), so a retry scheduled earlier is dropped once a new intent is
	 * being handled.
	 */
	private void cancelRetries() {
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, SyncReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(this, 1, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.cancel(pi);
	}

	/**
	 * Example: retry number 3 waits 30000 ms, and any number of 7 or more waits the last entry,
	 * 1800000 ms.
	 */
	private static long getRetryDelay(int num) {
		return num < RETRY_INTERVALS.length ? RETRY_INTERVALS[num]
				: RETRY_INTERVALS[RETRY_INTERVALS.length - 1];
	}

	/**
	 * Creates a new interface object on each call; it holds only the context.
	 */
	public static AndroidSyncInterface getSyncInterface(Context context) {
		return new AndroidSyncInterface(context);
	}

}
