/*
 * Checks whether the GPS location provider is switched on. It reports code 300 when it is on and
 * 301 when it is off. getErrorDescription maps those two codes back to fixed strings and maps any
 * other code to the unknown-error text.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;
import android.location.LocationManager;

import com.brinorio.android.R;

/**
 * Service that checks whether the GPS location provider is enabled, reporting code 300 or 301.
 */
public class GpsDiagnostic extends Diagnostic {

	public GpsDiagnostic() {
		super(GpsDiagnostic.class.getSimpleName());
	}

	@Override
	public DiagnosticsResult run() {
		publishProgress(R.string.diagnostics_gps_progress);
		// Only whether the provider is enabled is checked; no location is requested.
		LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		// Gives 300 when GPS is on and 301 when it is off; neither result carries details.
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return new DiagnosticsResult(this, 300);
		}
		else {
			return new DiagnosticsResult(this, 301);
		}
	}

	@Override
	public String getErrorDescription(Context context, int code, Object... details) {
		String description;
		switch (code) {
		case 300:
			description = context.getString(R.string.diagnostics_gps_ok);
			break;
		case 301:
			description = context.getString(R.string.diagnostics_gps_error);
			break;
		default:
			description = context.getString(R.string.diagnostics_unknown_error);
		}
		return description;
	}

}
