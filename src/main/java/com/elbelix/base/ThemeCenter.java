package com.elbelix.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dotool.flashlockscreen.theme.xingji.R;
import com.elbelix.utils.DownloadManager;

/**
 * The web theme center: the center page, and a detail page over it for the links it follows.
 */
public class ThemeCenter extends Activity {
	private final ThemeWebViewController mController = ThemeWebViewController.getInstance();

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_center_layout);
		mController.mActivity = this;
		mController.mCenterWebView = findViewById(R.id.theme_center_web);
		mController.mDetailWebView = findViewById(R.id.theme_detail_web);
		mController.isChildOpen = false;
		for (WebView web : new WebView[] {mController.mCenterWebView, mController.mDetailWebView}) {
			web.getSettings().setJavaScriptEnabled(true);
			web.addJavascriptInterface(mController, "theme");
		}
		mController.mDetailWebView.setWebViewClient(new WebViewClient());
		mController.mCenterWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				mController.mDetailWebView.loadUrl(url);
				mController.mDetailWebView.setVisibility(View.VISIBLE);
				mController.setChildOpen(true);
				return true;
			}
		});
		mController.mCenterWebView.loadUrl("https://update.example:16070/themes");
	}

	@Override
	public void onBackPressed() {
		if (mController.isChildOpen) {
			mController.mDetailWebView.setVisibility(View.GONE);
			mController.isChildOpen = false;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		DownloadManager.cancelAll();
		super.onDestroy();
	}
}
