package com.elbelix.base;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dotools.thread.BackgroundTasks;
import com.elbelix.common.ThemeConfig;
import com.elbelix.utils.DownloadManager;
import com.elbelix.utils.ThemeHelper;

/**
 * The theme center's two pages, and the object they call as "theme".
 */
public class ThemeWebViewController {
	private static final String LOCKSCREEN = "com.dotools.flashlockscreen";
	private static ThemeWebViewController mInstance;
	Activity mActivity;
	WebView mCenterWebView;
	WebView mDetailWebView;
	boolean isDownloading;
	boolean isChildOpen;
	/** Set when the front page changes while a download runs. */
	boolean isWebViewChange;

	public static ThemeWebViewController getInstance() {
		if (mInstance == null) {
			mInstance = new ThemeWebViewController();
		}
		return mInstance;
	}

	void setChildOpen(boolean open) {
		isChildOpen = open;
		if (isDownloading) {
			isWebViewChange = true;
		}
	}

	@JavascriptInterface
	public void download(final String url, final String type, final String pkg,
			final String fileName, final String elementId, final String themePkg) {
		BackgroundTasks.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				WebDLCallBack callBack = new WebDLCallBack(mActivity, url, type, pkg, fileName,
						elementId, themePkg);
				DownloadManager.getInstance().download(url, callBack.mApkPath, true, false, callBack);
			}
		});
	}

	@JavascriptInterface
	public void use(final String themePkg) {
		BackgroundTasks.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				boolean installed = ThemeHelper.isPackageInstalled(LOCKSCREEN);
				if (installed && ThemeHelper.isLockScreenUpToDate()) {
					ThemeHelper.applyTheme(themePkg);
				} else {
					ThemeHelper.showInstallDialog(installed ? "update" : "install",
							ThemeHelper.isApkValid(ThemeConfig.lockScreenApkPath), mActivity);
				}
			}
		});
	}
}
