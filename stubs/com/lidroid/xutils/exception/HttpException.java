/*
 * Stand-in for the xUtils library, written from this app's calls: the error handed to
 * RequestCallBack.onFailure when a request fails or its answer has an error status.
 */
package com.lidroid.xutils.exception;

/**
 * Has no getExceptionCode, unlike xUtils' HttpException, which carries the HTTP status.
 */
public class HttpException extends Exception {

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
