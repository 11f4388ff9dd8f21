/*
 * Holds one year, month and day and compares itself with a date for the calendar's marks; the
 * constructor takes day, then year, then month, while isDate takes year, month, day.
 */
package com.baidu.bdg.rehab.doctor.view.calendar;

import android.content.Context;

/**
 * A date that ExtendedCalendarView marks (a day with follow-up patients). month is 0-based, as
 * in java.util.Calendar.
 */
public class Day {

    private int mDay;
    private int mYear;
    private int mMonth;

    public Day(Context context, int day, int year, int month) {
        mDay = day;
        mYear = year;
        mMonth = month;
    }

    /**
     * True when this is the given date (month 0-based).
     */
    public boolean isDate(int year, int month, int day) {
        return mYear == year && mMonth == month && mDay == day;
    }
}
