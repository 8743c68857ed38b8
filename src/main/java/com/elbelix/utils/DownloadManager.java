/*
 * Starts file downloads through one shared HttpUtils client and keeps each running handler in a
 * synchronized map keyed by its URL, so a download can be cancelled alone or with all the others.
 * Lock-screen URLs that carry "googleplay" are never downloaded. They go to ThemeRequester, which
 * opens the market instead. Other lock-screen downloads first cancel any running download of the
 * same URL and delete the old APK at ThemeConfig.lockScreenApkPath.
 */
package com.elbelix.utils;

import android.widget.Toast;

import com.dotool.flashlockscreen.theme.xingji.R;
import com.dotools.log.Logger;
import com.dotools.util.AppContextHolder;
import com.dotools.util.NetworkChecker;
import com.elbelix.common.ThemeConfig;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadManager {
    /**
     * Created on the first getInstance call and then returned to every later caller.
     */
    private static DownloadManager mInstance;
    /**
     * Built on the first download that finds a network, then reused for every later download.
     */
    HttpUtils mDLHttpUtils;
    // { "url": HttpHandler<File> }
    public static Map<String, HttpHandler> mMap = Collections.synchronizedMap(new HashMap<String, HttpHandler>());
    /**
     * [url, progress]
     */
    public static Map<String, Integer> mDLProgressMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * Set by cancelAll so that repeat calls do nothing, and cleared by each new download.
     */
    private static boolean isAllCancel = false;

    /**
     * return the unique DownloadManager instance
     */
    public static DownloadManager getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadManager();
        }

        return mInstance;
    }

    public static final String GOOGLEPALY = "googleplay";

    /**
     * download file from url local path
     * 
     * @param url 下载的url
     * @param path 保存到本地的路径
     * @param autoResume 支持断点续传
     * @param autoRename 自动重命名
     * @param callBack 回调
     */
    @SuppressWarnings("unchecked")
    public void download(final String url, String path, boolean autoResume, 
            boolean autoRename, RequestCallBack<File> callBack) {
        // No handler is stored for this case, because the server reply is fetched in the
        // background and the market is opened from it.
        if (url.startsWith("https://update.example:16070/getLockScreen?") &&
                url.contains(GOOGLEPALY)) {
            ThemeRequester.fetchAndOpenMarket(url);
            return;
        }
        
        // Clearing the flag here lets cancelAll act again on the handlers started from now on.
        isAllCancel = false;
        if (NetworkChecker.isNetworkAvailable(AppContextHolder.getContext())) {
            if (mDLHttpUtils == null) {
                mDLHttpUtils = new HttpUtils(0);
            }
            
            // Only the lock-screen URL gets this cleanup. Any running download of the same URL is
            // stopped, and the previous APK is removed before the new one is written.
            if (url.contains("https://update.example:16070/getLockScreen?")) {
                this.cancel(url);
                
                File oldApk = new File(ThemeConfig.lockScreenApkPath);
                
                if (oldApk.exists() && oldApk.isFile()) {
                    oldApk.delete();
                }
            }
            
            Logger.debug("download url " + url);
            HttpHandler<File> handler = mDLHttpUtils.download(url,
                    path, autoResume, autoRename, callBack);
            // A later download of the same URL replaces this entry, and cancel looks handlers up
            // by this URL.
            mMap.put(url, handler);
        } else {
            // Without a network nothing is started or stored, and the callback is never invoked.
            Toast.makeText(AppContextHolder.getContext(), 
                    AppContextHolder.getContext().getString(R.string.theme_dl_net_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * cancel download
     * 
     * @param url the url need to cancel
     */
    public void cancel(String url) {
        // An unknown URL is ignored, and a cancelled entry is removed so the URL can be registered
        // again.
        if (mMap.containsKey(url)) {
            mMap.get(url).cancel();
            mMap.remove(url);
        }
    }

    /**
     * Cancels from a copy of the entries, so changes to mMap during a cancel do not touch the
     * loop. Handlers stay in mMap afterwards.
     */
    public static void cancelAll() {
        if (mMap.size() == 0)
            return;

        if (isAllCancel)
            return;

        isAllCancel = true;
        HashMap<String, HttpHandler> handlers = new HashMap<String, HttpHandler>();
        Iterator<Map.Entry<String, HttpHandler>> iter = mMap.entrySet().iterator();
        while (iter.hasNext()) {

            Map.Entry<String, HttpHandler> entry = iter
                    .next();
            HttpHandler val = entry.getValue();
            handlers.put(entry.getKey(), val);

        }
        Iterator<Map.Entry<String, HttpHandler>> iter2 = handlers.entrySet()
                .iterator();
        while (iter2.hasNext()) {

            Map.Entry<String, HttpHandler> entry = iter2
                    .next();
            HttpHandler val = entry.getValue();
            val.cancel();
        }

    }
}
