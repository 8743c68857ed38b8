/*
 * Fetches a lock-screen URL on a background thread. When the JSON reply has status "ok", it opens
 * the market page for the package name in its "text" field. One DefaultHttpClient is created
 * lazily and shared by every request.
 */
package com.elbelix.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dotools.log.Logger;
import com.dotools.thread.BackgroundTasks;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ThemeRequester {

    /**
     * Created on the first call and reused afterwards, with no locking around its creation.
     */
    private static HttpClient sharedHttpClient;

    /**
     * 在后台请求服务器，状态为 ok 时用返回的包名打开应用市场
     * 
     * @param url 请求的url
     */
    public static void fetchAndOpenMarket(final String url) {
        if(sharedHttpClient == null){
            sharedHttpClient = new DefaultHttpClient();
        }

        BackgroundTasks.runInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    HttpGet request = new HttpGet(url);

                    HttpResponse response = sharedHttpClient.execute(request);
                    // Any other status code consumes the response body so that the client's
                    // connection is released.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        JSONObject result = JSON.parseObject(StreamUtils.readStreamToString(
                                response.getEntity().getContent()));
                        String status = (String) result.get("status");
                        String pkgName = (String) result.get("text");

                        Logger.info("status " + status);
                        Logger.info("pkgName " + pkgName);

                        // Any other status, or a missing field, opens nothing. Parsing or network
                        // errors are printed and swallowed.
                        if ("ok".equals(status)) {
                            // Runs on the background thread, and openMarket starts its activity
                            // with FLAG_ACTIVITY_NEW_TASK from the application context.
                            ThemeHelper.openMarket(pkgName);
                        }
                    } else {
                        response.getEntity().consumeContent();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
