/*
 * Stand-in for the IM SDK's upload listener, written from this app's calls (MessageUtil sets one
 * on each picture and voice content).
 */
package com.baidu.imc.listener;

/**
 * Called on the main thread while a file content of a sent message is uploaded: onProgress with
 * the share done (0 to 1), then onSuccess with the uploaded file's URL, or onError when the file
 * can't be read.
 */
public interface ProgressListener<T> {

    void onSuccess(T result);

    void onProgress(float progress);

    void onError(int errorCode, String errorMsg);
}
