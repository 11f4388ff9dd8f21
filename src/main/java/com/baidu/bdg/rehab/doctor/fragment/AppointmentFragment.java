/*
 * Shows a month calendar of follow-up appointments and, under it, a list of the morning and
 * afternoon patients for the picked day. Each month change asks the server for that month's
 * details. The answer is kept in a map keyed by yyyyMMdd day strings, and the days that have data
 * are marked on the calendar. Picking a day looks its key up in that map and points the adapter's
 * two lists at that day's am and pm entries. The adapter reads mDataAM and mDataPM on every call,
 * so swapping those references and calling notifyDataSetChanged is all a refresh needs.
 */
package com.baidu.bdg.rehab.doctor.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.TerminalActivity;
import com.baidu.bdg.rehab.doctor.data.appointment.Detail;
import com.baidu.bdg.rehab.doctor.data.appointment.DetailData;
import com.baidu.bdg.rehab.doctor.data.group.DetailItem;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.PicassoCircleTransform;
import com.baidu.bdg.rehab.doctor.view.calendar.Day;
import com.baidu.bdg.rehab.doctor.view.calendar.ExtendedCalendarView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AppointmentFragment extends BaseFragment {

    private static final String LOG_TAG = "AppointmentFragment";

    ListView mListView;
    PatientAppointmentAdapter mAdapter;

    /**
     * Shared empty lists are used whenever a day has no data, so every assignment this fragment
     * makes leaves the adapter pointing at a real list.
     */
    List<DetailItem> mEmptyDataAM = new ArrayList<>();
    List<DetailItem> mDataAM = mEmptyDataAM;
    List<DetailItem> mEmptyDataPM = new ArrayList<>();
    List<DetailItem> mDataPM = mEmptyDataPM;

    ExtendedCalendarView mCalendarView;

    /**
     * A reused scratch Calendar that splits each parsed day into the day, year and month needed
     * for a Day marker.
     */
    private Calendar cal;
    private String curMonth;
    private Context mContext;
    /**
     * The days of the current month that have data; the list is cleared and refilled on every
     * server answer before it is handed to the calendar.
     */
    private ArrayList<Day> mHasDatadays;
    /**
     * The same pattern parses the map keys and formats picked days, so a picked day's string
     * matches its key exactly.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * The latest server answer for the shown month, replaced whole on each success; until the
     * first answer arrives it is null, and every picked day shows empty lists.
     */
    private Map<String, DetailData> mDetailDataMap;
    private Transformation mPicassoTransform = new PicassoCircleTransform();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_appointment, container, false);
        mContext = getActivity();
        mListView = (ListView) root.findViewById(R.id.list);
        mAdapter = new PatientAppointmentAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        mCalendarView = (ExtendedCalendarView) root.findViewById(R.id.calendar);
        mHasDatadays = new ArrayList<>();
        cal = Calendar.getInstance();
        mDateFormat = new SimpleDateFormat("yyyyMMdd");

        /*
        * 月份改变时更新日历当前月份所有复诊信息
        * */
        mCalendarView.setOnMonthChangedListener(new ExtendedCalendarView.OnMonthChangedListener() {
            @Override
            public void onMonthChanged(String month) {
                // Stored before the request is sent, so the request names the month now shown.
                curMonth = month;
                NetworkProvider.getAppointmentDetail(new NetworkCallbackListener<Detail>() {
                    @Override
                    public void onSuccess(Detail response) {
                        // A missing body or missing data leaves the previous map and markers in
                        // place and only logs the error; the calendar is still refreshed below.
                        if (response != null && response.data != null) {
                            mDetailDataMap = response.data;
                            mHasDatadays.clear();
                            // Keys with null values are skipped, so only days the server filled
                            // get a marker.
                            for (String key : mDetailDataMap.keySet()) {
                                if (mDetailDataMap.get(key) != null) {
                                    try {
                                        Date date = mDateFormat.parse(key);
                                        Date clickDate = mCalendarView.getClickedDate();
                                        // When the answer contains the day already clicked, the
                                        // day-selected listener runs again so the list shows that
                                        // day from the fresh map; compareTo returns 0 only for the
                                        // same instant, and the parsed key is midnight of its day.
                                        if (date.compareTo(clickDate) == 0) {
                                            mCalendarView.mDaySelectedListener.onDaySelected(date);
                                        }
                                        cal.setTime(date);
                                        Log.d("testDate", String.valueOf(date.getYear()) + "/" + (String.valueOf(date.getMonth() + "/" + date.getDay())));
                                        // Calendar.MONTH counts from 0, so a key in March passes 2
                                        // as the month, while DAY_OF_MONTH and YEAR come out as
                                        // written in the key.
                                        Day day = new Day(mContext, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
                                        mHasDatadays.add(day);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            mCalendarView.setDaysData(mHasDatadays);
                        } else {
                            Log.e(LOG_TAG, response != null ? String.valueOf(response.errorMessage) : "null response");
                        }
                        // Redraws whatever state the branch above left, so new markers appear only
                        // after this call.
                        mCalendarView.refreshCalendar();
                    }

                    @Override
                    public void onFailure(String errorMsg) {

                    }
                }, Detail.class, curMonth);
                // The new month shows empty lists until a day is picked; the lists that the last
                // pick showed belong to the server's answer and stay as they are.
                mDataAM = mEmptyDataAM;
                mDataPM = mEmptyDataPM;
                mAdapter.notifyDataSetChanged();
            }
        });

        /* 点击日期 -> 显示当天的复诊患者 */
        mCalendarView.setOnDaySelectedListener(new ExtendedCalendarView.OnDaySelectedListener() {
            @Override
            public void onDaySelected(Date day) {
                // Formatting with the same pattern as the keys turns the picked Date into its
                // lookup key.
                String tmpDate = mDateFormat.format(day);
                // A null map (no answer yet) and a day missing from the map both fall through to
                // the empty lists.
                if (mDetailDataMap != null && mDetailDataMap.get(tmpDate) != null) {
                    DetailData detailData = mDetailDataMap.get(tmpDate);
                    // The adapter now shows the server's own lists for the day; getCount counts
                    // either list as zero rows if it is null.
                    mDataAM = detailData.am;
                    mDataPM = detailData.pm;
                } else {
                    mDataAM = mEmptyDataAM;
                    mDataPM = mEmptyDataPM;
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        // Both listeners are installed before this call, so any callback it fires already finds
        // them.
        mCalendarView.rebuildCalendar();
        return root;
    }

    private void fetchDataDisplay() {

    }

    @Override
    protected void setTitle() {
        super.setTitle();
        // super must run first because it looks up mTitle in the title bar.
        mTitle.setText("复诊加号");
    }

    @Override
    protected void setRightView() {
        super.setRightView();

        // The base class hid this view, so it is shown again here after super has bound it.
        mRightTextView.setVisibility(View.VISIBLE);
        mRightTextView.setText("排班");
        mRightTextView.setTextColor(Color.WHITE);
        ViewGroup.LayoutParams layoutParams = mRightTextView.getLayoutParams();
        // A MATCH_PARENT height lets the text, and so its tap area, fill the title bar's height.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mRightTextView.setLayoutParams(layoutParams);

        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the schedule screen inside TerminalActivity with no arguments.
                TerminalActivity.showWithFragment(getActivity(), AppointmentCheckFragment.class, null);
            }
        });

    }

    /**
     * Flattens the two lists into one scrolling list with a title row before each half: the AM
     * title, the AM patients, the PM title, then the PM patients.
     */
    private class PatientAppointmentAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public PatientAppointmentAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        private static final int TYPE_TITLE = 0;
        private static final int TYPE_CONTENT = 1;

        @Override
        public int getItemViewType(int position) {
            // With A morning patients the afternoon title sits at position A + 1; for A = 2 that
            // is position 3, and every other position is a patient row.
            if (position == 0 || position == mDataAM.size() + 1) {
                return TYPE_TITLE;
            } else {
                return TYPE_CONTENT;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * The total is A + P + 2 rows; for A = 2 and P = 3 that gives 7, positions 0 to 6.
         */
        @Override
        public int getCount() {
            // morning title item
            int count = 1;
            if (mDataAM != null) {
                count += mDataAM.size();
            }
            // afternoon title item
            count += 1;
            if (mDataPM != null) {
                count += mDataPM.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Title rows return the header text with the list size, and patient rows return the
            // DetailItem. For A = 2 and P = 3, position 5 maps to mDataPM.get(5 - 2 - 2), the
            // second afternoon patient; positions past the end return null.
            if (position == 0) {
                return "上午已报名患者 " + ((mDataAM != null) ? mDataAM.size() : "");
            } else if (position <= mDataAM.size()) {
                return mDataAM.get(position - 1);
            } else if (position == mDataAM.size() + 1) {
                return "下午已报名患者 " + ((mDataPM != null) ? mDataPM.size() : "");
            } else if (position > mDataAM.size() + 1 && position < mDataAM.size() + 2 + mDataPM.size()) {
                return mDataPM.get(position - mDataAM.size() - 2);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call instead of reusing convertView, so a row never
            // keeps an earlier row's image or text.
            int type = getItemViewType(position);
            if (type == TYPE_TITLE) {
                convertView = mInflater.inflate(R.layout.simple_text_view_layout, null);
                TextView content = (TextView) convertView.findViewById(R.id.simple_text_view);
                content.setText((String) getItem(position));
            } else if (type == TYPE_CONTENT) {
                DetailItem data = (DetailItem) getItem(position);
                convertView = mInflater.inflate(R.layout.layout_patient_appointment, null);
                ImageView thumb = (ImageView) convertView.findViewById(R.id.thumb);
                // With no picture URL the thumb keeps the layout's default image; because the row
                // was just inflated, no earlier patient's picture is left in it.
                if (data != null && !TextUtils.isEmpty(data.patientPic)) {
                    Picasso.with(mContext).load(data.patientPic)
                            .fit()
                            .centerCrop()
                            .transform(mPicassoTransform)
                            .into(thumb);
                }
                TextView name = (TextView) convertView.findViewById(R.id.name);
                name.setText(data.patientName);
                TextView disease = (TextView) convertView.findViewById(R.id.disease);
                disease.setText(data.disease);
            }
            return convertView;
        }
    }
}
