/*
 * Reports code 401 when the developer log holds unread errors while the app is in development
 * mode, and 400 otherwise; it also maps both codes to localized text.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;

import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.rhino.DevLog;

public class LogDiagnostic extends Diagnostic {

	public LogDiagnostic() {
		super(LogDiagnostic.class.getSimpleName());
	}

	@Override
	public DiagnosticsResult run() {
		boolean hasUnreadErrors = DevLog.getInstance().hasUnreadErrors();

		// Settings are read only when unread errors exist, because && short-circuits; outside
		// development mode, unread errors still give 400.
		if (hasUnreadErrors && Env.getSettings(getContext()).isDevelopmentMode()) {
			return new DiagnosticsResult(this, 401);
		}
		else {
			return new DiagnosticsResult(this, 400);
		}
	}

	@Override
	public String getErrorDescription(Context context, int code,
			Object... details) {
		String description;
		switch (code) {
		case 400:
			description = context.getString(R.string.diagnostics_log_ok);
			break;
		case 401:
			description = context.getString(R.string.diagnostics_log_error);
			break;
		default:
			description = context.getString(R.string.diagnostics_unknown_error);
		}
		return description;
	}

}
