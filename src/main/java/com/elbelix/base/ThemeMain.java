/*
 * Shows the detail page of a lock-screen theme and drives one progress button through four states:
 * theme in use, apply, install the downloaded lock-screen APK, or download it. On create it binds
 * the layout and runs init. If the package directory is empty, init unpacks the bundled assets on
 * a background thread and binds them. It then loads the theme config into the preview strip and
 * the localized title and description. Each window focus change asks a content provider which
 * theme is in use and then calls flashStatus. flashStatus sets the hasInstall and hasDownload
 * flags, and onClick reads those flags to pick its action. The download callback moves the
 * progress bar, tracks isDownloading and starts the install once the download succeeds.
 */
package com.elbelix.base;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dotool.flashlockscreen.theme.xingji.R;
import com.dotools.config.AppConfig;
import com.dotools.log.Logger;
import com.dotools.thread.BackgroundTasks;
import com.dotools.themes.PackageUtils;
import com.dotools.storage.StoragePaths;
import com.dotools.util.AppContextHolder;
import com.dotools.util.DensityUtils;
import com.dotools.util.DirectoryHelper;
import com.dotools.util.NetworkChecker;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.elbelix.bean.ThemeBean;
import com.elbelix.common.LockScreenState;
import com.elbelix.common.ThemeConfig;
import com.elbelix.utils.AssetCopier;
import com.elbelix.utils.DownloadManager;
import com.elbelix.utils.ThemeHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ThemeMain extends Activity implements View.OnClickListener {
	private FrameLayout mPbContainer;
	private LinearLayout mImgsContainer;
	private Button mCancelBtn;
	private TextView mTitleTv;
	private TextView mThemeBrief;
	private TextView mPbText;
	private TextView mThemeBriefTitle;
	private ProgressBar mpb;
	private ViewGroup mRoot;
	/**
	 * The three state flags are written by onWindowFocusChanged, flashStatus and the download
	 * callback, and read by onClick; mThemeUsed takes priority over the other two.
	 */
	private boolean hasInstall = false;
	private boolean mThemeUsed = false;
	private boolean hasDownload;
	/**
	 * Set in the callback's onStart and cleared when the download is cancelled or fails. It stops
	 * a second click from starting another download and gates the cancel button.
	 */
	private boolean isDownloading;
	private ThemeBean mThemeBean;
	private ImageButton mThemeIcon;
	private TextView mDownLockScreen;
	private RelativeLayout mThemeTitle;
	private ImageView mThemeUseImg;
	private View mLine;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_main_layout);
		mImgsContainer = findViewById(R.id.theme_imgs_container);
		mpb = findViewById(R.id.theme_pb);
		mPbText = findViewById(R.id.theme_pb_text);
		mCancelBtn = findViewById(R.id.theme_bt_cancel);
		mPbContainer = findViewById(R.id.theme_pb_container);
		mThemeIcon = findViewById(R.id.theme_title_icon);
		mDownLockScreen = findViewById(R.id.theme_download_lockscreen);
		mTitleTv = findViewById(R.id.theme_title_text);
		mThemeBrief = findViewById(R.id.theme_brief_detail);
		mThemeBriefTitle = findViewById(R.id.theme_brief);
		mRoot = findViewById(R.id.root);
		
		mThemeTitle = findViewById(R.id.theme_title);
		mThemeUseImg = findViewById(R.id.used_img);
		mLine = findViewById(R.id.theme_line);
		
		mCancelBtn.setOnClickListener(this);
		mPbContainer.setOnClickListener(this);
		mThemeIcon.setOnClickListener(this);
		mDownLockScreen.setOnClickListener(this);
		// init comes after every view lookup because parseXml writes into the title, brief and
		// preview views.
		init();
		Logger.logEvent(ThemeHelper.buildStatusJson(this));
	}

	private void init() {
		final String p = getPackageName();
		String dir = PackageUtils.getPackageDir(p);
		// An empty directory means the package is not bound yet, so the asset copy and binding run
		// off the main thread while the UI keeps loading.
		if (TextUtils.isEmpty(dir)) {
			BackgroundTasks.runInBackground(new Runnable() {

				@Override
				public void run() {
                    // The target is basePath followed by the package name and an "assets" folder,
                    // for example basePath + "pkg/assets".
                    String path = AppConfig.basePath + p + File.separator + "assets";
					Context ctx = getApplicationContext();
					File file = new File(path);

					// Unpack the bundled assets only when the target folder is missing
					if (!file.exists()) {
						file.mkdirs();
						AssetManager am = ctx.getAssets();
						try {
							// am.list("") lists the top-level entries of the APK's assets, and
							// each of them is copied under path.
							AssetCopier.copyAssets(
									am,
									path,
									am.list(""));
						} catch (IOException e) {
							e.printStackTrace();
							// no binding: the next start unpacks again
							DirectoryHelper.delete(file);
							return;
						}
					}
					// The binding points at the package folder itself, which is the parent of the
					// assets folder just filled.
					PackageUtils.bindPackage(AppConfig.basePath+p, getPackageName());
					if (!new File(StoragePaths.storageDir).exists()) {
						new File(StoragePaths.storageDir).mkdirs();

					}
					DirectoryHelper.ensureDirectory(AppConfig.basePath + p);
				}
			});
		}
		parseXml();
		// The lock-screen state is loaded and then reset later, after the page has been built.
		BackgroundTasks.runLater(new Runnable() {

			@Override
			public void run() {
				LockScreenState.loadState();
				LockScreenState.resetState();

			}
		});

	}

	private void parseXml() {
		Logger.debug("parse xml start");
		try {
			// If loadThemeConfig returns null, displayPreViews still shows placeholders, but the
			// next line that reads mThemeBean throws. The catch below takes that exception, so the
			// texts stay unset.
			mThemeBean = ThemeHelper.loadThemeConfig();
			displayPreViews();
			mThemeBriefTitle.setText(getResources().getString(R.string.theme_brief));
			Locale locale = getResources().getConfiguration().locale; 
			String language = locale.getLanguage();
			// Only a language of "zh" selects the "cn" entries; every other language falls back to
			// "en".
			if(language.equals("zh")){
				mThemeBrief.setText(mThemeBean.themeDesc.get("cn"));
				mTitleTv.setText(mThemeBean.themeNames.get("cn"));
			}else{

				mThemeBrief.setText(mThemeBean.themeDesc.get("en"));
				mTitleTv.setText(mThemeBean.themeNames.get("en"));
			}

			Logger.debug("parse xml finish");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void flashStatus(){
		// While the theme is in use, the "used" look set by onWindowFocusChanged stays, and both
		// flags keep whatever values they had before.
		if(!mThemeUsed){
			if (ThemeHelper.isPackageInstalled("com.dotools.flashlockscreen")
					&&ThemeHelper.isLockScreenUpToDate()) {
				mpb.setBackgroundResource(R.drawable.theme_detail_pb_use);
				mPbText.setText(getResources().getString(R.string.theme_use));
				File file = new File(ThemeConfig.lockScreenApkPath);
				if(file.exists()&&file.isFile())
					file .delete();
				hasInstall = true;
				hasDownload = false;
			} else if (ThemeHelper.isApkValid(ThemeConfig.lockScreenApkPath)) {
				hasInstall = false;
				hasDownload = true;
				mpb.setBackgroundResource(R.drawable.theme_pb_bg);
				mPbText.setText(getResources().getString(R.string.theme_intall));
			} else {

				hasInstall = false;
				hasDownload = false;
				mPbText.setText(getResources().getString(R.string.theme_download));
			}
		}
	}

	/**
	 * Builds one fixed-size ImageView per preview and then reveals the controls that are hidden
	 * around it.
	 */
	private void displayPreViews() {
		mImgsContainer.removeAllViews();
		// When there are no previews, three placeholder images are shown. The 17dp right margin
		// goes on indices 0 and 1 only, so gaps fall between images and never after the last one.
		if(mThemeBean==null||mThemeBean.previews==null||mThemeBean.previews.size()==0){
			for (int i = 0; i < 3; i++) {
				ImageView iv = new ImageView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						getResources().getDimensionPixelOffset(
								R.dimen.theme_detail_img_width),
								getResources().getDimensionPixelOffset(R.dimen.theme_detail_img_height));
				if (i != 2)
					lp.rightMargin = DensityUtils.dpToPx(17);

				iv.setLayoutParams(lp);
				iv.setImageResource(R.drawable.theme_failure_img);
				iv.setBackgroundResource(R.drawable.theme_failure_bg);
				mImgsContainer.addView(iv);
			}
			
		}else{
			
			// Each preview is an asset path. If opening it throws, that image is skipped, but the
			// margin rule still uses the full list size.
			for (int i = 0; i < mThemeBean.previews.size(); i++) {
				ImageView iv = new ImageView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						getResources().getDimensionPixelOffset(
								R.dimen.theme_detail_img_width),
								getResources().getDimensionPixelOffset(R.dimen.theme_detail_img_height));
				if (i != mThemeBean.previews.size() - 1)
					lp.rightMargin = DensityUtils.dpToPx(17);
				iv.setLayoutParams(lp);
				InputStream is;
				try {
					is = getAssets().open(mThemeBean.previews.get(i));
					iv.setImageBitmap(BitmapFactory.decodeStream(is));
					is.close();
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					mImgsContainer.addView(iv);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		

		}
		// These controls are shown in both branches.
		mDownLockScreen.setVisibility(View.VISIBLE);
		mPbContainer.setVisibility(View.VISIBLE);
		mLine.setVisibility(View.VISIBLE);
		mThemeTitle.setVisibility(View.VISIBLE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		String pkgName = "";
		String url = "content://com.dotools.flashlockscreen/used_theme";
		ContentResolver resolver = getContentResolver();
		// The provider's getType answer is read as the package name of the theme in use. It counts
		// as used only when it is non-empty and equals this package.
		pkgName = resolver.getType(Uri.parse(url));
		if(pkgName != null&&!"".equals(pkgName)&&getPackageName().equals(pkgName)){
			mThemeUseImg.setVisibility(View.VISIBLE);
			mpb.setBackgroundResource(R.drawable.theme_pb_use_normal);
			mPbText.setText(getResources().getString(R.string.theme_used));
			mThemeUsed = true;
		}else{
			mThemeUseImg.setVisibility(View.GONE);
			mThemeUsed = false;
		}
		// flashStatus runs after mThemeUsed is updated, because it acts only when the theme is not
		// in use. Returning from the installer brings focus back, so the button state is
		// recomputed then.
		flashStatus();
	}


	@Override
	public void onClick(View v) {
		// The order hasInstall, then hasDownload, then download matches the branch order in
		// flashStatus.
		if (v.getId() == R.id.theme_pb_container) {
			if(!mThemeUsed){
				if (hasInstall) {
					LockScreenState.recordInstallClick();
					String p = getPackageName();
					ThemeHelper.applyTheme(p);
				} else if (hasDownload) {
					ThemeHelper.installApk(getApplicationContext(), ThemeConfig.lockScreenApkPath);
				} else {
					if(!isDownloading){
						LockScreenState.recordDownloadClick();
						// The APK is written to the same lockScreenApkPath that flashStatus checks
						// and that installApk reads.
						DownloadManager
						.getInstance().download(
								ThemeHelper.buildDownloadUrl(), ThemeConfig.lockScreenApkPath, true,false,
								downLoadCallBack);
						
						String url = ThemeHelper.buildDownloadUrl();
						// The cancel button is shown only for URLs that do not contain
						// "googleplay", and only while the network is available.
						if(!url.contains("googleplay")){
							if (NetworkChecker
									.isNetworkAvailable(AppContextHolder
											.getContext())){
								if(mCancelBtn.getVisibility() ==View.INVISIBLE){
									mCancelBtn.setVisibility(View.VISIBLE);
									
								}
							}
						}
					}
				
				}	
			
			}
			
		} else if(v.getId() == R.id.theme_bt_cancel){
			// Cancelling does nothing unless a download is running. onCancelled then clears the
			// flag and hides the button.
			if(isDownloading){
				DownloadManager.getInstance().cancel(
						ThemeHelper.buildDownloadUrl());
				if(mCancelBtn.getVisibility()==View.VISIBLE)
					mCancelBtn.setVisibility(View.INVISIBLE);
			
			}
			
		}else if(v.getId() == R.id.theme_title_icon){
			LockScreenState.recordThemeCenterClick();
			MobclickAgent.onEvent(getApplicationContext(), "c_0_start_c");
			Intent intent = new Intent(this, ThemeCenter.class);
			startActivity(intent);
			
			
		} 
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getPackageName());
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getPackageName());
		MobclickAgent.onPause(this);
	}
	
	
	/**
	 * The callback is created along with the activity, so its URL is taken from buildDownloadUrl
	 * at that moment.
	 */
	RequestCallBack downLoadCallBack = new BaseRequestCallBack(ThemeHelper.buildDownloadUrl()) {

		@Override
		public void onCancelled() {
			super.onCancelled();
			isDownloading = false;
			if(mCancelBtn.getVisibility() == View.VISIBLE)
				mCancelBtn.setVisibility(View.INVISIBLE);
			mpb.setBackgroundResource(R.drawable.theme_pb_bg);
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			// The percentage comes from byte counts, for example 500 of 2000 gives 25. When
			// current reaches total, the bar goes back to 0 and the idle background.
			mpb.setProgress((int)(current*100/total));
			if(current == total){
				mpb.setProgress(0);
				mpb.setBackgroundResource(R.drawable.theme_pb_bg);
				if(mCancelBtn.getVisibility() == View.VISIBLE)
					mCancelBtn.setVisibility(View.INVISIBLE);
				
			}
			super.onLoading(total, current, isUploading);
		}

		@Override
		public void onStart() {
			LockScreenState.recordDownloadStart();
			super.onStart();
			// Marking the download active here is what lets the cancel branch in onClick act.
			isDownloading = true;
			setRate(20);
			super.onStart();
			mpb.setBackgroundResource(R.drawable.theme_dl_pb_bg);

		}

		@Override
		public void onSuccess(ResponseInfo<File> file) {
			LockScreenState.recordDownloadSuccess();
			super.onSuccess(file);
			isDownloading = false;
			// Setting hasDownload right away means a click before the next focus change goes to
			// install rather than downloading again.
			hasDownload = true;
			mpb.setBackgroundResource(R.drawable.theme_pb_bg);
			ThemeHelper.installApk(getApplicationContext(), ThemeConfig.lockScreenApkPath);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			super.onFailure(error, msg);
			// Clearing the flag lets a later click start a new download.
			if(isDownloading){
				isDownloading = false;
			}
			if(mCancelBtn.getVisibility() == View.VISIBLE)
				mCancelBtn.setVisibility(View.INVISIBLE);
			mpb.setBackgroundResource(R.drawable.theme_pb_bg);
		}
	
		
	};

}
