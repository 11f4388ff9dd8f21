/*
 * Shows a month grid of days, marking those with reminders, and under it the reminders of one
 * selected day. mSelectedDay is the one piece of state everything follows: onCreate and
 * onActivityResult may move it to a reminder's alarm time, the month buttons move it to the 1st of
 * another month, and a grid tap moves it to that day. refreshView derives the shown month from it
 * and rebuilds the grid cells. It then calls showSelectedDay, which reloads the day's reminders
 * from ClockMgr and redraws the highlight. onResume always runs refreshView, so any change made
 * before it is drawn there.
 */
package com.baidu.bdg.rehab.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.bdg.rehab.doctor.data.Clock;
import com.baidu.bdg.rehab.doctor.util.AppUtils;
import com.baidu.bdg.rehab.doctor.util.Const;
import com.baidu.bdg.rehab.doctor.utils.ClockMgr;
import com.baidu.bdg.rehab.doctor.utils.DateUtil;
import com.baidu.bdg.rehab.doctor.utils.ScheduleUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 提醒日历：按月显示有提醒的日期，点击某天列出当天的提醒，语音按钮新建提醒。
 * 从PreviewNoticeActivity进入时（key为come_from_previewactivity），选中刚建立的提醒所在的那一天。
 */
public class CalendarActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for PreviewNoticeActivity; onActivityResult checks it so that only that
     * screen's result moves the selection.
     */
    private static final int REQUEST_VOICE_NOTICE = 1;

    private Context mContext;
    private TextView mCurrentMonth;
    private ListView mClockListView;
    private View mNoNotice;
    private DayAdapter mDayAdapter;
    private ClockAdapter mClockAdapter;
    // Always a day of the shown month.
    private Calendar mSelectedDay;
    /**
     * Shared with ClockAdapter, which reads this same list object, so it is cleared and refilled
     * in place rather than replaced.
     */
    private List<Clock> mClockList = new ArrayList<Clock>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);
        mContext = this;
        // Defaults to now, so the calendar opens on today's month unless a reminder's time
        // replaces it just below.
        mSelectedDay = Calendar.getInstance();
        Intent intent = getIntent();
        if (intent != null && "come_from_previewactivity".equals(intent.getStringExtra("key"))) {
            Clock clock = (Clock) intent.getSerializableExtra("clock");
            if (clock != null) {
                // alarmTime is read as epoch milliseconds and keeps its time of day; the grid
                // matches days through AppUtils.isSameDay, so the hour does not affect the
                // highlight.
                mSelectedDay.setTimeInMillis(clock.alarmTime);
            }
        }

        mCurrentMonth = (TextView) findViewById(R.id.currentMonth);
        findViewById(R.id.prevMonth).setOnClickListener(this);
        findViewById(R.id.nextMonth).setOnClickListener(this);
        findViewById(R.id.calendar_voice_bt).setOnClickListener(this);
        mNoNotice = findViewById(R.id.no_notice);

        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
        // Inflated with the flipper as parent only for its layout params and then attached by
        // addView, so there is a single grid whose cells are swapped for each month.
        GridView gridView = (GridView) LayoutInflater.from(mContext).inflate(R.layout.calendar_gridview, flipper, false);
        flipper.addView(gridView);
        mDayAdapter = new DayAdapter();
        gridView.setAdapter(mDayAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Calendar day = mDayAdapter.getItem(position);
                // the blank cells before the first day do nothing
                if (day != null) {
                    // Only the list and highlight change here; the month stays the same, so the
                    // cells are not rebuilt.
                    mSelectedDay = day;
                    showSelectedDay();
                }
            }
        });

        mClockListView = (ListView) findViewById(R.id.clock_listview);
        mClockAdapter = new ClockAdapter();
        mClockListView.setAdapter(mClockAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reminders may have been added or may have rung since the screen was last shown.
        refreshView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prevMonth:
                changeMonth(-1);
                break;
            case R.id.nextMonth:
                changeMonth(1);
                break;
            case R.id.calendar_voice_bt:
                // From the calendar the preview only offers "only me" and hands the clock back.
                Intent intent = new Intent(mContext, PreviewNoticeActivity.class);
                intent.putExtra(Const.PREVIEW_COME_FROME, Const.COM_FROM_CALENDER_PAGE);
                // The reminder comes back in onActivityResult under REQUEST_VOICE_NOTICE.
                startActivityForResult(intent, REQUEST_VOICE_NOTICE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result leaves the selection where it was.
        if (requestCode == REQUEST_VOICE_NOTICE && resultCode == RESULT_OK && data != null) {
            Clock clock = (Clock) data.getSerializableExtra("clock");
            if (clock != null) {
                // onResume follows and shows the new reminder's day.
                mSelectedDay.setTimeInMillis(clock.alarmTime);
            }
        }
    }

    /**
     * Moves the shown month and selects its first day.
     */
    private void changeMonth(int change) {
        Calendar month = getMonth();
        // Calendar.add rolls the year, so adding 1 to December gives January of the next year; the
        // day stays 1 because getMonth set it.
        month.add(Calendar.MONTH, change);
        // The selection becomes the new month's 1st, so getMonth in refreshView yields this same
        // month.
        mSelectedDay = month;
        refreshView();
    }

    /**
     * The first day of the shown month.
     */
    private Calendar getMonth() {
        // Cloned so that setting the day to 1 does not move the selection itself.
        Calendar month = (Calendar) mSelectedDay.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        return month;
    }

    private void refreshView() {
        Calendar month = getMonth();
        mCurrentMonth.setText(DateUtil.formatDateTime(month.getTimeInMillis(), "yyyy年MM月"));
        // setMonth rebuilds the cells before showSelectedDay runs, so the highlight is drawn on
        // the new month's cells.
        mDayAdapter.setMonth(month);
        showSelectedDay();
    }

    /**
     * Lists the selected day's reminders and moves the highlight to it.
     */
    private void showSelectedDay() {
        // Redraws the grid only to move the highlight; the cells themselves are unchanged.
        mDayAdapter.notifyDataSetChanged();
        mClockList.clear();
        // A null result is treated as no reminders; an empty list shows the mNoNotice view and a
        // non-empty one hides it.
        List<Clock> list = ClockMgr.getInstance().getNoticeList(mSelectedDay);
        if (list != null) {
            mClockList.addAll(list);
        }
        mClockAdapter.notifyDataSetChanged();
        mNoNotice.setVisibility(mClockList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A list's items, each shown in a view of the given layout by bindView.
     */
    private abstract class ListAdapter<T> extends BaseAdapter {
        /**
         * Held by reference: ClockAdapter passes mClockList, so refilling that list shows here
         * after notifyDataSetChanged.
         */
        protected List<T> mItems;
        private int mLayout;

        ListAdapter(List<T> items, int layout) {
            mItems = items;
            mLayout = layout;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public T getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are, so bindView must set every field it shows,
            // including the blank-cell case.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
            }
            bindView(convertView, position);
            return convertView;
        }

        protected abstract void bindView(View view, int position);
    }

    /**
     * The month's days, after one blank cell for each weekday before the 1st (Sunday first).
     */
    private class DayAdapter extends ListAdapter<Calendar> {
        /**
         * Parallel to mItems: entry i tells whether the day in cell i has a reminder and is false
         * for blank cells. Both lists are cleared and filled together so their positions match.
         */
        private List<Boolean> mHaveRemind = new ArrayList<Boolean>();

        DayAdapter() {
            super(new ArrayList<Calendar>(), R.layout.calendar_item);
        }

        public void setMonth(Calendar month) {
            mItems.clear();
            mHaveRemind.clear();
            Calendar day = (Calendar) month.clone();
            // SUNDAY is 1, so a month whose 1st is a Wednesday (DAY_OF_WEEK 4) gets 3 blank cells
            // and its 1st lands in the fourth cell.
            int blank = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            for (int i = 0; i < blank; i++) {
                mItems.add(null);
                mHaveRemind.add(false);
            }
            // getActualMaximum gives the month's real length, for example 28 or 29 for February
            // and 30 or 31 for other months.
            int count = day.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 0; i < count; i++) {
                // A clone is stored because day is advanced in place on each pass; storing day
                // itself would leave every cell pointing at the same final date.
                mItems.add((Calendar) day.clone());
                // ClockMgr is asked once per day here, when the month is set, and not on each
                // redraw.
                mHaveRemind.add(ClockMgr.getInstance().haveRemind(day));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            notifyDataSetChanged();
        }

        @Override
        protected void bindView(View convertView, int position) {
            TextView dayText = (TextView) convertView.findViewById(R.id.tvtext);
            View haveRemind = convertView.findViewById(R.id.have_remind);
            Calendar day = getItem(position);
            if (day == null) {
                // Blank cells get no number and the plain background, even when recycled from a
                // selected day.
                dayText.setText("");
                convertView.setBackgroundResource(R.color.calendar_white);
            } else {
                dayText.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                convertView.setBackgroundResource(AppUtils.isSameDay(day.getTime(), mSelectedDay.getTime())
                        ? R.color.calendar_selected_bg : R.color.calendar_white);
            }
            // INVISIBLE rather than GONE keeps the marker's space, so the cells keep the same
            // layout with or without it.
            haveRemind.setVisibility(mHaveRemind.get(position) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private class ClockAdapter extends ListAdapter<Clock> {

        ClockAdapter() {
            // Backed by mClockList itself, which showSelectedDay refills before notifying.
            super(mClockList, R.layout.item_calendar_list);
        }

        @Override
        protected void bindView(View convertView, int position) {
            // Every field of a recycled row is reset; when event is empty the row shows the
            // clock's text instead.
            Clock clock = getItem(position);
            ((TextView) convertView.findViewById(R.id.calendar_notice_time)).setText(clock.time);
            // 仅一次 / 每天 / 每周
            ((TextView) convertView.findViewById(R.id.calendar_notice_date))
                    .setText(ScheduleUtil.getInstance().getPeriodName(clock.period));
            ((TextView) convertView.findViewById(R.id.calendar_notice_event))
                    .setText(TextUtils.isEmpty(clock.event) ? clock.text : clock.event);
        }
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText("提醒日历");
    }
}
