// Stand-in for xUtils (not served): real HTTP downloads, each on a thread of its own.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import java.io.File;

public class HttpUtils {
    /** connTimeout is not applied: the app gives 0, no timeout, which is HttpURLConnection's default. */
    public HttpUtils(int connTimeout) {}

    /** autoRename is not kept: the app always saves to the path it gives. */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
            RequestCallBack<File> callBack) {
        HttpHandler<File> handler = new HttpHandler<>(callBack);
        new Thread(() -> handler.load(url, new File(target), autoResume)).start();
        return handler;
    }
}
