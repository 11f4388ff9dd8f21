/*
 * Gives DownloadService one folder path for the update package, preferring the app's external
 * storage and making the folder when it is missing.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.content.Context;

import com.baidu.bdg.rehab.doctor.DoctorApplication;

import java.io.File;

/**
 * Where DownloadService keeps the downloaded update package.
 */
public class UpgradePath {

    /**
     * The "upgrade" folder in the app's external files folder (its internal files folder when there
     * is no external storage), ending in "/". The folder is created when missing.
     */
    public static String getUpgradePath() {
        Context context = DoctorApplication.getContext();
        File dir = context.getExternalFilesDir("upgrade");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "upgrade");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The trailing slash lets callers append a file name directly.
        return dir.getAbsolutePath() + "/";
    }
}
