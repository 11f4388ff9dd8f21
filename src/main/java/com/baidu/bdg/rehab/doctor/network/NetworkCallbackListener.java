/*
 * Receives a request's outcome as a parsed ErrorInfo subclass or an error message; overriding
 * onLoading for progress is optional.
 */
package com.baidu.bdg.rehab.doctor.network;

import com.baidu.bdg.rehab.doctor.data.ErrorInfo;

public abstract class NetworkCallbackListener<T extends ErrorInfo> {
	public abstract void onFailure(String errorMsg);

	public abstract void onSuccess(T responseObj);

	public void onLoading(long total, long current, boolean isUploading) { }
}
