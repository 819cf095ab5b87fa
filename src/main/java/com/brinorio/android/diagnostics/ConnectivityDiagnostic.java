/*
 * Checks whether the backend at the enrolled base URL answers. The base URL comes from the
 * settings. If there is none, the check stops at once with code 102 and no network call. Otherwise
 * one GET is sent and its outcome becomes a DiagnosticsResult. getErrorDescription later turns
 * that result's code and details back into text.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;

import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.rhino.DevLog;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;

/**
 * Service that checks whether the backend at the enrolled base URL answers, reporting code 100
 * (it answers, whatever the HTTP status), 101 (no answer) or 102 (no base URL: not enrolled).
 */
public class ConnectivityDiagnostic extends Diagnostic {

	public ConnectivityDiagnostic() {
		// The simple class name is this diagnostic's name.
		super(ConnectivityDiagnostic.class.getSimpleName());
	}

	@Override
	public DiagnosticsResult run() {
		String baseUrl = Env.getSettings(getContext()).getBaseURL();
		// A missing base URL means the device is not enrolled, so there is nothing to contact.
		if (baseUrl == null) {
			return new DiagnosticsResult(this, 102);
		}
		publishProgress(R.string.diagnostics_network_progress);

		// Waits at most 15 seconds to connect and 15 seconds between reads, so an unreachable host
		// gives code 101 rather than hanging the diagnostic.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 15000);
		HttpClient client = new DefaultHttpClient(params);
		try {
			// Any status, even 404 or 500, counts as an answer; only an IOException counts as no
			// answer.
			int status = client.execute(new HttpGet(baseUrl)).getStatusLine().getStatusCode();
			log.info("Server " + baseUrl + " answered " + status);
			return new DiagnosticsResult(this, 100, baseUrl);
		} catch (IOException e) {
			log.warn("Server " + baseUrl + " not reachable", e);
			// The details are the base URL and a readable form of the exception, which fill the
			// error string's placeholders.
			return new DiagnosticsResult(this, 101, baseUrl, DevLog.getNicerException(e));
		} finally {
			// Releases the client's connections whether the request answered or threw.
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	public String getErrorDescription(Context context, int code, Object... details) {
		String description;
		switch (code) {
		case 100:
			// details holds the base URL, passed on as the format arguments.
			description = context.getString(R.string.diagnostics_network_ok, details);
			break;
		case 101:
			description = context.getString(R.string.diagnostics_network_error, details);
			break;
		case 102:
			// The not-enrolled text takes no arguments, since a 102 result carries no details.
			description = context.getString(R.string.diagnostics_network_not_enrolled);
			break;
		default:
			description = context.getString(R.string.diagnostics_unknown_error);
		}
		return description;
	}

}
