package com.dotools.util;

import java.io.File;

public final class DirectoryHelper {

	public static void ensureDirectory(String path) {
		new File(path).mkdirs();
	}

	/** Deletes the file, or the folder with all it holds. */
	public static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}
