/*
 * Date helpers built on AppUtils.formatTime and Calendar. One formats a millisecond time by
 * pattern; the others turn Calendar's Sunday-first DAY_OF_WEEK into a Monday-first number or into
 * a name from a resource array.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.content.Context;

import com.baidu.bdg.rehab.doctor.R;

import java.util.Calendar;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * Date and time to the minute, e.g. "2016-03-08 14:05".
     */
    public static String formatTimeMM(long time) {
        return formatDateTime(time, "yyyy-MM-dd HH:mm");
    }

    /**
     * Formats the time in milliseconds with the given SimpleDateFormat pattern.
     */
    public static String formatDateTime(long time, String pattern) {
        return AppUtils.formatTime(time, pattern);
    }

    /**
     * Today's weekday numbered Monday=1 to Sunday=7.
     */
    public static int getWeek() {
        // Uses the default time zone and locale through Calendar.getInstance. For example,
        // Wednesday is 4 in Calendar and 3 here, and Sunday (1) becomes 7.
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday=1 .. Saturday=7.
        return dayOfWeek == Calendar.SUNDAY ? 7 : dayOfWeek - 1;
    }

    /**
     * The weekday name of the time, from R.array.week (ordered Sunday first, as Calendar's
     * DAY_OF_WEEK).
     */
    public static String getWeek(Context context, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        String[] weeks = context.getResources().getStringArray(R.array.week);
        // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives indexes 0 to 6. R.array.week
        // therefore needs at least seven entries.
        return weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }
}
