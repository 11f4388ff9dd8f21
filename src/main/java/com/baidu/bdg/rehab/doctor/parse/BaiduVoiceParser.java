/*
 * Turns the JSON result of a speech recognizer into a reminder Clock. parser() reads the inner
 * "json_res" JSON and keeps its raw text as the memo. It goes on only when the first result is an
 * alarm "insert" intent. Depending on the object type (absolute, repeat or relative), it moves
 * mAlarmCalendar and sets mPeriod through setTime, setDate, setDayOfWeek and setAlarmDate, then
 * snapshots everything with makeClock. The fields hold state between calls, so getClock,
 * getMemoWord and getTitleWord return what the most recent parser call left behind.
 */
package com.baidu.bdg.rehab.doctor.parse;

import android.content.Context;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.data.Clock;
import com.baidu.bdg.rehab.doctor.util.DateUtil;
import com.baidu.bdg.rehab.doctor.utils.ClockMgr;
import com.baidu.bdg.rehab.doctor.utils.ScheduleUtil;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: BaiduVoiceParser
 */
public class BaiduVoiceParser {

    /**
     * Return codes of parser(): ERRO for any unparsable or non-alarm input, SUCCESS when a date
     * could be set.
     */
    public static final int ERRO = -1; // 错误
    public static final int SUCCESS = 0; // 成功

    private static BaiduVoiceParser instance = null;
    /**
     * Recreated as "now" at the start of every parser call; the set and add calls below change it
     * in place.
     */
    private Calendar mAlarmCalendar; // 设置日期
    /**
     * Holds either a ScheduleUtil period constant or, while setDayOfWeek runs, a bitmask of the
     * chosen weekdays.
     */
    private int mPeriod = 0; // 提醒周期
    private String mMemoWord = ""; // 备忘内容
    private String mDate = ""; // 日期
    private String mTime = ""; // 时间
    private String mEvent = "";
    private Clock mClock;
    private Context mContext;

    // 解析由离在线语音引擎识别后返回的结果
    public int parser(Context context, String data) {
        mContext = context;
        // Starting from the current instant matters: relative intervals are added to it, and
        // setTime keeps today's date unless setDate or a day shift follows.
        mAlarmCalendar = Calendar.getInstance();

        Boolean isSetDate = true;
        int ret = ERRO;
        try {
            // "json_res" holds a JSON document as a string, so it is parsed a second time on the
            // next line.
            String nlpResult = new JSONObject(data).getString("json_res");
            JSONObject jsonResult = new JSONObject(nlpResult);
            // The recognized sentence, with the noise string resource removed, becomes the memo
            // text of the clock.
            String rawtext = jsonResult.getString("raw_text")
                    .replace(context.getResources().getString(R.string.noise_weng), "");
            mMemoWord = rawtext;
            JSONArray result = jsonResult.getJSONArray("results");
            // An empty results array counts as failure, but execution still reaches makeClock, so
            // getClock then returns a clock for the current time.
            if (result.length() > 0) {
                JSONObject jsonObj = result.getJSONObject(0);
                String domain = jsonObj.getString("domain");
                String intent = jsonObj.getString("intent");
                // 解析语音提醒类语意
                if (domain.equals("alarm") && intent.equals("insert")) { // 判断语意

                    JSONObject object = jsonObj.getJSONObject("object");
                    String type = object.getString("type");
                    // "event" is optional. When it is absent, the clock has none.
                    try {
                        mEvent = object.getString("event");
                    } catch (Exception e) {
                        e.printStackTrace();
                        mEvent = "";
                    }
                    // 解析绝对时间
                    if (type.equals("absolute")) {
                        mDate = object.getString("date");
                        mTime = object.getString("time");
                        setTime(mTime);
                        setDate(mDate);
                        mPeriod = ScheduleUtil.ONLY_ONCE_PERIOD;
                        // 解析星期
                    } else if (type.equals("repeat")) {
                        // Sets mPeriod to EVERY_DAY_PERIOD, EVERY_WEEK_PERIOD or 0 from the
                        // seven-flag repeat string.
                        setDayOfWeek(object.getString("repeat"));
                        if (mPeriod == ScheduleUtil.EVERY_DAY_PERIOD) { // 设置为每天
                            mTime = object.getString("time");
                            setTime(mTime);
                            // If today's time has already passed, the alarm moves to tomorrow.
                            // Example: at 10:00 a time of "08:00:00" gives tomorrow 08:00, while
                            // "11:00:00" stays today.
                            if (!mAlarmCalendar.before(Calendar.getInstance())) {
                            } else {
                                mAlarmCalendar.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        } else if (mPeriod == ScheduleUtil.EVERY_WEEK_PERIOD) { // 设置具体某一天
                            mTime = object.getString("time");
                            setTime(mTime);
                            // Moves the calendar to the first flagged weekday and reports false
                            // when no flag is set.
                            isSetDate = setAlarmDate(object.getString("repeat"));
                        } else { // 错误数据
                            // No weekday flag was set, so mPeriod stayed 0.
                            isSetDate = false;
                        }
                    }
                    // 解析相对时间
                    else if (type.equals("relative")) {
                        // "interval" is in seconds and is counted from now. Example: 600 rings ten
                        // minutes after the parse.
                        int second = object.getInt("interval");
                        mAlarmCalendar.add(Calendar.SECOND, second); // 设置日期
                        // A relative time rings once, as an absolute one does.
                        mPeriod = ScheduleUtil.ONLY_ONCE_PERIOD;
                    }

                    else {
                        isSetDate = false;
                    }
                } else { // 非闹钟设置语意
                    isSetDate = false;
                }
            } else {
                isSetDate = false;
            }
            // The clock is built even when isSetDate is false. If an exception is thrown earlier,
            // mClock keeps the clock of the previous call.
            mClock = makeClock();

            if (!isSetDate) {
                ret = ERRO;
            } else {
                ret = SUCCESS;
            }
        } catch (Exception ex) {

        }
        return ret;

    }

    /**
     * 设置时间
     * 
     * @param time
     */
    private void setTime(String time) {
        // Needs at least three ":"-separated numbers. MILLISECOND is not set, so it keeps the
        // value it got from Calendar.getInstance().
        int hour = Integer.parseInt(time.split(":")[0]);
        int minute = Integer.parseInt(time.split(":")[1]);
        int second = Integer.parseInt(time.split(":")[2]);
        mAlarmCalendar.set(Calendar.HOUR_OF_DAY, hour);
        mAlarmCalendar.set(Calendar.MINUTE, minute);
        mAlarmCalendar.set(Calendar.SECOND, second);
    }

    /**
     * 设置日期
     * 
     * @param date
     */
    private void setDate(String date) {
        int year = Integer.parseInt(date.split("-")[0]);
        int month = Integer.parseInt(date.split("-")[1]);
        int day = Integer.parseInt(date.split("-")[2]);
        mAlarmCalendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so a month of 3 in the text is stored as 2 (March).
        mAlarmCalendar.set(Calendar.MONTH, month - 1);
        mAlarmCalendar.set(Calendar.DAY_OF_MONTH, day);
    }

    /**
     * 设置星期
     * 
     */
    private void setDayOfWeek(String week) {
        // Reads the last seven characters as flags from Monday through Sunday. For example
        // "0000001" means Sunday only. Shorter strings throw StringIndexOutOfBoundsException,
        // which parser catches.
        mPeriod = 0;
        int end = week.length();
        if (week.substring(end - 7, end - 6).equals("1")) { // 周一
            mPeriod |= ScheduleUtil.MONDAY_CUSTOM_PERIOD;
        }
        if (week.substring(end - 6, end - 5).equals("1")) { // 周二
            mPeriod |= ScheduleUtil.TUESDAY_CUSTOM_PERIOD;
        }
        if (week.substring(end - 5, end - 4).equals("1")) { // 周三
            mPeriod |= ScheduleUtil.WEDNESDAY_CUSTOM_PERIOD;
        }
        if (week.substring(end - 4, end - 3).equals("1")) { // 周四
            mPeriod |= ScheduleUtil.THURSDAY_CUSTOM_PERIOD;
        }
        if (week.substring(end - 3, end - 2).equals("1")) { // 周五
            mPeriod |= ScheduleUtil.FRIDAY_CUSTOM_PERIOD;
        }
        if (week.substring(end - 2, end - 1).equals("1")) { // 周六
            mPeriod |= ScheduleUtil.SATURDAY_CUSTOM_PERIOD;
        }
        if (week.substring(end - 1, end).equals("1")) { // 周日
            mPeriod |= ScheduleUtil.SUNDAY_CUSTOM_PERIOD;
        }
        // Only a mask equal to EVERYDAY_CUSTOM_PERIOD becomes EVERY_DAY_PERIOD. Any other non-zero
        // mask, such as Monday plus Wednesday from "1010000", collapses to EVERY_WEEK_PERIOD, and
        // the individual day bits are not kept in mPeriod.
        if (mPeriod == ScheduleUtil.EVERYDAY_CUSTOM_PERIOD) { // 每天
            mPeriod = ScheduleUtil.EVERY_DAY_PERIOD;
        } else if (mPeriod > 0) { // 每周的指定某天
            mPeriod = ScheduleUtil.EVERY_WEEK_PERIOD;
        }
    }

    /**
     * Takes only the first set flag (Monday=1 through Sunday=7) and shifts the calendar toward it
     * relative to DateUtil.getWeek(). Example: weekday 5 with getWeek() 2 adds 3 days; weekday 1
     * with getWeek() 3 adds -2 days and then one week, which is 5 days ahead.
     */
    private boolean setAlarmDate(String week) {
        boolean bret = true;
        int end = week.length();
        int weekday = 0;
        if (week.substring(end - 7, end - 6).equals("1")) { // 周一
            weekday = 1;
        } else if (week.substring(end - 6, end - 5).equals("1")) { // 周二
            weekday = 2;
        } else if (week.substring(end - 5, end - 4).equals("1")) { // 周三
            weekday = 3;
        } else if (week.substring(end - 4, end - 3).equals("1")) { // 周四
            weekday = 4;
        } else if (week.substring(end - 3, end - 2).equals("1")) { // 周五
            weekday = 5;
        } else if (week.substring(end - 2, end - 1).equals("1")) { // 周六
            weekday = 6;
        } else if (week.substring(end - 1, end).equals("1")) { // 周日
            weekday = 7;
        } else {
            bret = false;
        }
        int currentWeek = DateUtil.getWeek();
        int duration = weekday - currentWeek;
        if (duration > 0) { // 大于当前星期
            mAlarmCalendar.add(Calendar.DAY_OF_MONTH, duration);
        } else if (duration < 0) { // 小于当前星期
            mAlarmCalendar.add(Calendar.DAY_OF_MONTH, duration);
            mAlarmCalendar.add(Calendar.WEEK_OF_YEAR, 1);
        } else if (duration == 0) { // 匹配当前星期,若时间已过,添加一周时长
            if (mAlarmCalendar.before(Calendar.getInstance())) {
                mAlarmCalendar.add(Calendar.WEEK_OF_YEAR, 1);
            }
        }
        return bret;
    }

    /**
     * Copies the current field state into a new Clock. The week, date and "HH:mm" time strings are
     * all derived from mAlarmCalendar, and the clock starts as not yet alarmed.
     */
    private Clock makeClock() {
        Clock clock = new Clock();
        clock.createTime = Calendar.getInstance().getTimeInMillis();
        clock.alarmTime = mAlarmCalendar.getTimeInMillis();
        clock.period = mPeriod;
        clock.week = DateUtil.getWeek(mContext, mAlarmCalendar.getTimeInMillis()); // 星期
        clock.date = DateUtil.formatDateTime(mAlarmCalendar.getTimeInMillis(), "yyyy-MM-dd"); // 日期
        clock.event = mEvent;
        clock.text = mMemoWord;
        clock.time = DateUtil.formatDateTime(mAlarmCalendar.getTimeInMillis(), "HH:mm"); // 时间
        clock.isAlarmed = false;
        return clock;
    }
    
    private Boolean onSave() {
        Clock clock = makeClock();
        return ClockMgr.getInstance().addClock(clock);
    }

    /**
     * Null until the first parser call reaches makeClock.
     */
    public Clock getClock() {
        return mClock;
    }

    public String getMemoWord() {
        return mMemoWord;
    }

    /**
     * The recognized event text, or "" when the result had no "event" key.
     */
    public String getTitleWord() {
        return mEvent;
    }
}
