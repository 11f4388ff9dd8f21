/*
 * Bounds a picture's size with ImageUtil.getCompressBitmap, then writes it with
 * ImageUtil.doSavePhoto into a "compress" folder under the cache directory. If either step fails
 * it returns the original path, so callers always get a path back.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Shrinks a local picture before it is uploaded.
 */
public class ImageCompressUtil {

    // 上传图片的最长边
    private static final int MAX_EDGE = 1280;
    // JPEG 压缩质量
    private static final int QUALITY = 80;

    /**
     * Decodes srcPath with its longest edge at most 1280 px and writes it as JPEG (quality 80) into
     * the app's cache folder, under targetName prefixed with a key of the source path, so that
     * pictures compressed with the same targetName do not overwrite each other. Returns the path of
     * the compressed file, or srcPath itself when the picture cannot be decoded or written.
     */
    public static String compressImage(Context context, String srcPath, String targetName) {
        Bitmap bitmap = ImageUtil.getCompressBitmap(srcPath, MAX_EDGE);
        if (bitmap == null) {
            return srcPath;
        }
        File dir = new File(context.getCacheDir(), "compress");
        // The prefix is String.hashCode of the path in hex. A hash of 255 with targetName "a.jpg"
        // gives "ff_a.jpg"; a negative hash prints as eight hex digits.
        String fileName = Integer.toHexString(srcPath.hashCode()) + "_" + targetName;
        String saved = ImageUtil.doSavePhoto(context, bitmap, QUALITY, dir.getAbsolutePath(), fileName);
        // Recycled right after saving, since the bitmap overload of doSavePhoto leaves that to the
        // caller.
        bitmap.recycle();
        if (saved == null) {
            return srcPath;
        }
        // doSavePhoto returns only the file name, so it is joined back onto the folder.
        return new File(dir, saved).getAbsolutePath();
    }
}
