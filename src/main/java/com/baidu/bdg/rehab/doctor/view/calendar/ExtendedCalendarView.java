/*
 * The shown month lives in mMonth, always the 1st at midnight; the previous and next buttons move
 * it and call rebuildCalendar, which retitles the header, redraws the grid and reports the month.
 * The adapter computes every cell from mMonth when asked, so changing mMonth and calling
 * notifyDataSetChanged is all a redraw needs. Marks come from a caller-owned list of Day that is
 * checked cell by cell, and setDaysData does not redraw, so refreshCalendar must follow it. The
 * chosen day is kept as a Date and compared with equals, which works because every date here is
 * cut to midnight.
 */
package com.baidu.bdg.rehab.doctor.view.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Month calendar: a header with the month and previous/next buttons over a grid of the week's day
 * names and the month's days. Days given by setDaysData are marked, today is framed and the
 * tapped day is highlighted. Each month shown (rebuildCalendar, previous, next) is reported to the
 * OnMonthChangedListener as "yyyyMM".
 */
public class ExtendedCalendarView extends LinearLayout {

    public interface OnMonthChangedListener {
        void onMonthChanged(String month);
    }

    public interface OnDaySelectedListener {
        void onDaySelected(Date day);
    }

    private static final String[] WEEK_NAMES = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int TYPE_WEEK = 0;
    private static final int TYPE_DAY = 1;

    public OnDaySelectedListener mDaySelectedListener;
    private OnMonthChangedListener mMonthChangedListener;

    // First day of the month shown, at midnight.
    private Calendar mMonth;
    private Calendar mToday;
    // Today at midnight until a day is tapped.
    private Date mClickedDate;
    private ArrayList<Day> mDaysData = new ArrayList<Day>();
    private SimpleDateFormat mMonthFormat = new SimpleDateFormat("yyyyMM");

    private TextView mMonthText;
    private CalendarAdapter mAdapter;

    public ExtendedCalendarView(Context context) {
        super(context);
        init();
    }

    public ExtendedCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExtendedCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.search_calendar, this, true);

        // Cut to midnight so that dates from the adapter, which are also at midnight, compare
        // equal to today with equals.
        mToday = Calendar.getInstance();
        mToday.set(Calendar.HOUR_OF_DAY, 0);
        mToday.set(Calendar.MINUTE, 0);
        mToday.set(Calendar.SECOND, 0);
        mToday.set(Calendar.MILLISECOND, 0);
        mClickedDate = mToday.getTime();
        mMonth = (Calendar) mToday.clone();
        // Keeping the day at 1 means adding months never clamps, as it would when moving from the
        // 31st into a 30-day month.
        mMonth.set(Calendar.DAY_OF_MONTH, 1);

        mMonthText = (TextView) findViewById(R.id.tv_calendar_month);
        findViewById(R.id.layout_calendar_pre).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMonth.add(Calendar.MONTH, -1);
                rebuildCalendar();
            }
        });
        findViewById(R.id.layout_calendar_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMonth.add(Calendar.MONTH, 1);
                rebuildCalendar();
            }
        });

        GridView gridView = (GridView) findViewById(R.id.gv_calendar);
        mAdapter = new CalendarAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Name and blank cells give null and are ignored here; isEnabled already disables
                // them.
                Date date = mAdapter.getItem(position);
                if (date == null) {
                    return;
                }
                mClickedDate = date;
                // Redraws so that the old selection loses its highlight and the new one gains it.
                mAdapter.notifyDataSetChanged();
                if (mDaySelectedListener != null) {
                    mDaySelectedListener.onDaySelected(date);
                }
            }
        });
        // The header is set here, but the month is not reported; the first report comes from a
        // call to rebuildCalendar.
        showMonthTitle();
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        mMonthChangedListener = listener;
    }

    public void setOnDaySelectedListener(OnDaySelectedListener listener) {
        mDaySelectedListener = listener;
    }

    /**
     * The day last tapped, or today at midnight before any tap.
     */
    public Date getClickedDate() {
        return mClickedDate;
    }

    /**
     * The days to mark; month 0-based.
     */
    public void setDaysData(ArrayList<Day> days) {
        // The list is kept as given, not copied, and nothing is redrawn; call refreshCalendar
        // after this.
        mDaysData = days;
    }

    /**
     * Redraws the days with the current marks.
     */
    public void refreshCalendar() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the current month again and reports it to the OnMonthChangedListener.
     */
    public void rebuildCalendar() {
        showMonthTitle();
        mAdapter.notifyDataSetChanged();
        if (mMonthChangedListener != null) {
            // Formats as yyyyMM, so a month index of 2 gives the year's four digits followed by
            // 03.
            mMonthChangedListener.onMonthChanged(mMonthFormat.format(mMonth.getTime()));
        }
    }

    private void showMonthTitle() {
        // Adds 1 because Calendar months count from 0.
        mMonthText.setText(mMonth.get(Calendar.YEAR) + "年" + (mMonth.get(Calendar.MONTH) + 1) + "月");
    }

    private boolean isMarked(Calendar day) {
        // A linear scan over the list; a null list marks nothing.
        if (mDaysData == null) {
            return false;
        }
        for (Day d : mDaysData) {
            if (d.isDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seven day names, then blank cells up to the weekday of the 1st, then the month's days.
     */
    private class CalendarAdapter extends BaseAdapter {

        private int getOffset() {
            // Seven name cells plus one blank for each weekday before the 1st; Sunday is the first
            // column, so a month starting on a Wednesday gives 7 + 4 - 1 = 10.
            return 7 + mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        }

        @Override
        public int getCount() {
            // For that month with 31 days this is 41 cells.
            return getOffset() + mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        /**
         * The date of a day cell at midnight, null for names and blanks.
         */
        @Override
        public Date getItem(int position) {
            // Cell 10 of that month maps to day 1; any cell before it gives a day below 1 and
            // returns null.
            int day = position - getOffset() + 1;
            if (day < 1) {
                return null;
            }
            Calendar c = (Calendar) mMonth.clone();
            c.set(Calendar.DAY_OF_MONTH, day);
            return c.getTime();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Blank cells share the day type, so their views can be reused for days and back
            // again.
            return position < 7 ? TYPE_WEEK : TYPE_DAY;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position) != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The two view types keep convertView the same layout as the cell being drawn.
            if (position < 7) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.search_calendar_day_of_week, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.tv_dayweek)).setText(WEEK_NAMES[position]);
                return convertView;
            }
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_calendar_day_view, parent, false);
            }
            TextView dayText = (TextView) convertView.findViewById(R.id.tv_dayview);
            View dayLayout = convertView.findViewById(R.id.layout_dayview);
            View todayFrame = convertView.findViewById(R.id.today_frame);
            View hasAppointment = convertView.findViewById(R.id.has_appointment);
            Date date = getItem(position);
            if (date == null) {
                // Every part is reset because a reused view may still show an earlier day's text
                // and marks.
                dayText.setText("");
                dayLayout.setBackgroundColor(Color.TRANSPARENT);
                todayFrame.setVisibility(View.INVISIBLE);
                hasAppointment.setVisibility(View.INVISIBLE);
                return convertView;
            }
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            dayText.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
            // equals compares exact milliseconds, so the match relies on both dates being at
            // midnight.
            boolean selected = date.equals(mClickedDate);
            dayLayout.setBackgroundColor(selected ? Color.parseColor("#3F8EF0") : Color.TRANSPARENT);
            dayText.setTextColor(selected ? Color.WHITE : Color.parseColor("#333333"));
            // Frames today by the same midnight comparison, against the date fixed in init.
            todayFrame.setVisibility(date.equals(mToday.getTime()) ? View.VISIBLE : View.INVISIBLE);
            hasAppointment.setVisibility(isMarked(c) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
