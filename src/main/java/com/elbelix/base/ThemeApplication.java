package com.elbelix.base;

import android.app.Application;

import com.dotools.util.AppContextHolder;

/**
 * The start: hands the application context to AppContextHolder before any activity is made.
 */
public class ThemeApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AppContextHolder.setContext(this);
	}
}
