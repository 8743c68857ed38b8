// Stand-in for xUtils (not served): one download, run on its own thread.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final RequestCallBack<T> callBack;
    private volatile boolean cancelled;
    private boolean finished;

    public HttpHandler(RequestCallBack<T> callBack) {
        this.callBack = callBack;
    }

    /** Cancels: onCancelled comes next, unless the download has already ended. */
    public void cancel() {
        cancelled = true;
        post(null);
    }

    /** Runs task on the main thread, or onCancelled in its place once cancelled. */
    private void post(Runnable task) {
        main.post(() -> {
            if (finished) {
                return;
            }
            if (cancelled) {
                finished = true;
                callBack.onCancelled();
            } else {
                task.run();
            }
        });
    }

    /** Downloads url to file, resuming a partial file when autoResume is set; T is File. */
    @SuppressWarnings("unchecked")
    public void load(String url, File file, boolean autoResume) {
        post(callBack::onStart);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            long current = autoResume && file.exists() ? file.length() : 0;
            if (current > 0) {
                conn.setRequestProperty("Range", "bytes=" + current + "-");
            }
            int code = conn.getResponseCode();
            if (code >= 300) {
                // An HTTP error status reaches onFailure as a wrapped IOException that carries the
                // code only in its message. In xUtils, the status is given to onFailure as the
                // HttpException's exception code.
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                current = 0;
            }
            final long total = current + conn.getContentLengthLong();
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, current > 0)) {
                byte[] buf = new byte[8192];
                long reported = 0;
                for (int n; !cancelled && (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    if (current == total || now - reported >= callBack.getRate()) {
                        reported = now;
                        final long loaded = current;
                        post(() -> callBack.onLoading(total, loaded, false));
                    }
                }
            }
            post(() -> {
                finished = true;
                callBack.onSuccess(new ResponseInfo<>((T) file));
            });
        } catch (IOException e) {
            post(() -> {
                finished = true;
                callBack.onFailure(new HttpException(e), e.getMessage());
            });
        }
    }
}
