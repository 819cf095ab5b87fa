/*
 * Base for background checks that each run as a queued service, publish progress and a final
 * result code, and keep the latest outcome in static maps keyed by the diagnostic's numeric code.
 * Static helpers start a check by its code through an explicit service intent. The service's
 * onHandleIntent calls run, stores the result and broadcasts it, so receivers registered with
 * getBroadcastFilter and callers of the static getters see the same outcome. The progress and
 * result maps are read and written only while holding LOCK.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinorio.android.QueueService;
import com.brinorio.log.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class Diagnostic extends QueueService {

	private static Map<Integer, Class<? extends Diagnostic>> diagnostics;

	private static Map<Integer, DiagnosticsResult> latestResults = new HashMap<Integer, DiagnosticsResult>();
	private static Map<Integer, String> currentProgress = new HashMap<Integer, String>();

	private static final Object LOCK = new Object();

	public static final Logger log = Logger.get("Diagnostic");

	/**
	 * Builds the code-to-class table on first use, and later calls return the same map; its keys
	 * are the codes that refreshDiagnostic accepts and getCode reports.
	 */
	private static Map<Integer, Class<? extends Diagnostic>> getDiagnostics() {
		if (diagnostics == null) {
			diagnostics = new HashMap<Integer, Class<? extends Diagnostic>>();
			diagnostics.put(100, ConnectivityDiagnostic.class);
			diagnostics.put(200, StorageDiagnostic.class);
			diagnostics.put(300, GpsDiagnostic.class);
			diagnostics.put(400, LogDiagnostic.class);
			diagnostics.put(400, ApplicationDiagnostic.class);
		}
		return diagnostics;
	}

	public static final String DIAGNOSTIC_PROGRESS_BROADCAST = "com.brinorio.DIAGNOSTIC_PROGRESS";
	public static final String DIAGNOSTIC_RESULT_BROADCAST = "com.brinorio.DIAGNOSTIC_RESULT";

	public static final String EXTRA_DIAGNOSTIC = "com.brinorio.DIAGNOSTIC";
	public static final String EXTRA_CODE = "com.brinorio.CODE";
	public static final String EXTRA_MESSAGE = "com.brinorio.MESSAGE";

	public static IntentFilter getBroadcastFilter() {
		IntentFilter filter = new IntentFilter();

		filter.addAction(DIAGNOSTIC_PROGRESS_BROADCAST);
		filter.addAction(DIAGNOSTIC_RESULT_BROADCAST);

		return filter;
	}

	private static long lastRefresh;

	public abstract DiagnosticsResult run();

	public abstract String getErrorDescription(Context context, int code,
			Object... details);

	protected Diagnostic(String name) {
		super(name);
	}

	/**
	 * Reverse lookup that scans the table for the entry whose class equals this instance's runtime
	 * class and returns its key; a class absent from the table makes this throw.
	 */
	public int getCode() {
		for (Map.Entry<Integer, Class<? extends Diagnostic>> d : getDiagnostics()
				.entrySet()) {
			if (d.getValue().equals(this.getClass())) {
				return d.getKey();
			}
		}
		throw new RuntimeException("Something is wrong");
	}

	/**
	 * Resolves the string resource and records it as this check's current progress so getProgress
	 * can return it, then broadcasts the diagnostic code and message.
	 */
	protected void publishProgress(int stringResource) {
		String message = getString(stringResource);
		synchronized (LOCK) {
			currentProgress.put(getCode(), message);
		}

		Intent i = new Intent();
		i.setAction(DIAGNOSTIC_PROGRESS_BROADCAST);
		i.putExtra(EXTRA_DIAGNOSTIC, getCode());
		i.putExtra(EXTRA_MESSAGE, message);
		sendBroadcast(i);
	}

	protected void publishResult(DiagnosticsResult result) {
		// Both updates happen under one lock hold, so no locked read falls between storing the
		// result and dropping the progress entry.
		synchronized (LOCK) {
			latestResults.put(getCode(), result);
			currentProgress.remove(getCode());
		}

		Intent i = new Intent();
		i.setAction(DIAGNOSTIC_RESULT_BROADCAST);
		i.putExtra(EXTRA_DIAGNOSTIC, getCode());
		i.putExtra(EXTRA_CODE, result.getCode());
		i.putExtra(EXTRA_MESSAGE, result.getDescription(this));
		sendBroadcast(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			DiagnosticsResult result = run();
			publishResult(result);
		} catch (Exception e) {
			log.error("Failed to run diagnostics...", e);
			DiagnosticsResult result = new DiagnosticsResult(this,
					1, e);
			publishResult(result);
		}
	}

	protected Context getContext() {
		return this;
	}
	
	public static void refreshDiagnostic(Context context, int diagnostic) {
		// Unknown codes fail with IllegalArgumentException before any intent is built.
		Class<?> klass = getDiagnostics().get(diagnostic);
		if (klass == null) {
			throw new IllegalArgumentException(diagnostic + " is not a valid diagnostic");
		}
		Intent intent = new Intent(context, klass);
		intent.putExtra(EXTRA_ACTION, 1);
		context.startService(intent);
	}

	public static void refreshAll(Context context) {
		refreshDiagnostic(context, 100);
		refreshDiagnostic(context, 300);
		refreshDiagnostic(context, 200);
		refreshDiagnostic(context, 400);
		// Recorded after all four start requests are sent; autoRefresh measures elapsed time from
		// this value.
		lastRefresh = System.currentTimeMillis();
	}

	public static void autoRefresh(Context context) {
		// lastRefresh starts at 0, so the first call refreshes everything. After that a full
		// refresh happens only when more than 60000 ms have passed; otherwise only codes 300 and
		// 400 restart. Example: a call 45 s after refreshAll restarts just those two.
		if (System.currentTimeMillis() - lastRefresh > 60000) {
			refreshAll(context);
		}
		else {
			refreshDiagnostic(context, 300);
			refreshDiagnostic(context, 400);
		}
	}

	public static int getStatus() {
		int result = 0;
		synchronized (LOCK) {
			// Returns 2 if any stored latest result is not ok and 0 otherwise, including when no
			// diagnostic has finished yet.
			for (DiagnosticsResult r : latestResults.values()) {
				if (!r.isOk()) {
					result = 2;
				}
			}
		}
		return result;
	}

	public static String getProgress(int diagnostic) {
		synchronized (LOCK) {
			return currentProgress.get(diagnostic);
		}
	}

	public static DiagnosticsResult getLatestResult(int diagnostic) {
		synchronized (LOCK) {
			return latestResults.get(diagnostic);
		}
	}

}
