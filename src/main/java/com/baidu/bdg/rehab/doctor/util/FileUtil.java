/*
 * File helpers. copy() checks free space on external storage before streaming, delete() checks
 * existence, two methods split a name at its last dot, and thumbnailFileExist() checks for a file
 * of the same base name in Constant.THUMBNAIL_DIR.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作类
 * 
 */
public class FileUtil {

    /**
     * Appended after "@" in thumbnailFileExist and removed again by the split there.
     */
    private static final int THUMBNAIL = 2;

    /**
     * 拷贝文件
     * 
     * @param source
     * @param dest
     * @return
     */
    public static boolean copy(File source, File dest) {
        // 判断文件是否存在
        if (!source.exists()) {
            return false;
        }
        // 判断存储空间是否足够
        String sdStatus = Environment.getExternalStorageState();
        // Free space is measured on external storage whatever dest is, and the copy fails when
        // storage is not mounted. Example: 1000 available blocks of 4096 bytes allow a source of
        // up to 4,096,000 bytes.
        if (sdStatus != null && sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize = statFs.getBlockSize();
            long blocks = statFs.getAvailableBlocks();

            long availableSpare = blocks * blockSize;
            if (availableSpare < source.length()) {
                return false;
            }
        } else {
            return false;
        }

        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            inStream = new BufferedInputStream(new FileInputStream(source));
            outStream = new BufferedOutputStream(new FileOutputStream(dest));
            byte[] buffer = new byte[256];

            int bytesRead;
            while ((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
            outStream.flush();
            // The finally block still runs. If a close fails, its return false replaces this true.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The output is closed first, and if it throws, the input stream is left unclosed.
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * 删除文件
     * 
     * @param file
     * @return
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        return file.delete();
    }

    /**
     * Text after the last dot: "a.tar.gz" gives "gz". A name with no dot, or an empty or null
     * name, gives null.
     */
    public static String getFileType(String mFileName) {
        String fileType = null;
        if (!TextUtils.isEmpty(mFileName)) {
            int lastIndex = mFileName.lastIndexOf(".");
            if (lastIndex != -1) {
                fileType = mFileName.substring(lastIndex + 1);
            }
        }
        return fileType;
    }

    /**
     * Text before the last dot: "a.tar.gz" gives "a.tar", and names without a dot give null.
     */
    public static String getFileName(String mFileName) {
        String fileName = null;
        if (!TextUtils.isEmpty(mFileName)) {
            int lastIndex = mFileName.lastIndexOf(".");
            if (lastIndex != -1) {
                fileName = mFileName.substring(0, lastIndex);
            }
        }
        return fileName;
    }

    public static boolean thumbnailFileExist(String fileName) {
        boolean ret = false;
        String tempName = fileName;
        if (!TextUtils.isEmpty(tempName)) {
            // Adding "@2" and splitting on "@" yields the part before the first "@". So "pic.jpg"
            // stays "pic.jpg" and "img@x" becomes "img".
            String temp = tempName + "@" + THUMBNAIL;

            String thumbnail[] = temp.split("@");
            String baseName = thumbnail[0];
            String thumbFileName = Constant.THUMBNAIL_DIR + "/" + baseName;
            File file = new File(thumbFileName);
            if (file.exists()) {
                ret = true;
            }
        }
        return ret;
    }
}
