/*
 * Computes both picture folders when the class is first loaded. They share getBaseDir, which takes
 * getExternalFilesDir(null) and falls back to getFilesDir when that returns null.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.content.Context;

import com.baidu.bdg.rehab.doctor.DoctorApplication;

import java.io.File;

/**
 * Folders for the chat pictures: full images and their thumbnails, without a trailing slash.
 * They lie in the app's own external files folder (its internal files folder when there is no
 * external storage). Read after DoctorApplication.onCreate.
 */
public class Constant {

    /**
     * Static initializers run on first access to Constant, so DoctorApplication.getContext must
     * already return a context by then.
     */
    public static final String IMAGE_DIR = getBaseDir() + "/image";

    public static final String THUMBNAIL_DIR = getBaseDir() + "/thumbnail";

    private static String getBaseDir() {
        Context context = DoctorApplication.getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
