/*
 * Shows one Monday-to-Sunday week of morning and afternoon check boxes plus a count of follow-up
 * extra slots, loads that week from the server and sends it back on save. onCreate fixes today at
 * midnight and the Monday of the current week. createView builds the list and calls
 * changeWeekData(0). Each week change rebuilds mData from cal and then asks requestWeekDataApi to
 * fill in checks and the count. The adapter draws mData and writes taps back into it, and
 * saveWeekData posts mData with the shown count. Between calls cal always rests on the Monday of
 * the week on screen.
 */
package com.baidu.bdg.rehab.doctor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.baidu.bdg.rehab.doctor.data.appointment.Check;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.view.PickerPopupWindow;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 排班设定
 */
public class AppointmentCheckFragment extends BaseFragment implements View.OnClickListener
{

  ListView          mListView;
  AppointmentDaysAdapter mAdapter;
  private SimpleDateFormat mDateFormat;
  private SimpleDateFormat mStrDateformat;
  /**
   * Holds the shown week as "MM月dd日~MM月dd日". changeWeekData rebuilds it on each successful change.
   */
  String            mSpanString = "";
  ArrayList<AppointmentOneDay> mData;
  /**
   * Monday at midnight of the week on screen. changeWeekData walks it through the seven days and
   * then moves it back, and the server callback compares it with mTodayMonday.
   */
  private Calendar cal;
  /**
   * Today at midnight. Day rows are compared with it to mark today and lock past days.
   */
  private Calendar todayCal;
  /**
   * Monday at midnight of the current week. Weeks whose Monday is earlier than this one are
   * read-only.
   */
  private Calendar mTodayMonday;

  TextView mSpan;
  TextView mSpanHint;
  private PickerPopupWindow mPickerPopupWindow;
  private TextView mTvCurNum;
  /**
   * The count last loaded from the server. It sets the lowest value the picker offers.
   */
  private Integer  mCurNum = 0;
  private View     mBtnSave;
  /**
   * Limit, in weeks, of how far curChange may move from the current week in either direction.
   */
  private static final int MAX_CHANGE = 8;
  /**
   * Cleared for past weeks and after a failed load, so the count row then opens no picker.
   */
  private boolean mNumEditable = true;
  private static final int MAX_RANGE_NUM = 10;

  /**
   * The server's per-day entries, keyed by a yyyyMMdd string, from the last successful load.
   */
  private HashMap<String,Check.Item> mReferralMap;

  /**
   * Offset in weeks of the shown week from the current week, kept within -MAX_CHANGE to
   * MAX_CHANGE.
   */
  private int curChange = 0;

  @Override
  public void onClick(View view)
  {
    // Every view whose content description is "clickable" reaches this method, so it dispatches on
    // the view id.
    int id = view.getId();
    switch (id) {
    case R.id.btn_save:
      saveWeekData();
      break;
    case R.id.btn_prev:
      changeWeekData(-1);
      break;
    case R.id.btn_next:
      changeWeekData(1);
      break;
    case R.id.layout_change_num:
      // The picker can only raise the count. It offers values from mCurNum up to MAX_RANGE_NUM,
      // and once the count has reached the maximum a toast is shown instead.
      if (mNumEditable) {
        if (mCurNum < MAX_RANGE_NUM) {
          PickerPopupWindow.PickerBuilder builder = new PickerPopupWindow.PickerBuilder(getActivity());
          builder.setDividerText(".")
              .setLeftButtonText("取消")
              .setRightButtonText("确定")
              .setTitle("复诊加号个数")
              .setOnValueChangedListener(new PickerPopupWindow.OnValueChangedListener() {
                @Override
                public void onValueCHanged(String value) {
                }
              });

          // One entry for each value from mCurNum to MAX_RANGE_NUM inclusive. For mCurNum 7 that
          // is 4 entries: "7", "8", "9", "10".
          String[] range = new String[MAX_RANGE_NUM - mCurNum + 1];
          int j = 0;
          for (int i=mCurNum ; i <= MAX_RANGE_NUM ; i++) {
            range[j++] = String.valueOf(i);
          }
          builder.setRightRange(range);

          mPickerPopupWindow = builder.create();
          // Confirming only writes the chosen value into mTvCurNum. saveWeekData later reads the
          // count back from that text.
          mPickerPopupWindow.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              String value = mPickerPopupWindow.getValue();
              mTvCurNum.setText(value);
              mPickerPopupWindow.dismiss();

            }
          });
          mPickerPopupWindow.showPopupWindew(view);
        } else {
          MethodUtils.showToast("已达到最大排班数，不能再增加了", false);
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Builds form fields for all 14 half-days of the shown week, 3 fields each. For example,
   * Thursday (i = 3) fills referral_list[6] for the morning and referral_list[7] for the
   * afternoon.
   */
  private void saveWeekData() {
    HashMap<String, String> map = new HashMap<String, String>();
    // Checkbox toggles are kept in mData, so every day of the week is read from there, whether its
    // row is on screen or not.
    // Each day makes two entries: index 2i for the morning (half_day 0) and 2i+1 for the afternoon
    // (half_day 1). tag is "1" when checked.
    for (int i=0 ;i < 7 ; i++) {
      AppointmentOneDay oneDay = mData.get(i);
      // The day's date as yyyyMMdd.
      String date = mDateFormat.format(oneDay.date);
      map.put("referral_list[" + i * 2 + "][date]", date);
      map.put("referral_list[" + i * 2 + "][half_day]", "0");
      map.put("referral_list[" + i * 2 + "][tag]", oneDay.amCheck == 1 ? "1" : "0");
      map.put("referral_list[" + (i * 2 + 1) + "][date]", date);
      map.put("referral_list[" + (i * 2 + 1) + "][half_day]", "1");
      map.put("referral_list[" + (i * 2 + 1) + "][tag]", oneDay.pmCheck == 1 ? "1" : "0");
    }
    // The count goes as its own argument, taken from the text shown in mTvCurNum rather than from
    // mCurNum.
    NetworkProvider.saveAppointmentCheck(new NetworkCallbackListener<ErrorInfo>() {
      @Override
      public void onSuccess(ErrorInfo response) {
        // A reply counts as a success only if it is present and its error field is 0.
        if (response != null && response.error == 0) {
          MethodUtils.showToast("保存成功", false);
        } else {
          MethodUtils.showToast("保存失败", false);
        }
      }

      @Override
      public void onFailure(String errorMsg) {
        MethodUtils.showToast("保存失败", false);
      }
    }, ErrorInfo.class, map, mTvCurNum.getText().toString());
  }

  /**
   * Binds the seven AppointmentOneDay entries of mData to rows.
   */
  private class AppointmentDaysAdapter extends BaseAdapter
  {
    LayoutInflater mInflater;
    public AppointmentDaysAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
      return mData != null ? mData.size() : 0;
    }

    @Override
    public AppointmentOneDay getItem(int position) {
      // Returns null for a position past the end instead of throwing.
      return position < getCount() ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are recycled. The view holder is made only once per new view, and every field below
      // is reset on each bind.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.appointment_check_day, null);
        ViewHoler holer = new ViewHoler();
        holer.mAMCheck = (CheckBox) convertView.findViewById(R.id.ck_am);
        holer.mPMCheck = (CheckBox) convertView.findViewById(R.id.ck_pm);
        holer.mTextDay = (TextView) convertView.findViewById(R.id.day);
        holer.mTextWeek = (TextView) convertView.findViewById(R.id.week);
        holer.mTopMarker = (ImageView) convertView.findViewById(R.id.top_marker);
        holer.mLeftMarker = (ImageView) convertView.findViewById(R.id.left_marker);
        holer.mBottomMarker = (ImageView) convertView.findViewById(R.id.bottom_marker);
        convertView.setTag(holer);

      }

      ViewHoler holer = (ViewHoler) convertView.getTag();
      // A day earlier than today's midnight gets locked check boxes. Today compares equal, so it
      // stays editable.
      final AppointmentOneDay oneDay = mData.get(position);

      //过去的天不可编辑
      if (oneDay.date.compareTo(new Date(todayCal.getTimeInMillis())) < 0) {
        holer.mAMCheck.setButtonDrawable(R.drawable.static_check_style);
        holer.mAMCheck.setEnabled(false);
        holer.mPMCheck.setButtonDrawable(R.drawable.static_check_style);
        holer.mPMCheck.setEnabled(false);
      } else {
        holer.mAMCheck.setButtonDrawable(R.drawable.check_style);
        holer.mAMCheck.setEnabled(true);
        holer.mPMCheck.setButtonDrawable(R.drawable.check_style);
        holer.mPMCheck.setEnabled(true);
      }

      if (oneDay.amCheck == 1) {
        holer.mAMCheck.setChecked(true);
      } else {
        holer.mAMCheck.setChecked(false);
      }

      if (oneDay.pmCheck == 1) {
        holer.mPMCheck.setChecked(true);
      } else {
        holer.mPMCheck.setChecked(false);
      }
      // A tap is kept in the day, so a redraw shows it and saveWeekData sends it.
      holer.mAMCheck.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          oneDay.amCheck = ((CheckBox) view).isChecked() ? 1 : 0;
        }
      });
      holer.mPMCheck.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          oneDay.pmCheck = ((CheckBox) view).isChecked() ? 1 : 0;
        }
      });



      //format时间
      String dayString = mStrDateformat.format(oneDay.date);
      holer.mTextDay.setText(dayString);

      // "EE" gives the short weekday name in the default locale.
      SimpleDateFormat weekFormat = new SimpleDateFormat("EE");
      String weekString = weekFormat.format(oneDay.date);
      holer.mTextWeek.setText(weekString);

      // Today's row shows the left and bottom markers and the title-bar colour on top. The else
      // branch resets these, because a recycled row may have been today's.
      if (oneDay.isToday) {
        holer.mLeftMarker.setVisibility(View.VISIBLE);
        holer.mBottomMarker.setVisibility(View.VISIBLE);
        holer.mTopMarker.setImageResource(R.color.title_bar_color);
      } else {
        holer.mLeftMarker.setVisibility(View.INVISIBLE);
        holer.mBottomMarker.setVisibility(View.INVISIBLE);
        holer.mTopMarker.setImageResource(R.color.divide_line_color);
      }

      return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
      return true;
    }

    private class ViewHoler {
      public TextView mTextDay;
      public TextView mTextWeek;
      public CheckBox mAMCheck;
      public CheckBox mPMCheck;
      public ImageView mTopMarker;
      public ImageView mLeftMarker;
      public ImageView mBottomMarker;
    }
  }

  /**
   * One day of the shown week. amCheck and pmCheck hold 1 for checked and 0 otherwise, and date is
   * that day at midnight.
   */
  private class AppointmentOneDay
  {
    public boolean isToday = false;
    public int amCheck;
    public int pmCheck;
    public Date date;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // yyyyMMdd is used both for request parameters and for parsing the server's day keys.
    mDateFormat       = new SimpleDateFormat("yyyyMMdd");
    mStrDateformat = new SimpleDateFormat("MM月dd日");
    mData = new ArrayList<AppointmentOneDay>();
    cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND,0);
    // Copied before the move back to Monday, so todayCal keeps today's date.
    todayCal = (Calendar) cal.clone();

    cal.setFirstDayOfWeek(Calendar.MONDAY);
    int todayWeek = cal.get(Calendar.DAY_OF_WEEK);
    todayWeek = todayWeek - Calendar.MONDAY;
    //周日属于本周，回退到本周一
    if (todayWeek < 0) {
      todayWeek += 7;
    }
    // Step back to the Monday of the current week. DAY_OF_WEEK runs Sunday=1 to Saturday=7, so
    // after subtracting MONDAY (2) Monday is 0 and Sunday is -1, which becomes 6. For a Wednesday (4) this
    // moves back 2 days.
    cal.add(Calendar.DAY_OF_YEAR , - todayWeek);

    // Kept as the boundary for read-only weeks. cal itself moves with each week change.
    mTodayMonday = (Calendar) cal.clone();
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {

    View root = inflater.inflate(R.layout.fragment_appointment_check, container, false);
    mListView = (ListView) root.findViewById(R.id.list);
    mAdapter = new AppointmentDaysAdapter(getActivity());
    mListView.setAdapter(mAdapter);

    mSpan = (TextView) root.findViewById(R.id.span);
    mSpanHint = (TextView) root.findViewById(R.id.span_hint);
    mTvCurNum = (TextView) root.findViewById(R.id.change_num);

    mBtnSave = root.findViewById(R.id.btn_save);

    // Builds the current week and starts its load once the views it writes to exist.
    changeWeekData(0);


    // Collects the views whose content description is "clickable" and routes their taps to
    // onClick.
    ArrayList<View> clickableViews = new ArrayList<View>();
    root.findViewsWithText(clickableViews, "clickable", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    for (View v : clickableViews) {
      v.setOnClickListener(this);
    }
    return root;
  }


  /**
   * Moves cal by change weeks, rebuilds mData, updates the span texts and requests the new week's
   * data. With change 0 it reloads the current week.
   */
  private void changeWeekData(int change) {
    //取得某一周时间
    String startDate = "";
    String endDate = "";

    // A move that would leave the range does nothing but show a toast. From curChange 8, a step of
    // +1 gives 9, which is rejected, and neither curChange nor cal changes.
    if (curChange + change > MAX_CHANGE || curChange + change < -MAX_CHANGE) {
      MethodUtils.showToast("对不起，只允许查看前后8周的数据", false);
      return;
    } else {
      curChange += change;
    }
    // Because cal rests on a Monday, a shift of whole weeks lands on another Monday.
    cal.add(Calendar.DAY_OF_YEAR, change * 7);
    mData.clear();
    for (int i=0; i < 7; i++) {
      AppointmentOneDay oneDay = new AppointmentOneDay();
      oneDay.amCheck = 0;
      oneDay.pmCheck = 0;

      oneDay.date = new Date(cal.getTimeInMillis());
      // Both calendars are at midnight, so only the day equal to today matches.
      if (cal.compareTo(todayCal) == 0) {
        oneDay.isToday = true;
      } else {
        oneDay.isToday = false;
      }

      // The first and last days give the request range and the "start~end" span text.
      if ( 0 == i ) {
        startDate = mDateFormat.format(oneDay.date);
        mSpanString = mStrDateformat.format(oneDay.date);
      } else if (6 == i) {
        mSpanString += "~";
        endDate = mDateFormat.format(oneDay.date);
        mSpanString+=mStrDateformat.format(oneDay.date);
      }
      mData.add(oneDay);

      cal.add(Calendar.DAY_OF_YEAR, 1);
    }
    // Undoes the seven single-day steps so cal is back on the shown Monday, which the callback and
    // the next change rely on.
    cal.add(Calendar.DAY_OF_YEAR, -7);
    mSpan.setText(mSpanString);
    mSpanHint.setText("时间：" + mSpanString);
    mAdapter.notifyDataSetChanged();

    // The new rows start all unchecked until the response fills them in.
    requestWeekDataApi(startDate, endDate);
  }

  /**
   * Asks for the week between the two yyyyMMdd dates. The callback sets the count, the editability
   * and the day checks.
   */
  private void requestWeekDataApi(String strStartDate, String strEndDate) {
    //获得本周数据
    NetworkProvider.getAppointmentCheck(new NetworkCallbackListener<Check>() {
      @Override
      public void onSuccess(Check response) {
        if (response != null && response.data != null) {
          try {
            // If totalCount does not parse, the catch skips the count and editability updates, but
            // the day checks below are still applied.
            mCurNum = Integer.parseInt(response.data.totalCount);
            mTvCurNum.setText(String.valueOf(mCurNum));

            Log.d("compare_to", String.valueOf(cal.compareTo(todayCal)));
            // cal is the shown week's Monday. A week before the current one hides the save button
            // and the count arrow and locks the picker.
            if (cal.compareTo(mTodayMonday) < 0) {
              mTvCurNum.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
              mNumEditable = false;
              mBtnSave.setVisibility(View.GONE);
            } else {
              mTvCurNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.grey_arrow_right, 0);
              mNumEditable = true;
              mBtnSave.setVisibility(View.VISIBLE);
            }
          }catch (Exception e){
            e.printStackTrace();
          }

          // Each key that parses as yyyyMMdd is matched to the day with the same midnight date,
          // and that day's am and pm values are copied from the item. Keys that don't match any
          // shown day change nothing.
          mReferralMap = response.data.referralList;

          //在mData里将其包含起来
          for (String key : mReferralMap.keySet()) {
            Check.Item item = mReferralMap.get(key);
            //要找到数据然后设置相应checkbox的选中情况
            try {
              // A key that fails to parse is logged and skipped. The remaining keys are still
              // processed.
              Date date = mDateFormat.parse(key);
              for (AppointmentOneDay appoint : mData) {
                if (appoint.date.compareTo(date) == 0) {
                  appoint.amCheck = item.am;
                  appoint.pmCheck = item.pm;
                }
              }
            } catch (ParseException e) {
              e.printStackTrace();
            }
          }
          // Redraws so the list shows the loaded checks.
          mAdapter.notifyDataSetChanged();
        } else {
          // With no data in the reply, the count shows 0, and editability and the save button keep
          // their previous state.
          mCurNum = 0;
          mTvCurNum.setText(String.valueOf(mCurNum));
        }
      }

      @Override
      public void onFailure(String errorMsg) {
        // The week did not load: it is not saved over, and the user is told.
        mNumEditable = false;
        mBtnSave.setVisibility(View.GONE);
        MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
      }
    }, Check.class, strStartDate, strEndDate);
    // Redraws mData as it stands when the request call returns. onSuccess redraws again after it
    // applies the reply.
    mAdapter.notifyDataSetChanged();

  }
  @Override
  protected void setTitle() {
    super.setTitle();
    // Sets the title bar text to the screen name after the base setup.
    mTitle.setText("排班设定");
  }

}
