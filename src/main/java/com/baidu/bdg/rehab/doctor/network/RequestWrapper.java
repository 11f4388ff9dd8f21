/*
 * Packs an xUtils request's method, URL and params with a CustomRequestCallBack built from the
 * listener and result class, ready for HTTPManager to send.
 */
package com.baidu.bdg.rehab.doctor.network;

import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

public class RequestWrapper<T> {

	private RequestParams requestParams;
	private HttpMethod httpMethod;

	private RequestCallBack<T> requestCallBack;

	private String url;

	/**
	 * The raw types accept any pair, but mClass must be the listener's T for onSuccess to get the
	 * type it expects. The callback is built here, so its Handler binds to this thread's Looper.
	 */
	public RequestWrapper(HttpMethod method, String url,
			RequestParams requestParams, NetworkCallbackListener listener, Class mClass) {
		httpMethod = method;
		requestCallBack = new CustomRequestCallBack(mClass, listener);
		this.requestParams = requestParams;
		this.url = url;
		// Null params become an empty set so the Cookie header has a place; the cookie is read
		// once, at construction.
		if (null == this.requestParams) {
			this.requestParams = new RequestParams();
		}
		this.requestParams.addHeader("Cookie",
				MethodUtils.getCookie());
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	public RequestParams getRequestParams() {
		return requestParams;
	}

	public void setRequestParams(RequestParams requestParams) {
		this.requestParams = requestParams;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return requestCallBack;
	}

	public void setRequestCallBack(RequestCallBack<T> requestCallBack) {
		this.requestCallBack = requestCallBack;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
