package com.dotools.storage;

import com.dotools.config.AppConfig;

import java.io.File;

public final class StoragePaths {
	public static final String storageDir = AppConfig.basePath + "storage" + File.separator;
	/** Downloaded theme files, named package.ext. */
	public static final String themeDir = storageDir + "themes" + File.separator;
}
