package com.elbelix.utils;

import android.content.res.AssetManager;

import com.dotools.util.AppContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetCopier {

	/**
	 * Copies the named assets, folders with all they hold, into the folder at path.
	 */
	public static void copyAssets(AssetManager am, String path, String[] names) throws IOException {
		copyAssets(am, "", path, names);
	}

	private static void copyAssets(AssetManager am, String dir, String path, String[] names)
			throws IOException {
		new File(path).mkdirs();
		for (String name : names) {
			String[] children = am.list(dir + name);
			if (children.length > 0) {
				copyAssets(am, dir + name + "/", path + File.separator + name, children);
			} else {
				copy(am.open(dir + name), new File(path, name));
			}
		}
	}

	/** Copies the lock-screen APK bundled in the assets to path. */
	public static void copyLockScreenApk(String path) {
		try {
			copy(AppContextHolder.getContext().getAssets().open("flashlockscreen.apk"), new File(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void copy(InputStream in, File to) throws IOException {
		to.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
