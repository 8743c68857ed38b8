package com.elbelix.common;

import com.elbelix.utils.ThemeHelper;

public final class ThemeConfig {
	/** Where the lock-screen APK is downloaded and installed from. */
	public static final String lockScreenApkPath = ThemeHelper.getApkPath("com.dotools.flashlockscreen");
}
