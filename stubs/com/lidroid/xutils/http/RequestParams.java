/*
 * Stand-in for the xUtils library, written from this app's calls: the headers and body fields of
 * one request. Without a file the body is a UTF-8 form; with any file it is multipart/form-data.
 */
package com.lidroid.xutils.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final List<Header> mHeaders = new ArrayList<Header>();

    // Body fields in the order they were added; a value is a String or a File.
    private final List<String> mBodyNames = new ArrayList<String>();
    private final List<Object> mBodyValues = new ArrayList<Object>();

    private boolean mHasFile;

    public void addHeader(String name, String value) {
        mHeaders.add(new BasicHeader(name, value));
    }

    public void addBodyParameter(String name, String value) {
        mBodyNames.add(name);
        mBodyValues.add(value);
    }

    public void addBodyParameter(String name, File file) {
        mBodyNames.add(name);
        mBodyValues.add(file);
        mHasFile = true;
    }

    public List<Header> getHeaders() {
        return mHeaders;
    }

    /**
     * The body of a POST: a UTF-8 form, or multipart when a file was added (a null text value
     * goes as an empty field there).
     */
    public HttpEntity getEntity() {
        if (mHasFile) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.setCharset(UTF_8);
            ContentType textType = ContentType.create("text/plain", UTF_8);
            for (int i = 0; i < mBodyNames.size(); i++) {
                Object value = mBodyValues.get(i);
                if (value instanceof File) {
                    File file = (File) value;
                    builder.addBinaryBody(mBodyNames.get(i), file, ContentType.DEFAULT_BINARY, file.getName());
                } else {
                    builder.addTextBody(mBodyNames.get(i), value != null ? (String) value : "", textType);
                }
            }
            return builder.build();
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = 0; i < mBodyNames.size(); i++) {
            pairs.add(new BasicNameValuePair(mBodyNames.get(i), (String) mBodyValues.get(i)));
        }
        return new UrlEncodedFormEntity(pairs, UTF_8);
    }
}
