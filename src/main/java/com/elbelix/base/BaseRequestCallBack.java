package com.elbelix.base;

import com.dotools.storage.StoragePaths;
import com.elbelix.utils.DownloadManager;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * Keeps DownloadManager's maps up to date for the download of one url.
 */
public class BaseRequestCallBack extends RequestCallBack<File> {
	private final String url;
	protected int progress;
	protected String type;
	protected String elementId;
	protected String themePkg;
	/** Where a theme from a web page is saved. */
	protected String mApkPath;

	public BaseRequestCallBack(String url) {
		this.url = url;
	}

	public BaseRequestCallBack(String url, String type, String pkg, String fileName,
			String elementId, String themePkg) {
		this(url);
		this.type = type;
		this.elementId = elementId;
		this.themePkg = themePkg;
		mApkPath = StoragePaths.themeDir + fileName;
	}

	@Override
	public void onLoading(long total, long current, boolean isUploading) {
		DownloadManager.mDLProgressMap.put(url, (int) (current * 100 / total));
	}

	@Override
	public void onSuccess(ResponseInfo<File> info) {
		end();
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		end();
	}

	@Override
	public void onCancelled() {
		end();
	}

	private void end() {
		DownloadManager.mDLProgressMap.remove(url);
		DownloadManager.mMap.remove(url);
	}
}
