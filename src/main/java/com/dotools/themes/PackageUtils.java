package com.dotools.themes;

import android.content.Context;
import android.content.SharedPreferences;

import com.dotools.util.AppContextHolder;

import java.io.File;

/**
 * Remembers, across starts, the path bound to each theme package.
 */
public final class PackageUtils {

	private static SharedPreferences prefs() {
		return AppContextHolder.getContext().getSharedPreferences("theme_packages", Context.MODE_PRIVATE);
	}

	/** The path bound to the package, or "" when none is. */
	public static String getPackageDir(String pkg) {
		return prefs().getString(pkg, "");
	}

	public static void bindPackage(String path, String pkg) {
		prefs().edit().putString(pkg, path).commit();
	}

	public static void bindPackage(File file, String pkg) {
		bindPackage(file.getAbsolutePath(), pkg);
	}
}
