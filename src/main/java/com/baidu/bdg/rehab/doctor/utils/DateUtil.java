/*
 * Keeps the reminder code's date calls inside this package while handing every call unchanged to
 * util.DateUtil, so that both sides format times and weekday names in exactly one way.
 */
package com.baidu.bdg.rehab.doctor.utils;

import android.content.Context;

/**
 * The reminder code's date helpers. They hand on to util.DateUtil, so that the weekday names
 * stored by one and compared by the other (DBProvider) are the same.
 */
public class DateUtil {

    public static String formatDateTime(long time, String pattern) {
        return com.baidu.bdg.rehab.doctor.util.DateUtil.formatDateTime(time, pattern);
    }

    public static String getWeek(Context context, long time) {
        return com.baidu.bdg.rehab.doctor.util.DateUtil.getWeek(context, time);
    }
}
