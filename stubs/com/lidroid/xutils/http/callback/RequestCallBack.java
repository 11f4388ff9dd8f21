/*
 * Stand-in for the xUtils library, written from this app's calls: what HttpUtils calls back on
 * the main thread when a request ends or makes progress.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Lacks onStart and onCancelled, which xUtils' RequestCallBack also offers.
 */
public abstract class RequestCallBack<T> {

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    /**
     * Progress of the answer being read: total is its length (-1 when the server gives none),
     * current the bytes read so far.
     */
    public void onLoading(long total, long current, boolean isUploading) {
    }
}
