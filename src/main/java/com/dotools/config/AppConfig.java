package com.dotools.config;

import android.os.Environment;

import java.io.File;

/**
 * Folders on external storage, each ending in a separator.
 */
public final class AppConfig {
	public static final String basePath = Environment.getExternalStorageDirectory() + File.separator
			+ "dotools" + File.separator;
	public static final String apkDir = basePath + "apk" + File.separator;
}
