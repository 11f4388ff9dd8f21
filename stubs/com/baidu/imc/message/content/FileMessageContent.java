/*
 * Stand-in for the file part of the IM SDK's picture and voice contents, written from this app's
 * calls (util/MessageUtil.java: file name, path and upload listener).
 */
package com.baidu.imc.message.content;

import android.os.Handler;
import android.os.Looper;

import com.baidu.imc.listener.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sending a message uploads its file contents into the service's file directory. The peer's copy
 * of the content then names the uploaded file (getFileName, getFilePath); the sender's keeps
 * its own path and its upload listener gets the uploaded file's "file://" URL.
 */
public abstract class FileMessageContent implements IMMessageContent, Cloneable {

    /**
     * Given to onError when the file can't be read or copied.
     */
    public static final int ERROR_FILE = -1;

    private static final AtomicInteger sUploadSeq = new AtomicInteger();

    private String mFileName;
    private String mFilePath;
    private File mUploaded;
    private int mFileSize;
    private ProgressListener<String> mUploadListener;

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Also takes the file's size (0 when it does not exist).
     */
    public void setFilePath(String filePath) {
        mFilePath = filePath;
        mFileSize = (int) new File(filePath).length();
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getFileSize() {
        return mFileSize;
    }

    public void setFileUploadListener(ProgressListener<String> listener) {
        mUploadListener = listener;
    }

    /**
     * Copies the file into dir under a new name, reporting to the upload listener on the main
     * thread. Returns false when the file can't be read or copied.
     */
    public boolean upload(File dir) {
        File target = new File(dir, System.currentTimeMillis() + "_" + sUploadSeq.incrementAndGet() + "_"
                + mFileName);
        File source = new File(mFilePath == null ? "" : mFilePath);
        long total = source.length();
        long done = 0;
        InputStream in = null;
        OutputStream out = null;
        try {
            dir.mkdirs();
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                final float progress = total > 0 ? (float) done / total : 1f;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUploadListener != null) {
                            mUploadListener.onProgress(progress);
                        }
                    }
                });
            }
        } catch (final IOException e) {
            target.delete();
            post(new Runnable() {
                @Override
                public void run() {
                    if (mUploadListener != null) {
                        mUploadListener.onError(ERROR_FILE, "文件无法上传: " + e.getMessage());
                    }
                }
            });
            return false;
        } finally {
            close(in);
            close(out);
        }
        mUploaded = target;
        final String url = "file://" + target.getAbsolutePath();
        post(new Runnable() {
            @Override
            public void run() {
                if (mUploadListener != null) {
                    mUploadListener.onSuccess(url);
                }
            }
        });
        return true;
    }

    /**
     * The peer's copy: the uploaded file's name and path, and no listener.
     */
    public FileMessageContent copyForAddressee() {
        FileMessageContent copy;
        try {
            copy = (FileMessageContent) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        copy.mFileName = mUploaded.getName();
        copy.mFilePath = mUploaded.getAbsolutePath();
        copy.mUploadListener = null;
        return copy;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
