package com.elbelix.utils;

import android.content.Context;

public final class RegionChecker {

	/** True where the device's region is China. */
	public static boolean isChina(Context context) {
		return "CN".equals(context.getResources().getConfiguration().locale.getCountry());
	}
}
