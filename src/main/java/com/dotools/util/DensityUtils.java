package com.dotools.util;

import android.content.Context;

public final class DensityUtils {

	public static int dpToPx(int dp) {
		return (int) (dp * AppContextHolder.getContext().getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The screen width in dp.
	 */
	public static int toDp(Context context) {
		android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (int) (dm.widthPixels / dm.density);
	}
}
