/*
 * Stand-in for the xUtils library, written from this app's calls: shows pictures in ImageViews by
 * handing them on to Picasso. A picture fetched over http is first written to a disk cache (the
 * app's cache folder, "xBitmapCache"), where getBitmapFileFromDiskCache finds it again.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Pictures are loaded through Picasso in this stub, not through xUtils' own loader with its memory
 * and disk caches.
 */
public class BitmapUtils {

    private static final String CACHE_DIR_NAME = "xBitmapCache";

    private static final int TIMEOUT = 15000;

    // One Picasso for the application, with the disk-caching downloader.
    private static Context sAppContext;
    private static Picasso sPicasso;

    private final File mCacheDir;

    private final Picasso mPicasso;

    public BitmapUtils(Context context) {
        mCacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        mPicasso = picassoFor(context.getApplicationContext(), mCacheDir);
    }

    private static synchronized Picasso picassoFor(Context appContext, File cacheDir) {
        if (sPicasso == null || sAppContext != appContext) {
            sAppContext = appContext;
            sPicasso = new Picasso.Builder(appContext).downloader(new DiskCacheDownloader(cacheDir)).build();
        }
        return sPicasso;
    }

    public void display(View container, String uri) {
        display(container, uri, null);
    }

    /**
     * Loads uri (an http url, a file:// or content:// uri, or a plain file path) into container,
     * which must be an ImageView. An empty uri clears the view.
     */
    public void display(View container, String uri, BitmapDisplayConfig displayConfig) {
        // This stub ignores a view that is not an ImageView, unlike xUtils, which sets the picture
        // as that view's background.
        if (!(container instanceof ImageView)) {
            return;
        }
        RequestCreator request;
        if (TextUtils.isEmpty(uri)) {
            request = mPicasso.load((String) null);
        } else if (Uri.parse(uri).getScheme() == null) {
            request = mPicasso.load(new File(uri));
        } else {
            request = mPicasso.load(uri);
        }
        // Only the max size of displayConfig is used here; its loading and failure drawables and
        // its animation are ignored, unlike in xUtils.
        BitmapSize maxSize = displayConfig != null ? displayConfig.getBitmapMaxSize() : null;
        if (maxSize != null && maxSize.getWidth() > 0 && maxSize.getHeight() > 0) {
            request.resize(maxSize.getWidth(), maxSize.getHeight()).centerInside().onlyScaleDown();
        }
        request.into((ImageView) container);
    }

    /**
     * The cached original of a picture fetched over http by display, or null when it has not
     * been fetched.
     */
    public File getBitmapFileFromDiskCache(String uri) {
        File file = cacheFile(mCacheDir, uri);
        return file.isFile() ? file : null;
    }

    private static File cacheFile(File cacheDir, String uri) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(uri.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(cacheDir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Picasso's source for http(s) pictures: the cached file when there is one, else the picture
     * fetched and written to the cache first.
     */
    private static class DiskCacheDownloader implements Downloader {

        private final File mCacheDir;

        DiskCacheDownloader(File cacheDir) {
            mCacheDir = cacheDir;
        }

        @Override
        public Response load(Uri uri, int networkPolicy) throws IOException {
            File file = cacheFile(mCacheDir, uri.toString());
            boolean cached = file.isFile();
            if (!cached) {
                fetch(uri.toString(), file, networkPolicy);
            }
            return new Response(new FileInputStream(file), cached, file.length());
        }

        private void fetch(String url, File file, int networkPolicy) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try {
                int code = connection.getResponseCode();
                if (code >= 300) {
                    throw new ResponseException(code + " " + connection.getResponseMessage(), networkPolicy, code);
                }
                mCacheDir.mkdirs();
                // Written under a temporary name of its own, so a broken or parallel fetch leaves
                // no half file under the cache name.
                File part = File.createTempFile(file.getName(), ".part", mCacheDir);
                InputStream in = connection.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                if (!part.renameTo(file)) {
                    part.delete();
                    throw new IOException("cannot write " + file);
                }
            } finally {
                connection.disconnect();
            }
        }

        @Override
        public void shutdown() {
        }
    }
}
