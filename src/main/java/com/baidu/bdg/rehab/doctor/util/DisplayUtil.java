/*
 * Caches the display density in a static field so dip2px needs no Context. Until init runs, the
 * density is 1.0 and dp equals px.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen density for dp/px conversions, read once in DoctorApplication.onCreate.
 */
public class DisplayUtil {

    private static float mDensity = 1.0f;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDensity = metrics.density;
    }

    /**
     * dp to px, rounded to the nearest pixel.
     */
    public static int dip2px(float dpValue) {
        // For example, 3.3 dp at density 2.0 gives 6.6 + 0.5 = 7.1, which the cast truncates to 7.
        return (int) (dpValue * mDensity + 0.5f);
    }
}
