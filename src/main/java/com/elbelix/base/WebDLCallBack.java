/*
 * Callback for downloads started from the theme web pages; it reports back to whichever page is
 * showing through the ThemeWebViewController singleton. Its start, success, failure and cancel
 * handlers keep the singleton's isDownloading flag up to date. Progress is pushed to the page as a
 * setProgress JavaScript call. On success the downloaded file is bound to the theme package on a
 * background thread. After that, the main thread calls setButton with 'use' and statDownload on
 * the page. Every string put into a script goes through jsString.
 */
package com.elbelix.base;

import android.content.Context;

import com.dotools.log.Logger;
import com.dotools.thread.BackgroundTasks;
import com.dotools.themes.PackageUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;

public class WebDLCallBack extends BaseRequestCallBack {

	public WebDLCallBack(Context context, String url, String type,
			String pkg,String fileName,String elementId,String themePkg) {

		super(url, type, pkg, fileName, elementId,themePkg);

	}

	@Override
	public void onLoading(long total, long current, boolean isUploading) {
		super.onLoading(total, current, isUploading);
		// The percentage is stored in the inherited progress field, for example 300 of 1200 gives
		// 25.
		progress = (int) (current*100/total);
		// Each branch that checks isChildOpen true uses the detail view, and each one that finds
		// it false uses the center view. So the target depends only on isChildOpen.
		if(ThemeWebViewController.getInstance().isDownloading &&ThemeWebViewController.getInstance().isWebViewChange && ThemeWebViewController.getInstance().isChildOpen){
			ThemeWebViewController.getInstance().mDetailWebView.loadUrl("javascript:setProgress("+jsString(elementId)+","+progress+","+jsString(type)+")");
		}else if(ThemeWebViewController.getInstance().isDownloading && ThemeWebViewController.getInstance().isWebViewChange && !ThemeWebViewController.getInstance().isChildOpen){
			ThemeWebViewController.getInstance().mCenterWebView.loadUrl("javascript:setProgress("+jsString(elementId)+","+progress+","+jsString(type)+")");
		}else if(ThemeWebViewController.getInstance().isChildOpen){
			ThemeWebViewController.getInstance().mDetailWebView.loadUrl("javascript:setProgress("+jsString(elementId)+","+progress+","+jsString(type)+")");
		}else{
			ThemeWebViewController.getInstance().mCenterWebView.loadUrl("javascript:setProgress("+jsString(elementId)+","+progress+","+jsString(type)+")");
		}
		
		
	}

	@Override
	public void onSuccess(ResponseInfo<File> info) {
		Logger.debug("success");
		// The flag is cleared before binding starts, not when it finishes.
		ThemeWebViewController.getInstance().isDownloading = false;
		BackgroundTasks.runInBackground(new Runnable() {
			@Override
			public void run() {
				// Binding runs on a background thread, and the WebView calls are posted back to
				// the main thread because WebView must be used from the UI thread.
				PackageUtils.bindPackage(new File(mApkPath),
						themePkg);
				BackgroundTasks.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						
						if(ThemeWebViewController.getInstance().isChildOpen){
							ThemeWebViewController.getInstance().mDetailWebView.loadUrl("javascript:setButton("+jsString(elementId)+","+"'use',"+jsString(type)+")");

							ThemeWebViewController.getInstance().mDetailWebView.loadUrl("javascript:statDownload("+jsString(elementId)+","+jsString(type)+")");
						}else{
							ThemeWebViewController.getInstance().mCenterWebView.loadUrl("javascript:setButton("+jsString(elementId)+","+"'use',"+jsString(type)+")");
							ThemeWebViewController.getInstance().mCenterWebView.loadUrl("javascript:statDownload("+jsString(elementId)+","+jsString(type)+")");
						}
					
					}
					
				});
			
			}
		});
		
		// super.onSuccess runs right after the binding is scheduled, so it may finish before the
		// binding does.
		super.onSuccess(info);
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		super.onFailure(error, msg);
		ThemeWebViewController.getInstance().isDownloading = false;
		Logger.debug(error.getMessage());
		Logger.debug(error.getCause()+"");
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		ThemeWebViewController.getInstance().isDownloading = false;
	}

	@Override
	public void onStart() {
		ThemeWebViewController.getInstance().isDownloading = true;
		super.onStart();
	}

	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('\'');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				// A char is 16 bits, so its hex form is at most four digits, and this loop only
				// pads shorter values such as "27" to "0027".
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		sb.append('\'');
		return sb.toString();
	}
	
}
