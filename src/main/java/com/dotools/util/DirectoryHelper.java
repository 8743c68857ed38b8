package com.dotools.util;

import java.io.File;

public final class DirectoryHelper {

	public static void ensureDirectory(String path) {
		new File(path).mkdirs();
	}
}
