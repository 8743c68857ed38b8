package com.elbelix.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.dotools.log.Logger;
import com.dotools.util.AppContextHolder;

/**
 * Click and download counters and the lock-screen download flag, kept across starts until they
 * are reported.
 */
public final class LockScreenState {

	private static SharedPreferences prefs() {
		return AppContextHolder.getContext().getSharedPreferences("lockscreen_state", Context.MODE_PRIVATE);
	}

	private static void count(String key) {
		prefs().edit().putInt(key, prefs().getInt(key, 0) + 1).commit();
	}

	public static void recordInstallClick() {
		count("install_click");
	}

	public static void recordDownloadClick() {
		count("download_click");
	}

	public static void recordThemeCenterClick() {
		count("theme_center_click");
	}

	public static void recordDownloadStart() {
		count("download_start");
	}

	public static void recordDownloadSuccess() {
		count("download_success");
	}

	public static void beginDownload() {
		prefs().edit().putBoolean("downloading", true).commit();
	}

	public static void endDownload() {
		prefs().edit().putBoolean("downloading", false).commit();
	}

	/** Reads the saved state and reports it. */
	public static void loadState() {
		Logger.logEvent(JSON.toJSONString(prefs().getAll()));
	}

	public static void resetState() {
		prefs().edit().clear().commit();
	}
}
