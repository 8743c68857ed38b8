/*
 * Connects this theme app to the lock-screen app: it checks and installs the lock-screen APK,
 * reports theme status as JSON, builds the download URL and sends a chosen theme to the lock
 * screen. showInstallDialog ties these together. On confirm it either installs the local APK, or
 * loads the theme config, builds the URL and passes it to DownloadManager. The download callback
 * then validates and installs the file, or falls back to AssetCopier. loadThemeConfig parses
 * theme.xml once and caches it in cachedTheme, which isLockScreenUpToDate reads. The device region
 * picks "china" or "googleplay" in both the status JSON and the download URL.
 */
package com.elbelix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dotool.flashlockscreen.theme.xingji.R;
import com.dotools.config.AppConfig;
import com.dotools.log.Logger;
import com.dotools.storage.StoragePaths;
import com.dotools.util.DensityUtils;
import com.dotools.util.AppContextHolder;
import com.elbelix.common.LockScreenState;
import com.elbelix.common.ThemeConfig;
import com.elbelix.base.BaseRequestCallBack;
import com.elbelix.bean.ThemeBean;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class ThemeHelper {

    /**
     * install apk
     * @param apkPath Path of the local apk file
     */
    public static void installApk(Context context, String apkPath) {
        File file = new File(apkPath);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns true only when the file exists and PackageManager can read a package name from the
     * archive. A missing or unparsable file gives false.
     */
    public static boolean isApkValid(String apkPath) {
        boolean isValid = false;

        File apkFile = new File(apkPath);

        if (!apkFile.exists()) {
            return isValid;
        }

        PackageManager pm = AppContextHolder.getContext().getPackageManager();
        String packageName = null;

        if (new File(apkPath).exists()) {
            PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (pkgInfo != null) {
                packageName = pkgInfo.packageName;
            }
        }

        if (packageName != null) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * check an app if installed
     * @param packageName the package name of the app
     * @return true: installed
     */
    public static boolean isPackageInstalled(String packageName) {
        // getPackageInfo throws when the package is absent, and any exception here counts as not
        // installed.
        boolean installed = false;

        PackageManager pm = AppContextHolder.getContext().getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }

        return installed;
    }

    /**
     * get version code of an installed app
     * @param packageName the package name of the app
     * @return version code
     */
    @SuppressWarnings("unused")
    private static int getInstalledVersionCode(String packageName) {
        // Stays -1 when the package is not installed or the lookup fails.
        int versionCode = -1;

        PackageManager pm = AppContextHolder.getContext().getPackageManager();
        try {
            versionCode = pm.getPackageInfo(packageName, 
                    PackageManager.GET_ACTIVITIES).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * get local apk path from package name
     * @param packageName the package name of an app
     * @return the path of the local apk file
     */
    public static String getApkPath(String packageName) {
        // For example, packageName "a.b" gives apkDir followed by "a.b.apk".
        return AppConfig.apkDir + packageName + ".apk";
    }

    /**
     * build theme status json config
     * @param context context activity
     * @return Theme status json string
     */
    public static String buildStatusJson(Context context) {
        String publishType = null;
        if (RegionChecker.isChina(AppContextHolder.getContext())) {
            publishType = "china";
        } else {
            publishType = "googleplay";
        }

        // The used theme is read with getType on a provider URI, not with a query. A null or empty
        // answer becomes "default" below.
        Uri usedThemeUri = Uri.parse("content://com.dotools.flashlockscreen/used_theme");
        String usedTheme = AppContextHolder.getContext().getContentResolver().getType(usedThemeUri);

        JSONObject obj = new JSONObject();

        JSONArray pkgs = new JSONArray();
        List<String> pkgNmaes = new ArrayList<String>();

        // Package names come from the file names in themeDir, cut at the last dot and each kept
        // once. For example, "x.theme.apk" and "x.theme.zip" both give the single name "x.theme",
        // and subdirectories are skipped.
        File themePath = new File(StoragePaths.themeDir);
        if (!themePath.exists()) {
            pkgs = new JSONArray();
        } else {
            File[] themeFiles = themePath.listFiles();
            for (File tmpFile : themeFiles) {
                if (tmpFile.isDirectory()) {
                    continue;
                } else {
                    String pkgName = tmpFile.getName().substring(0, 
                            tmpFile.getName().lastIndexOf("."));

                    if (!pkgNmaes.contains(pkgName)) {
                        pkgNmaes.add(pkgName);
                    }
                }
            }

            // The list is turned into a JSON string and parsed back to get a JSONArray. The null
            // fallback makes sure "packageNames" is always an array.
            pkgs = JSON.parseArray(JSON.toJSONString(pkgNmaes));

            if (pkgs == null) {
                pkgs = new JSONArray();
            }
        }

        obj.put("packageNames", pkgs);

        if (usedTheme == null) {
            obj.put("usedTheme", "default");
        } else {
            if (usedTheme.equals("")) {
                obj.put("usedTheme", "default");
            } else {
                obj.put("usedTheme", usedTheme);
            }
        }

        // No wallpapers are reported; the list is always empty and the used wallpaper is always
        // "default".
        JSONArray wallPapers = new JSONArray();
        obj.put("wallpapers", wallPapers);
        obj.put("usedWallpaper", "default");

        int screenWidth  = context.getResources().getDisplayMetrics().widthPixels;
        String screenSize = null;

        // Buckets by pixel width. For example, 480 gives "480p", 720 gives "720p", and 1080 or
        // 1440 gives "1080p".
        if (screenWidth <= 500)  {
            screenSize = "480p";
        } else if (screenWidth <= 740) {
            screenSize = "720p";
        } else {
            screenSize = "1080p";
        }

        obj.put("screenSize", screenSize);

        String language = AppContextHolder.getContext().getResources().getConfiguration().locale.getLanguage();

        // Only a Chinese locale reports "zh"; every other language reports "en".
        if (language.equals("zh")) {
            obj.put("deviceLang", "zh");
        } else {
            obj.put("deviceLang", "en");
        }

        obj.put("market", publishType);

        // The density is sent as a string, not a number.
        obj.put("screenDP", "" + DensityUtils.toDp(AppContextHolder.getContext()));

        obj.put("versionCode", getAppVersionCode());

        return obj.toJSONString();
    }


    /**
     * 获取当前app的主版本号
     */
    private static int getAppVersionCode() {
        // Stays -1 if the app cannot look up its own package.
        int versionCode = -1;

        PackageManager pm = AppContextHolder.getContext().getPackageManager();

        try {
            versionCode = pm.getPackageInfo(AppContextHolder.getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 弹出安装锁屏对话框
     * 
     * @param dialogType "install" 或 "update"，决定对话框的提示内容
     * @param installDirectly 是否从本地安装
     * @param activity 当前的activity
     */
    public static void showInstallDialog(String dialogType,
            final boolean installDirectly, Activity activity) {
        // Any dialogType other than "install" or "update" leaves the dialog without a message.
        AlertDialog.Builder build = new AlertDialog.Builder(activity);
        build.setTitle(AppContextHolder.getContext().getString(R.string.theme_dialog_title));

        if ("install".equals(dialogType)) {
            build.setMessage(AppContextHolder.getContext().getString(R.string.theme_active_lockscreen));
        } else if ("update".equals(dialogType)) {
            build.setMessage(AppContextHolder.getContext().getString(R.string.theme_update_lockscreen));
        }

        build.setPositiveButton(AppContextHolder.getContext().getString(R.string.theme_dialog_ok), 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The local file is installed without the isApkValid check that the download
                    // path uses.
                    if (installDirectly) {
                        try {
                            // 直接从本地安装
                            installApk(AppContextHolder.getContext(), ThemeConfig.lockScreenApkPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 下载并安装锁屏
                        DownloadManager downloader = DownloadManager.getInstance();
                        // The returned bean is not used here; the call only fills cachedTheme.
                        loadThemeConfig();
                        String downloadUrl = buildDownloadUrl();
                        // In China the URL has no "googleplay", so the file is downloaded with
                        // resume on and rename off. Elsewhere DownloadManager sends the URL to
                        // ThemeRequester instead, and this callback never runs.
                        downloader.download(downloadUrl,
                                ThemeConfig.lockScreenApkPath, true, false, new BaseRequestCallBack(
                                        downloadUrl) {

                                    @Override
                                    public void onStart() {
                                        super.onStart();

                                        // beginDownload runs when the transfer starts, and
                                        // endDownload runs when it succeeds.
                                        LockScreenState.beginDownload();
                                    }

                                    @Override
                                    public void onSuccess(
                                            com.lidroid.xutils.http.ResponseInfo<File> t) {
                                        super.onSuccess(t);

                                        LockScreenState.endDownload();

                                        // If the file is invalid or the install throws,
                                        // AssetCopier.copyLockScreenApk is called with the same
                                        // path.
                                        if (ThemeHelper.isApkValid(ThemeConfig.lockScreenApkPath)) {
                                            try {
                                                ThemeHelper.installApk(AppContextHolder.getContext(),
                                                        ThemeConfig.lockScreenApkPath);
                                                return;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // 下载的apk无效或安装出错时执行
                                        AssetCopier.copyLockScreenApk(ThemeConfig.lockScreenApkPath);
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The dialog is dismissed whether the branch above finished or threw, because
                // every exception is caught.
                dialog.dismiss();
            }
        });

        build.setNegativeButton(AppContextHolder.getContext().getString(R.string.theme_dialog_cancel), 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        build.show();
    }

    /**
     * 根据区域生成锁屏下载的连接
     * 
     * @return 锁屏下载连接
     */
    public static String buildDownloadUrl() {
        // For example, in China with package "p" this gives ...?publishType=china&packageName=p.
        // Outside China the URL contains "googleplay", which is what DownloadManager.download
        // checks for.
        String publishType = null;

        if (RegionChecker.isChina(AppContextHolder.getContext())) {
            publishType = "china";
        } else {
            publishType = "googleplay";
        }

        String packageName = AppContextHolder.getContext().getPackageName();

        try {
            publishType = URLEncoder.encode(publishType, "utf-8");
            packageName = URLEncoder.encode(packageName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String downloadUrl = "https://update.example:16070/getLockScreen?publishType=" + publishType
                + "&packageName=" + packageName;

        return downloadUrl;
    }

    public static ThemeBean loadThemeConfig() {
        // theme.xml is parsed once per process. If parsing fails, null is returned, the error is
        // logged, and the next call tries again.
        if (cachedTheme == null) {

            try (InputStream themeConfig = AppContextHolder.getContext().
                        getAssets().open("theme.xml")) {
                XStream xstream = new XStream(new DomDriver());

                xstream.processAnnotations(ThemeBean.class);

                ThemeBean localConfig = (ThemeBean)xstream.fromXML(themeConfig);
                // convert runs before the bean is cached, so callers only ever see a converted
                // bean.
                localConfig.convert();

                cachedTheme = localConfig;

            } catch (Exception e) {
                Logger.info("" + e.getCause());
                Logger.info(e.getMessage());
            }

        }

        return cachedTheme;

    }

    /**
     * 应用锁屏指定皮肤
     * 
     * @param pkgName 皮肤包名
     */
    public static void applyTheme(String pkgName) {
        // Starts the lock screen's service through an explicit component, with invoke_type "theme"
        // and the package name as extras. Any exception is printed and swallowed.
        try {
            // 调用锁屏应用指定皮肤
            Logger.info("theme_pkg " + pkgName);

            Intent mIntent = new Intent();
            mIntent.setComponent(new ComponentName("com.dotools.flashlockscreen",
                    "com.dotools.fls.BootInvoker"));
            mIntent.setAction("android.intent.action.VIEW");
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.putExtra("invoke_type", "theme");
            mIntent.putExtra("theme_pkg", pkgName);
            AppContextHolder.getContext().startService(mIntent);

            Logger.info("use");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 锁屏版本是否是最新
     */
    public static boolean isLockScreenUpToDate() {
        Uri versionUri = Uri.parse("content://com.dotools.flashlockscreen/version");
        String rele_version = AppContextHolder.getContext().getContentResolver().getType(versionUri);

        // Only the remainder after dividing by 1000 is compared. For example, 2015 becomes 15 and
        // is checked against lockscreenVersion from theme.xml. When the app is not installed the
        // code is -1, and -1 % 1000 is -1, so it is never up to date against a version of 0 or
        // more.
        int installedVersion = getInstalledVersionCode("com.dotools.flashlockscreen") % 1000;
        int latestVersion = Integer.parseInt(loadThemeConfig().mVersions.get("lockscreenVersion"));

        // The version provider must also answer getType with a non-null value.
        if (rele_version != null && loadThemeConfig() != null && installedVersion >= latestVersion) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 启动google play
     */
    public static void openMarket(String pkgName) {
        Intent mIntent = new Intent("android.intent.action.VIEW",
                Uri.parse("market://details?id=" + pkgName));
        List<ResolveInfo> list = AppContextHolder.getContext().getPackageManager().
                queryIntentActivities(mIntent, 0);
        boolean hasInstance = false;

        for (ResolveInfo info : list) {
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo activity = info.activityInfo;
                ComponentName comp = new ComponentName(
                        activity.applicationInfo.packageName, activity.name);

                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mIntent.setComponent(comp);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContextHolder.getContext().startActivity(mIntent);
                hasInstance = true;
                Logger.info("find paly");
                break;
            }
        }

        if (!hasInstance) {
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContextHolder.getContext().startActivity(intent);
        }
    }

    /**
     * Holds the parsed theme.xml, filled by loadThemeConfig and null until a parse succeeds.
     */
    private static ThemeBean cachedTheme;

}
