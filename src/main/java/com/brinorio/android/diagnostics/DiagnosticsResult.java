/*
 * Holds the outcome of one diagnostic run and defers its text to the diagnostic that produced it.
 * The diagnostic's getErrorDescription receives the code together with the stored details.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;

/**
 * The outcome of one run of a diagnostic. A code is the diagnostic's own code (100, 200, ...)
 * when all is well and that code plus a small number when something is wrong; 1 means the
 * diagnostic itself failed. The details are handed to the diagnostic to fill in its description.
 */
public class DiagnosticsResult {

	private Diagnostic diagnostic;
	private int code;
	private Object[] details;

	public DiagnosticsResult(Diagnostic diagnostic, int code, Object... details) {
		this.diagnostic = diagnostic;
		this.code = code;
		this.details = details;
	}

	public int getCode() {
		return code;
	}

	public boolean isOk() {
		// Every code that is a whole multiple of 100 is ok. For example, 200 % 100 = 0 is ok,
		// while 201 gives 1 and the failure code 1 gives 1, so neither is ok.
		return code % 100 == 0;
	}

	public String getDescription(Context context) {
		// The description is built only when asked for, in the caller's Context, so the same
		// result can be shown in any locale or screen.
		return diagnostic.getErrorDescription(context, code, details);
	}

}
