/*
 * Wraps one lazily created xUtils HttpUtils that the whole app shares; it sends RequestWrapper
 * objects with their method, URL, params and typed callback, and file downloads go through it as
 * well.
 */
package com.baidu.bdg.rehab.doctor.network;

import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class HTTPManager {

	public HttpUtils httpUtils = null;

	private HTTPManager() {
		httpUtils = new HttpUtils(50000);
		// Cached responses expire after 10 seconds (1000 * 10 ms).
		httpUtils.configCurrentHttpCacheExpiry(1000 * 10);
	}

	/**
	 * The holder class builds the instance on first call, and the JVM's class initialisation makes
	 * that happen only once.
	 */
	public static HTTPManager getInsHttpManager() {
		return HttpManagerCreator.M_HTTP_MANAGER_INSTANCE;
	}

	private static class HttpManagerCreator {
		private static final HTTPManager M_HTTP_MANAGER_INSTANCE = new HTTPManager();
	}

	public <T> void addToRequestQueue(RequestWrapper<T> req) {
		Log.d("http", req.getUrl());
		httpUtils.send(req.getHttpMethod(), req.getUrl(), req.getRequestParams(), req.getRequestCallBack());
	}

	public void downloadFile(String url, final String destPath, RequestCallBack<File> callback) {
		httpUtils.download(url, destPath, callback);
	}

}
