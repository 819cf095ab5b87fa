/*
 * Sends the app's Logger output to the Android system log, using the component as the tag. It also
 * reads the whole system log back as text. log appends the stack trace of any throwable to the
 * message. getPriority maps the Logger levels onto Android priorities.
 */
package com.brinorio.android.impl;

import android.util.Log;

import com.brinorio.log.LogWriter;
import com.brinorio.log.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes Logger messages to the Android system log, tagged with the logger's component.
 */
public class AndroidLog implements LogWriter {

	@Override
	public void log(String component, int level, String message, Throwable e) {
		String text = message;
		if (e != null) {
			// The trace is folded into one println, so the message and its trace stay together
			// under one tag and priority.
			text = message + '\n' + Log.getStackTraceString(e);
		}
		Log.println(getPriority(level), component, text);
	}

	/**
	 * Each Logger level takes the highest Android priority whose threshold it reaches. For
	 * example, a level at or above Logger.WARN but below Logger.ERROR becomes Log.WARN, and
	 * anything below Logger.DEBUG becomes Log.VERBOSE.
	 */
	private static int getPriority(int level) {
		if (level >= Logger.ERROR) {
			return Log.ERROR;
		} else if (level >= Logger.WARN) {
			return Log.WARN;
		} else if (level >= Logger.INFO) {
			return Log.INFO;
		} else if (level >= Logger.DEBUG) {
			return Log.DEBUG;
		}
		return Log.VERBOSE;
	}

	/**
	 * The system log as logcat dumps it, which on Android 4.1 and later holds this app's own
	 * messages.
	 */
	public static String readLog() throws IOException {
		// The -d option dumps the current log and exits rather than streaming, and -v time puts a
		// timestamp on each line.
		Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
		InputStream in = process.getInputStream();
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			// The stream is closed and the process destroyed even if reading fails.
			in.close();
			process.destroy();
		}
	}
}
