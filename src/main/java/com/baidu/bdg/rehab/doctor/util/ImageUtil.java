/*
 * JPEG helpers built on BitmapFactory and Bitmap.compress. getCompressBitmap decodes in two
 * passes: bounds only first, then a sampled decode followed by an exact scale. The path overload
 * of doSavePhoto runs it with the 1920 px limit and hands the bitmap to the bitmap overload, which
 * writes the file. doCopyImage copies bytes unchanged, and getBitmapOptions reads only a stream's
 * header. Failures come back as null or false, never as a thrown exception.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saving, shrinking and copying the pictures sent in chat.
 */
public class ImageUtil {

    /**
     * Longest edge of a picture saved from a path; bigger pictures are decoded at a smaller
     * sample size.
     */
    private static final int MAX_SAVE_EDGE = 1920;

    /**
     * A new JPEG file name from the current time, e.g. "IMG_20160308_140501_123.jpg".
     */
    public static String getPhotoFileName() {
        // The quoted 'IMG' is literal text in the pattern. The milliseconds (SSS) make names
        // created in the same second differ.
        return AppUtils.formatTime(System.currentTimeMillis(), "'IMG'_yyyyMMdd_HHmmss_SSS") + ".jpg";
    }

    /**
     * Decodes the picture at srcPath (shrunk so that its longest edge is at most 1920 px) and
     * saves it as JPEG of the given quality into dir/fileName. Returns the file name, or null
     * when the picture cannot be read or written.
     */
    public static String doSavePhoto(Context context, String srcPath, int quality, String dir, String fileName) {
        // This overload owns the bitmap it decodes and recycles it after saving. The bitmap
        // overload leaves its argument for the caller to recycle.
        Bitmap bitmap = getCompressBitmap(srcPath, MAX_SAVE_EDGE);
        if (bitmap == null) {
            return null;
        }
        String result = doSavePhoto(context, bitmap, quality, dir, fileName);
        bitmap.recycle();
        return result;
    }

    /**
     * Saves the bitmap as JPEG of the given quality into dir/fileName, making dir when missing.
     * Returns the file name, or null when bitmap is null or the file cannot be written.
     */
    public static String doSavePhoto(Context context, Bitmap bitmap, int quality, String dir, String fileName) {
        if (bitmap == null) {
            return null;
        }
        File folder = new File(dir);
        // A folder that cannot be created ends the save with null before any stream is opened.
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        OutputStream out = null;
        try {
            // An existing file with the same name is overwritten.
            out = new FileOutputStream(new File(folder, fileName));
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                return null;
            }
            out.flush();
            // The finally block still closes the stream after this return.
            return fileName;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Decodes the picture at path so that its longest edge is at most maxEdge px: first with a
     * power-of-two inSampleSize, then scaled down the rest of the way. Null when it cannot be
     * decoded.
     */
    public static Bitmap getCompressBitmap(String path, int maxEdge) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Missing or unreadable files leave non-positive sizes, so they return null here.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int edge = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Doubles while half of the current sample still reaches maxEdge, so the decoded edge
        // stays at or above maxEdge. For example, with edge 4000 and maxEdge 1280: 4000/2 = 2000
        // passes, 4000/4 = 1000 fails, so sampleSize stays 2.
        while (edge / (sampleSize * 2) >= maxEdge) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        // The sampled decode may already fit, for example a 1000 px picture with sampleSize 1. No
        // copy is made then.
        if (longest <= maxEdge) {
            return bitmap;
        }
        // Continuing the example, a 2000x1500 decode gets scale 1280/2000 = 0.64 and becomes
        // 1280x960.
        float scale = (float) maxEdge / longest;
        // Math.max(1, …) keeps a very thin picture from rounding a side to 0, which
        // createScaledBitmap rejects.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
        // createScaledBitmap can return the same object when the size is unchanged, so the source
        // is recycled only when a new bitmap came back.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Copies the file at srcPath to dstPath, making the destination folder when missing. False
     * when the source is missing or the copy fails.
     */
    public static boolean doCopyImage(String srcPath, String dstPath) {
        File src = new File(srcPath);
        // isFile is false both for a missing path and for a directory.
        if (!src.isFile()) {
            return false;
        }
        File dst = new File(dstPath);
        File parent = dst.getParentFile();
        // A dstPath with no folder part has a null parent and skips folder creation.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // Any existing destination file is truncated.
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The streams are closed one by one, and closeQuietly catches its own failure, so the
            // second close always runs.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Reads only the picture's size and type from the stream (outWidth, outHeight, outMimeType);
     * outWidth is -1 when it is no picture.
     */
    public static BitmapFactory.Options getBitmapOptions(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads from the stream and leaves it open. The caller closes it and should not rely on
        // its position afterwards.
        BitmapFactory.decodeStream(inputStream, null, options);
        return options;
    }

    /**
     * Swallows close failures so cleanup in a finally block never replaces the method's result.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
