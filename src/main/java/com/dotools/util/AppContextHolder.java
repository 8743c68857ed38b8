package com.dotools.util;

import android.content.Context;

/**
 * Holds the application context, handed in by the Application at start.
 */
public final class AppContextHolder {
	private static Context sContext;

	public static void setContext(Context context) {
		sContext = context.getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}
}
