/*
 * Stand-in for the xUtils library, written from this app's calls: a finished request's result,
 * the body as a String for HttpUtils.send, the written File for HttpUtils.download.
 */
package com.lidroid.xutils.http;

/**
 * Only result is kept; xUtils also gives statusCode and headers.
 */
public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
