package com.dotools.log;

import android.util.Log;

public final class Logger {
	private static final String TAG = "theme";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void logEvent(String event) {
		Log.i(TAG + "_event", event);
	}
}
