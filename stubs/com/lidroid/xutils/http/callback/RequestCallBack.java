// Stand-in for xUtils (not served): only what the app calls.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/** Called on the main thread; onLoading at most once every rate ms, and once at the end. */
public abstract class RequestCallBack<T> {
    private int rate = 1000;

    public void onStart() {}

    public void onLoading(long total, long current, boolean isUploading) {}

    public void onCancelled() {}

    public abstract void onSuccess(ResponseInfo<T> info);

    public abstract void onFailure(HttpException error, String msg);

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getRate() {
        return rate;
    }
}
