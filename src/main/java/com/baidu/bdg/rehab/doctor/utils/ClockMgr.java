/*
 * Keeps stored clocks and their system alarms in step. addClock and updateAllClock both roll a
 * past daily or weekly clock forward by whole periods, write it to the database, and register an
 * alarm through AlarmManagerUtil only if its time is still after now. The context stored by init
 * is used to show toasts, passed to DateUtil.getWeek and used to schedule alarms, so init has to
 * run before those calls. The remaining methods are thin queries and deletes over DBProvider for
 * calendar screens.
 */
package com.baidu.bdg.rehab.doctor.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.baidu.bdg.rehab.doctor.WarnigActivity;
import com.baidu.bdg.rehab.doctor.data.AlarmedClock;
import com.baidu.bdg.rehab.doctor.data.Clock;
import com.baidu.bdg.rehab.doctor.data.DBObject;
import com.baidu.bdg.rehab.doctor.data.DBProvider;
import com.lidroid.xutils.exception.DbException;

import java.util.Calendar;
import java.util.List;

public class ClockMgr {
	private static ClockMgr instance = null;
	/**
	 * Only the first init call sets this; later calls keep the first context.
	 */
	private static Context mContext = null;
	private static Handler mHandler;

	private ClockMgr() {
	};

	public static void init(Context context) {
		if (mContext == null) {
			mContext = context;
		}
	}

	public static ClockMgr getInstance() {
		if (instance == null) {
			instance = new ClockMgr();
		}
		return instance;
	}

	/**
	 * Returns the same singleton as getInstance(), but each call replaces the stored handler, even
	 * after the instance exists.
	 */
	public static ClockMgr getInstance(Handler alarmHandler) {
		mHandler = alarmHandler;
		if (instance == null) {
			instance = new ClockMgr();
		}
		return instance;
	}

	/**
	 * Returns true only when the clock is after now and the database add succeeds; a past clock
	 * shows a toast and returns false without touching the database.
	 */
	public Boolean addClock(Clock clock) {
		// A past repeating clock is pushed forward by whole periods before validation, so a daily
		// time earlier today is scheduled for tomorrow. A past one-off clock stays past and is
		// rejected.
		updateClock(clock);
		Boolean result = false;
		if (isValidClock(clock)) {
			boolean isAddSuccess = DBProvider.getInstance().add(clock);

			// The saved row's id is found by querying on createTime and taking the first match;
			// with no match it stays 0, and with duplicate createTime values the first row wins.
			List<DBObject> dbObjectList = DBProvider.getInstance().getObjectsByAttr(
					Clock.class, "createTime", clock.createTime);
			int id = 0;
			if (dbObjectList != null && dbObjectList.size() > 0) {
				id = dbObjectList.get(0).id;
			}

			if (isAddSuccess) {
				// Passing the row id lets setAlarm reload the same clock and use the id as its
				// request code.
				AlarmManagerUtil.setAlarm(mContext, id, clock.alarmTime, WarnigActivity.class);
			}
			result = isAddSuccess;
		} else {
			Toast.makeText(mContext, "不能设置过去时间的闹钟", Toast.LENGTH_LONG).show();
		}
		return result;
	}

	/**
	 * Strictly after: a clock whose alarmTime equals the current moment counts as past, and a null
	 * clock is invalid.
	 */
	public Boolean isValidClock(Clock clock) {
		Boolean result = false;
		if (clock == null) {
			result = false;
		} else {
			Calendar alarmCalendar = Calendar.getInstance();
			alarmCalendar.setTimeInMillis(clock.alarmTime);

			Calendar currentCalendar = Calendar.getInstance();

			if (alarmCalendar.after(currentCalendar)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Runs over every stored clock. A past repeating clock is moved forward by whole periods until
	 * it is after now, so a daily clock stale by two days rings again within a day.
	 */
	public void updateAllClock() {
		List<Clock> clockList = DBProvider.getInstance().getAllObjects(Clock.class);
		Calendar currentCalendar = Calendar.getInstance();
		if (clockList != null && clockList.size() > 0) {
			for (Clock clock : clockList) {
				Calendar clockCalendar = Calendar.getInstance();
				clockCalendar.setTimeInMillis(clock.alarmTime);
				// Only past clocks change here; a future one goes straight to the save and
				// reschedule below.
				if (clockCalendar.before(currentCalendar)) {
					if (clock.period == ScheduleUtil.ONLY_ONCE_PERIOD) {
						/* 只提醒一次,更新闹钟标记 */
						clock.isAlarmed = true;
						DBProvider.getInstance().delete(clock);
					} else if (clock.period == ScheduleUtil.EVERY_DAY_PERIOD){
						/* 每天提醒 */
						// as many days as it takes to come after now
						while (clockCalendar.before(currentCalendar)) {
							clockCalendar.add(Calendar.DAY_OF_MONTH, 1);
						}
						clock.alarmTime = clockCalendar.getTimeInMillis();
						clock.date = DateUtil.formatDateTime(clockCalendar.getTimeInMillis(), 
								"yyyy-MM-dd");
						clock.time = DateUtil.formatDateTime(clockCalendar.getTimeInMillis(), 
								"HH:mm");
						// The date, time and week strings are rebuilt from the new alarmTime so
						// they stay in line with it.
						clock.week = DateUtil.getWeek(mContext, clockCalendar.getTimeInMillis());
					} else if (clock.period == ScheduleUtil.EVERY_WEEK_PERIOD){
						/* 每周提醒 */
						while (clockCalendar.before(currentCalendar)) {
							// Example: a Monday 10:00 clock last due ten days ago, checked on a
							// Thursday, steps to the Monday three days ago and then to next
							// Monday, two weeks on.
							clockCalendar.add(Calendar.WEEK_OF_YEAR, 1);
						}
						clock.alarmTime = clockCalendar.getTimeInMillis();
						clock.date = DateUtil.formatDateTime(clockCalendar.getTimeInMillis(), 
								"yyyy-MM-dd");
						clock.time = DateUtil.formatDateTime(clockCalendar.getTimeInMillis(), 
								"HH:mm");
						clock.week = DateUtil.getWeek(mContext, clockCalendar.getTimeInMillis());
					}
				} 

				// Runs for each listed clock, whether or not it changed.
				DBProvider.getInstance().update(clock);
				
				/* 如果时间未过期，闹钟提醒才有效 */
				if (isValidClock(clock)) {
					AlarmManagerUtil.setAlarm(mContext, clock.id, clock.alarmTime,
							WarnigActivity.class);
				}
			}
		}
	}

	/**
	 * func: 更新闹钟时间，由于原闹钟时间可能已经过期，需要进行更新 检查闹钟时间是否过期，过期则更新，未过期则不用更新
	 **/
	public void updateClock(Clock clock) {
		// Changes the clock in place without saving it, advancing it by whole periods past now.
		Calendar currentCalendar = Calendar.getInstance();

		Calendar clockCalendar = Calendar.getInstance();
		clockCalendar.setTimeInMillis(clock.alarmTime);
		if (clockCalendar.before(currentCalendar)) {
			// Unlike updateAllClock, a past one-off clock is only flagged here, not deleted, so
			// addClock then rejects it; monthly, yearly and custom periods are left as they are
			// even when past.
			if (clock.period == ScheduleUtil.ONLY_ONCE_PERIOD) {
				/* 只提醒一次,更新闹钟标记 */
				clock.isAlarmed = true;
			} else if (clock.period == ScheduleUtil.EVERY_DAY_PERIOD){
				/* 每天提醒 */
				// as many days as it takes to come after now
				while (clockCalendar.before(currentCalendar)) {
					clockCalendar.add(Calendar.DAY_OF_MONTH, 1);
				}
				clock.alarmTime = clockCalendar.getTimeInMillis();
				clock.date = DateUtil.formatDateTime(clockCalendar.getTimeInMillis(), 
						"yyyy-MM-dd");
				clock.time = DateUtil.formatDateTime(clockCalendar.getTimeInMillis(), 
						"HH:mm");
				clock.week = DateUtil.getWeek(mContext, clockCalendar.getTimeInMillis());
			} else if (clock.period == ScheduleUtil.EVERY_WEEK_PERIOD){
				/* 每周提醒 */
				while (clockCalendar.before(currentCalendar)) {
					clockCalendar.add(Calendar.WEEK_OF_YEAR, 1);
				}
				clock.alarmTime = clockCalendar.getTimeInMillis();
				clock.date = DateUtil.formatDateTime(clockCalendar.getTimeInMillis(), 
						"yyyy-MM-dd");
				clock.time = DateUtil.formatDateTime(clockCalendar.getTimeInMillis(), 
						"HH:mm");
				clock.week = DateUtil.getWeek(mContext, clockCalendar.getTimeInMillis());
			}
		}  
	}

	/**
	 * 获取当日的所有闹钟（用于日历界面，根据clock记录标记日历）
	 */
	public List<Clock> getTodayClockList() {
		// Stays null if the query throws, so callers can receive null rather than an empty list.
		List<Clock> list = null;
		try {
			list = DBProvider.getInstance().getClocks(Clock.class, "date");
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 获取所有已提醒的闹钟（用于日历界面，根据alarmedClock的记录标记已提醒的闹钟）
	 * 
	 * @return alarmedClock表的所有记录
	 */
	public List<AlarmedClock> getAlarmedClock() {
		List<AlarmedClock> list = null;
		try {
			list = DBProvider.getInstance()
					.getAlarmedClocks(AlarmedClock.class, "date");
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 将alarmedClock表中相应日期之前的所有表项删除
	 */
	public void deleteAlarmedClock() {
		List<AlarmedClock> list = DBProvider.getInstance().getAlarmedClock(AlarmedClock.class,
				30);
		DBProvider.getInstance().deleteAll(list);
	}

	// 是否有提醒
	public boolean haveRemind(Calendar calendar) {
		List<Clock> noticeList = DBProvider.getInstance().getCurrentDayNotice(Clock.class,
				calendar);
		// True only for a non-null, non-empty result for that day.
		if (noticeList != null && noticeList.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	// 取当日的提醒
	public List<Clock> getNoticeList(Calendar calendar) {
		return DBProvider.getInstance().getCurrentDayNotice(Clock.class,
				calendar);
	}

}
