/*
 * Stand-in for the xUtils library, written from this app's calls: real HTTP through Apache
 * HttpClient. Requests run on background threads; their callbacks run on the main thread. The
 * client keeps the cookies that answers set and sends them again on later requests.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

    private static final int THREAD_COUNT = 3;

    private static final long LOADING_INTERVAL = 300;

    private final DefaultHttpClient mHttpClient;

    private final ExecutorService mExecutor;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public HttpUtils(int timeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        // Plain http only: no SSL socket factory is needed to reach the app's server.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme on port 80 is registered, so an https url fails here, unlike
        // xUtils, which also registers https on port 443.
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);
        connectionManager.setMaxTotal(THREAD_COUNT);
        connectionManager.setDefaultMaxPerRoute(THREAD_COUNT);
        mHttpClient = new DefaultHttpClient(connectionManager, params);
        // A 301 or 302 is followed, for a POST too (as a GET of the new location).
        mHttpClient.setRedirectStrategy(new LaxRedirectStrategy());
        mExecutor = Executors.newFixedThreadPool(THREAD_COUNT, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "HttpUtils");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Unlike xUtils, which keeps GET answers in a memory cache for the given number of
     * milliseconds, this call does nothing.
     */
    public void configCurrentHttpCacheExpiry(long currRequestExpiry) {
        // Nothing to set: every request is sent to the server, none is answered from a cache.
    }

    /**
     * The client every request goes through; its cookie store holds the cookies the answers set.
     */
    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    /**
     * Sends the request in the background. A GET goes to url as given (body fields are not
     * sent); a POST carries params' body. The answer's body reaches callBack.onSuccess as a
     * String; a failed request or an error status reaches onFailure.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                         final RequestCallBack<T> callBack) {
        // Unlike xUtils, no handle is returned for cancelling the request, callBack.onStart is
        // never called, and a failed request is not retried; xUtils returns an HttpHandler, calls
        // onStart on the main thread first and retries by default.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpUriRequest request;
                if (method == HttpRequest.HttpMethod.POST) {
                    HttpPost post = new HttpPost(url);
                    if (params != null) {
                        post.setEntity(params.getEntity());
                    }
                    request = post;
                } else {
                    request = new HttpGet(url);
                }
                if (params != null) {
                    for (Header header : params.getHeaders()) {
                        request.addHeader(header);
                    }
                }
                try {
                    HttpEntity entity = execute(request);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    readEntity(entity, body, callBack);
                    Charset charset = ContentType.getOrDefault(entity).getCharset();
                    String text = new String(body.toByteArray(), charset != null ? charset : Charset.forName("UTF-8"));
                    postSuccess(callBack, (T) text);
                } catch (HttpException e) {
                    postFailure(callBack, e);
                } catch (Exception e) {
                    postFailure(callBack, new HttpException(e));
                }
            }
        });
    }

    /**
     * Fetches url in the background and writes the answer's body to the file target; the file
     * reaches callBack.onSuccess.
     */
    public void download(final String url, final String target, final RequestCallBack<File> callBack) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(target);
                try {
                    HttpEntity entity = execute(new HttpGet(url));
                    File dir = file.getParentFile();
                    if (dir != null) {
                        dir.mkdirs();
                    }
                    OutputStream out = new FileOutputStream(file);
                    try {
                        readEntity(entity, out, callBack);
                    } finally {
                        out.close();
                    }
                    postSuccess(callBack, file);
                } catch (HttpException e) {
                    postFailure(callBack, e);
                } catch (Exception e) {
                    postFailure(callBack, new HttpException(e));
                }
            }
        });
    }

    /**
     * Runs the request; an answer with status 300 or above (after redirects) is an HttpException.
     */
    private HttpEntity execute(HttpUriRequest request) throws IOException, HttpException {
        HttpResponse response = mHttpClient.execute(request);
        StatusLine status = response.getStatusLine();
        if (status.getStatusCode() >= 300) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new HttpException(status.getStatusCode() + " " + status.getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            throw new HttpException("empty answer from " + request.getURI());
        }
        return entity;
    }

    private void readEntity(HttpEntity entity, OutputStream out, RequestCallBack<?> callBack) throws IOException {
        long total = entity.getContentLength();
        long current = 0;
        long lastPost = 0;
        InputStream in = entity.getContent();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                current += count;
                long now = System.currentTimeMillis();
                if (now - lastPost >= LOADING_INTERVAL) {
                    lastPost = now;
                    postLoading(callBack, total, current);
                }
            }
        } finally {
            in.close();
        }
        postLoading(callBack, total, current);
    }

    private void postLoading(final RequestCallBack<?> callBack, final long total, final long current) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // isUploading is always false because only answer bodies are read here; xUtils
                // also reports the upload of a POST body, passing true.
                callBack.onLoading(total, current, false);
            }
        });
    }

    private <T> void postSuccess(final RequestCallBack<T> callBack, final T result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(new ResponseInfo<T>(result));
            }
        });
    }

    private void postFailure(final RequestCallBack<?> callBack, final HttpException error) {
        final String msg = error.getMessage();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }
}
