/*
 * A single ImageUtils is created by the holder class on the first getInstance() call, wrapping a
 * BitmapUtils built from the application context. display() forwards to it.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.view.View;

import com.baidu.bdg.rehab.doctor.DoctorApplication;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public class ImageUtils {

    protected BitmapUtils bitmapUtils;

    public void display(View container, String uri, BitmapDisplayConfig displayConfig) {
        bitmapUtils.display(container, uri, displayConfig);
    }

    public static ImageUtils getInstance() {
        return ImageUtilsCreator.M_INSTANCE;
    }

    private ImageUtils() {
        bitmapUtils = new BitmapUtils(DoctorApplication.getContext());
    }

    private static class ImageUtilsCreator {
        private static final ImageUtils M_INSTANCE = new ImageUtils();
    }
}
