/*
 * Checks whether the application can be loaded and has no errors. It reports code 400 when the
 * application loads with an empty error list and 401 otherwise, and turns those codes into
 * localized text.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;

import com.brinorio.CodeError;
import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.rhino.Application;

import java.io.IOException;
import java.util.List;

public class ApplicationDiagnostic extends Diagnostic {

	public ApplicationDiagnostic() {
		super(ApplicationDiagnostic.class.getSimpleName());
	}

	@Override
	public String getErrorDescription(Context context, int code,
			Object... details) {
		String description;
		// Codes other than 400 and 401 get the generic unknown-error string.
		switch (code) {
		case 400:
			description = context.getString(R.string.diagnostics_application_ok);
			break;
		case 401:
			description = context
					.getString(R.string.diagnostics_application_error);
			break;
		default:
			description = context.getString(R.string.diagnostics_unknown_error);
		}
		return description;
	}

	@Override
	public DiagnosticsResult run() {
		DiagnosticsResult result;
		try {
			Application app = Env.getApplication(getContext(), null);
			if (app == null) {
				result = new DiagnosticsResult(this, 401);
			}
			else {
				List<CodeError> errors = app.getAllErrors();
				if (errors.size() > 0) {
					result = new DiagnosticsResult(this, 401);
				}
				else {
					result = new DiagnosticsResult(this, 400);
				}
				
			}
		} catch (IOException e) {
			result = new DiagnosticsResult(this, 401);
		}
		return result;
	}

}
