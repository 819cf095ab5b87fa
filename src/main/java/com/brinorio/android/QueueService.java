/*
 * The waiting list is shared between onStartCommand on the main thread and the handler thread, and
 * guarded by locking on the list itself. Each started intent is added and posted to the handler;
 * handle removes it, runs onHandleIntent, and stops the service only when the list is empty and no
 * self-start is still on its way.
 */
package com.brinorio.android;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Like IntentService: each started intent is handed to onHandleIntent, one at a time and in the
 * order they came, on the service's own thread. When the last waiting intent has been handled,
 * onQueueEmpty runs on that thread and the service stops. An intent that the service starts for
 * itself while handling one counts as waiting from that call on.
 * <p>
 * EXTRA_ACTION says how an intent is queued: 0 (the default) queues it; 1 is a refresh, dropped
 * when an equal intent is already waiting, since one waiting run does the same work.
 */
public abstract class QueueService extends Service {

	public static final String EXTRA_ACTION = "com.brinorio.android.QueueService.ACTION";
	private static final String EXTRA_OWN_START = "com.brinorio.android.QueueService.OWN_START";

	private final String name;
	private final List<Intent> waiting = new ArrayList<Intent>();
	/**
	 * The newest start id; stopSelf with it does nothing if a later start has arrived since.
	 */
	private int lastStartId;
	/** Intents started for itself on the service's thread that onStartCommand has not had yet. */
	private int ownStarts;
	private Looper looper;
	private Handler handler;

	protected QueueService(String name) {
		super();
		this.name = name;
	}

	protected abstract void onHandleIntent(Intent intent);

	/**
	 * Called on the service's thread once no intent is waiting.
	 */
	protected void onQueueEmpty() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("QueueService[" + name + "]");
		thread.start();
		looper = thread.getLooper();
		// Every intent goes through this one looper, which is what makes handling sequential.
		handler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				handle((Intent) msg.obj);
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (waiting) {
			lastStartId = startId;
			// This self-start has now reached the queue, so it no longer needs counting.
			if (intent.getBooleanExtra(EXTRA_OWN_START, false)) {
				ownStarts--;
			}
			// A refresh is dropped only while an equal refresh is still waiting; one already being
			// handled has left the list, so a new one queues.
			if (intent.getIntExtra(EXTRA_ACTION, 0) == 1 && isWaiting(intent)) {
				return START_NOT_STICKY;
			}
			waiting.add(intent);
		}
		handler.obtainMessage(0, intent).sendToTarget();
		return START_NOT_STICKY;
	}

	@Override
	public ComponentName startService(Intent service) {
		// Only starts of this same service class made from the handler thread are counted; other
		// starts pass through unchanged.
		if (Looper.myLooper() == looper && service.getComponent() != null
				&& service.getComponent().getClassName().equals(getClass().getName())) {
			synchronized (waiting) {
				ownStarts++;
			}
			service.putExtra(EXTRA_OWN_START, true);
		}
		return super.startService(service);
	}

	private boolean isWaiting(Intent intent) {
		for (Intent w : waiting) {
			// filterEquals ignores extras, so two refreshes that differ only in extras still count
			// as equal.
			if (w.filterEquals(intent) && w.getIntExtra(EXTRA_ACTION, 0) == 1) {
				return true;
			}
		}
		return false;
	}

	private void handle(Intent intent) {
		synchronized (waiting) {
			waiting.remove(intent);
		}
		onHandleIntent(intent);
		synchronized (waiting) {
			// A self-start still on its way means more work is coming, so the queue is not treated
			// as empty.
			if (!waiting.isEmpty() || ownStarts > 0) {
				return;
			}
		}
		onQueueEmpty();
		synchronized (waiting) {
			// An intent that came during onQueueEmpty keeps the service running.
			if (waiting.isEmpty() && ownStarts <= 0) {
				stopSelf(lastStartId);
			}
		}
	}

	@Override
	public void onDestroy() {
		looper.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
