/*
 * Sends one synchronous multipart POST to Constant.DEPLOYMENT plus a path and returns the first
 * line of the answer as text. Callers fill nameValuePair before the call. A pair named image, in
 * any case, is sent as the file at the path in its value, and other pairs are sent as UTF-8 text.
 * The call blocks the calling thread until the answer arrives.
 */
package com.baidu.bdg.rehab.doctor.network;

import com.baidu.bdg.rehab.doctor.data.Constant;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPostSimple {

	/**
	 * The constructor appends its path argument to this base to make the full request URL.
	 */
	protected String strUrl = Constant.DEPLOYMENT;

	public List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(9);

	public HttpPostSimple(String url) {
		strUrl += url;
	}

	protected String getUid() {
		return "0";
	}

	protected String getUuid() {
		return "123";
	}

	protected String getAccessToken() {
		return "";
	}

	// 执行Post操作
	public String makePostRequest() {
		HttpClient httpClient = new DefaultHttpClient();

		// post请求
		HttpPost httpPost = new HttpPost(strUrl);

		try {
			httpPost.addHeader("Accept-Encoding", "gzip");
			httpPost.addHeader("Cookie", MethodUtils.getCookie());
			httpPost.addHeader("timestamp", (System.currentTimeMillis() / 1000) + "");
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			// 设置参数
			for (int i = 0; i < nameValuePair.size(); i++) {
				// Pairs with a null value are left out. An image path that cannot be read fails
				// while execute writes the entity, so the result is "".
				if (nameValuePair.get(i).getName().equalsIgnoreCase("image")) {
					FileBody file = new FileBody(new File(nameValuePair.get(i).getValue()));
					entity.addPart(nameValuePair.get(i).getName(), file);
				} else {
					String name = nameValuePair.get(i).getName();
					String value = nameValuePair.get(i).getValue();
					if (value != null) {
						StringBody body = new StringBody(value, Charset.forName("UTF-8"));
						entity.addPart(name, body);
					}
				}
			}
			httpPost.setEntity(entity);

		} catch (UnsupportedEncodingException e1) {
			// If StringBody throws, setEntity is skipped and the POST goes out with no body.
			e1.printStackTrace();
		}

		HttpResponse httpResponse;
		String retVal = "";
		try {
			// 发送Post,并返回一个HttpResponse对象
			httpResponse = httpClient.execute(httpPost);

			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
			// Only the first line of the body is read; the result is null for an empty body and ""
			// if execute or the read throws.
			retVal = reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retVal;
	}
}
