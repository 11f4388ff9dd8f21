/*
 * Turns an xUtils string callback into typed results. On success the raw body goes to a pool of
 * five threads, Jackson parses it into the caller's ErrorInfo subclass, and the result is posted
 * through a Handler to the listener. Parse errors take the same Handler route into onFailure, so
 * the listener sees network and parse errors alike as a message string. Progress goes straight to
 * the listener.
 */
package com.baidu.bdg.rehab.doctor.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CustomRequestCallBack<T extends ErrorInfo> extends
		RequestCallBack<String> {
	private final Class<T> mClazz;
	private final NetworkCallbackListener<T> mListener;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this callback, so that
	 * thread needs one; every listener success or parse failure is delivered there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	public CustomRequestCallBack(Class<T> clazz, NetworkCallbackListener<T> listener) {
		mClazz = clazz;
		mListener = listener;
	}

	/**
	 * Carries the response from onSuccess to the ParseTask, which reads it on a pool thread.
	 */
	private ResponseInfo<String> mResponse;

	/**
	 * Shared by all instances: at most five bodies parse at once and later ones wait in the queue.
	 */
	private static Executor sExecutor = Executors.newFixedThreadPool(5);

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		mResponse = responseInfo;
		sExecutor.execute(new ParseTask());
	}

	private class ParseTask implements Runnable {
		@Override
		public void run() {
			// A response with no body ends here: the listener gets neither onSuccess nor
			// onFailure.
			if (mResponse != null && mResponse.result != null) {
				try {
					String rawJsonData = mResponse.result;
					// Strips a leading byte order mark so that parsing starts at the first JSON
					// character.
					if (rawJsonData != null && rawJsonData.startsWith("\uFEFF")) {
						rawJsonData = rawJsonData.substring(1);
					}
					Log.d("http_json", rawJsonData);
					ObjectMapper mapper = new ObjectMapper();

					// disable unknown properties
					mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

					// enable empty string to null
					mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);

					// enable single value to Array, empty Array to null
					mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
					mapper.enable(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT);

					final T respnseObject = mapper.readValue(rawJsonData, mClazz);
					// The result is final so the posted Runnable can capture it; the listener runs
					// on the Handler's thread, not the pool thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.onSuccess(respnseObject);
							}
						}
					});

				} catch (JsonParseException e) {
					Log.e("Jackson", e.getMessage());
					postFailure(e.getMessage());
				} catch (JsonMappingException e) {
					Log.e("Jackson", e.getMessage());
					postFailure(e.getMessage());
				} catch (IOException e) {
					// IOException comes last because both Jackson exceptions extend it; all three
					// report only the exception message as the failure text.
					Log.e("Jackson", e.getMessage());
					postFailure(e.getMessage());
				}
			}
		}
	}

	/**
	 * An answer that does not read as the expected class fails the request, on the thread that
	 * made the callback, as a failed request does.
	 */
	private void postFailure(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onFailure(null, msg);
			}
		});
	}

	/**
	 * Reached directly with an HttpException for request errors, or through postFailure with null
	 * for parse errors; only msg is passed on.
	 */
	@Override
	public void onFailure(HttpException error, String msg) {
		if (mListener != null) {
			mListener.onFailure(msg);
		}
	}

	/**
	 * Progress skips the Handler and reaches the listener on whatever thread xUtils calls this
	 * from.
	 */
	@Override
	public void onLoading(long total, long current, boolean isUploading) {
		if (mListener != null) {
			mListener.onLoading(total, current, isUploading);
		}
	}

}
