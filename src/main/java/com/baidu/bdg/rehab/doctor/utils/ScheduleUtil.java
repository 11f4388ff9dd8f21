/*
 * Converts schedule periods between int codes and display strings. Fixed periods use codes 0 to 4,
 * while a custom weekly pattern packs one hex digit per weekday into an int, with Monday highest
 * and Sunday in the second-lowest digit, so any mask with at least one day set is at least
 * LEAST_CUSTOM_PERIOD. init stores a context and builds the weekday and period lookup tables from
 * string resources, which the name lookups depend on, so it must run before them. Further helpers
 * format countdowns, turn a custom mask into Calendar weekday values and classify reminder offsets
 * by sign.
 */
package com.baidu.bdg.rehab.doctor.utils;

import android.content.Context;

import com.baidu.bdg.rehab.doctor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ScheduleUtil {
	/* 周期的定义 */
	/* 只有存在一次的日程周期默认为0 */
	public static final int ONLY_ONCE_PERIOD = 0x00000000;
	/* 以天为周期 */
	public static final int EVERY_DAY_PERIOD = 0x00000004;
	/* 以周为周期 */
	public static final int EVERY_WEEK_PERIOD = 0x00000003;
	/* 以月为周期 */
	public static final int EVERY_MONTH_PERIOD = 0x00000002;
	/* 以年为周期 */
	public static final int EVERY_YEAR_PERIOD = 0x00000001;

	/* 日程复杂型周期的定义 */
	public static final int EVERYDAY_CUSTOM_PERIOD = 0x11111110;
	/**
	 * Each weekday owns one hex digit, so the presets are ORs of their days: Monday to Friday
	 * gives 0x11111000, Saturday and Sunday give 0x00000110, and all seven give
	 * EVERYDAY_CUSTOM_PERIOD.
	 */
	public static final int WORKDAY_CUSTOM_PERIOD = 0x11111000;
	public static final int WEEKEND_CUSTOM_PERIOD = 0x00000110;
	public static final int MONDAY_CUSTOM_PERIOD = 0x10000000;
	public static final int TUESDAY_CUSTOM_PERIOD = 0x01000000;
	public static final int WEDNESDAY_CUSTOM_PERIOD = 0x00100000;
	public static final int THURSDAY_CUSTOM_PERIOD = 0x00010000;
	public static final int FRIDAY_CUSTOM_PERIOD = 0x00001000;
	public static final int SATURDAY_CUSTOM_PERIOD = 0x00000100;
	public static final int SUNDAY_CUSTOM_PERIOD = 0x00000010;

	/**
	 * Sunday's digit is the smallest day bit, so any mask with at least one day is at least this
	 * value; isCustomPeriod uses it as the threshold, and the period table maps the custom label
	 * to it.
	 */
	public static final int LEAST_CUSTOM_PERIOD = 0x00000010;

	public static final int LUNAR_CALENDAR = 0x2;
	public static final int SOLAR_CALENDAR = 0x1;

	/**
	 * getRemindTypeName maps these three values to display labels.
	 */
	public static final String REMIND_BOTH = "both";
	public static final String REMIND_PATIENT_ONLY = "patientOnly";
	public static final String REMIND_DOCTOR_ONLY = "doctorOnly";

	private static ScheduleUtil instance = null;
	/**
	 * Set only by the first init call; the table builders and the resource lookups below read it.
	 */
	private static Context mContext = null;
	public static Map<String, List<Integer>> mDelayTimeTalbe = null;
	public static Map<String, List<Integer>> mAdvanceTimeTable = null;
	private static Map<String, Integer> mDayOfWeekTable = null;
	/**
	 * Both tables stay null until init runs with a non-null context, and each is built once.
	 */
	private static Map<String, Integer> mPeriodTable = null;

	private ScheduleUtil() {
	}

	public static ScheduleUtil getInstance() {
		if (instance == null) {
			instance = new ScheduleUtil();
		}
		return instance;
	}

	public static void init(Context context) {
		if (mContext == null) {
			mContext = context;
		}
		makeTables();
	}

	private static void makeTables() {
		if (mContext != null) {
			if (mDayOfWeekTable == null) {
				makeDayOfWeekTable();
			}
			if (mPeriodTable == null) {
				makePeriodTable();
			}
		}
	}

	/**
	 * remindType must be non-null; a value other than the three constants yields an empty string.
	 */
	public String getRemindTypeName(String remindType) {
		String remindTypeName = "";
		if (remindType.equals(REMIND_DOCTOR_ONLY)) {
			remindTypeName = "仅提醒我";
		} else if (remindType.equals(REMIND_PATIENT_ONLY)) {
			remindTypeName = "仅提醒患者";
		} else if (remindType.equals(REMIND_BOTH)) {
			remindTypeName = "提醒患者和我";
		}

		return remindTypeName;
	}

	/**
	 * Keys are the localized weekday names and values the Calendar day constants, so one table
	 * serves both name-to-day and day-to-name lookups.
	 */
	private static void makeDayOfWeekTable() {
		if (mDayOfWeekTable == null) {
			mDayOfWeekTable = new HashMap<String, Integer>();
			mDayOfWeekTable.put(
					mContext.getResources().getString(R.string.monday), Calendar.MONDAY);
			mDayOfWeekTable.put(
					mContext.getResources().getString(R.string.tuesday), Calendar.TUESDAY);
			mDayOfWeekTable.put(
					mContext.getResources().getString(R.string.wednesday), Calendar.WEDNESDAY);
			mDayOfWeekTable.put(
					mContext.getResources().getString(R.string.thursday), Calendar.THURSDAY);
			mDayOfWeekTable.put(
					mContext.getResources().getString(R.string.friday), Calendar.FRIDAY);
			mDayOfWeekTable.put(
					mContext.getResources().getString(R.string.saturday), Calendar.SATURDAY);
			mDayOfWeekTable.put(
					mContext.getResources().getString(R.string.sunday), Calendar.SUNDAY);
		}
	}

	private static void makePeriodTable() {
		if (mPeriodTable == null) {
			mPeriodTable = new HashMap<String, Integer>();
			mPeriodTable.put(
					mContext.getResources().getString(R.string.only_once),
					ONLY_ONCE_PERIOD);
			mPeriodTable.put(
					mContext.getResources().getString(R.string.every_day),
					EVERY_DAY_PERIOD);
			mPeriodTable.put(
					mContext.getResources().getString(R.string.every_week),
					EVERY_WEEK_PERIOD);
			mPeriodTable.put(
					mContext.getResources().getString(R.string.every_month),
					EVERY_MONTH_PERIOD);
			mPeriodTable.put(
					mContext.getResources().getString(R.string.every_year),
					EVERY_YEAR_PERIOD);
			mPeriodTable.put(
					mContext.getResources().getString(R.string.custom),
					LEAST_CUSTOM_PERIOD);
		}
	}

	// 返回星期名称
	public String getDayOfWeekName(Calendar calendar) {
		int key = calendar.get(Calendar.DAY_OF_WEEK);
		return getDayOfWeekName(key);
	}

	/**
	 * Scans the table for the entry whose value equals key; if none does, such as for a value
	 * outside 1 to 7, the result is an empty string.
	 */
	public String getDayOfWeekName(int key) {
		String dayOfWeekName = "";
		Set<String> keys = mDayOfWeekTable.keySet();
		for (String tmp : keys) {
			if (mDayOfWeekTable.get(tmp) == key) {
				dayOfWeekName = tmp;
				break;
			}
		}
		return dayOfWeekName;
	}

	// key为星期数
	public int getDayOfWeekValue(String key) {
		// An unknown name makes get return null, and unboxing it to int throws
		// NullPointerException.
		return mDayOfWeekTable.get(key);
	}

	// 返回几号
	public String getDayOfMonthName(Calendar calendar) {
		int key = calendar.get(Calendar.DAY_OF_MONTH);
		return getDayOfMonthName(key);
	}

	// key=1,返回每月1号
	public String getDayOfMonthName(int key) {
		// Example: key 15 yields the everymonth text, then 15, then the day text.
		return mContext.getResources().getString(R.string.everymonth) + key
				+ mContext.getResources().getString(R.string.day);
	}

	// 返回1的形式
	public int getDayOfMonthValue(String key) {
		/* 去除中文部分 */
		return Integer.parseInt(key.substring(2, key.length() - 1));
	}

	/* 延时提醒 */
	public String getDelayName(int key1, int key2) {
		String delayName = "";
		Set<String> keys = mDelayTimeTalbe.keySet();
		for (String tmp : keys) {
			List<Integer> vals = mDelayTimeTalbe.get(tmp);
			if (vals.get(0) == key1 && vals.get(1) == key2) {
				delayName = tmp;
				break;
			}
		}
		return delayName;
	}

	public List<Integer> getDelayTypeAndValue(String key) {
		return mDelayTimeTalbe.get(key);
	}

	// 返回周期类型
	public int getPeriodType(String key) {
		int value;
		// A label missing from the table makes get return null, and unboxing it into value throws
		// NullPointerException; the catch then sends the label to getCustomPeriodType.
		try {
			// 尝试看看是不是固定周期
			value = mPeriodTable.get(key);
		} catch (Exception e) {
			// 不是，则去看看是否是自定义周期
			value = getCustomPeriodType(key);
		}
		return value;
	}

	// 是否是自定义周期
	public Boolean isCustomPeriod(int type) {
		// The fixed codes 0 to 4 all fall below 0x10, so this splits fixed from custom periods by
		// size alone.
		if (type >= LEAST_CUSTOM_PERIOD) {
			return true;
		} else {
			return false;
		}
	}

	// 返回周期名称
	public String getPeriodName(int type) {
		String periodName = "";
		if (isCustomPeriod(type)) {
			periodName = mContext.getResources().getString(R.string.custom);
		} else {
			/* 固定周期 */
			Set<String> keys = mPeriodTable.keySet();
			for (String tmp : keys) {
				if (mPeriodTable.get(tmp) == type) {
					periodName = tmp;
					break;
				}
			}
		}
		return periodName;
	}

	/**
	 * Only once, daily and weekly have English names; every other code gives an empty string, and
	 * getChinesePeriodName maps the same three names back.
	 */
	public String getEnglishPeriodName(int type) {
		String name = "";
		if (type == ONLY_ONCE_PERIOD) {
			name = "once";
		} else if (type == EVERY_WEEK_PERIOD) {
			name = "weekly";
		} else if (type == EVERY_DAY_PERIOD) {
			name = "daily";
		}
		return name;
	}

	public String getChinesePeriodName(String name) {
		String periodName = "";
		if ("once".equals(name)) {
			periodName = mContext.getResources().getString(R.string.only_once);
		} else if ("weekly".equals(name)) {
			periodName = mContext.getResources().getString(R.string.every_week);
		} else if ("daily".equals(name)) {
			periodName = mContext.getResources().getString(R.string.every_day);
		}
		return periodName;
	}

	public int getCustomPeriodType(String key) {
		int type = 0;
		if (key.equals(mContext.getResources().getString(R.string.everyday))) {
			type = EVERYDAY_CUSTOM_PERIOD;
		} else if (key.equals(mContext.getResources().getString(
				R.string.workday))) {
			type = WORKDAY_CUSTOM_PERIOD;
		} else if (key.equals(mContext.getResources().getString(
				R.string.weekend))) {
			type = WEEKEND_CUSTOM_PERIOD;
		} else if (key.equals(mContext.getResources().getString(
				R.string.only_once))) {
			type = ONLY_ONCE_PERIOD;
		} else {
			// Otherwise the label is read in the shape getCustomPeriodName builds: the first
			// character is dropped, the rest is split on single spaces, and each word equal to a
			// weekday name sets that day's digit; other words are ignored, and if nothing matches
			// the result stays 0, the once code.
			String[] tmp = key.substring(1).trim().split(" ");
			/* 组装 */
			for (int i = 0; i < tmp.length; i++) {
				if (tmp[i].equals(mContext.getResources().getString(
						R.string.monday))) {
					// Example: Monday and Friday give 0x10000000 | 0x00001000 = 0x10001000.
					type |= MONDAY_CUSTOM_PERIOD;
				} else if (tmp[i].equals(mContext.getResources().getString(
						R.string.tuesday))) {
					type |= TUESDAY_CUSTOM_PERIOD;
				} else if (tmp[i].equals(mContext.getResources().getString(
						R.string.wednesday))) {
					type |= WEDNESDAY_CUSTOM_PERIOD;
				} else if (tmp[i].equals(mContext.getResources().getString(
						R.string.thursday))) {
					type |= THURSDAY_CUSTOM_PERIOD;
				} else if (tmp[i].equals(mContext.getResources().getString(
						R.string.friday))) {
					type |= FRIDAY_CUSTOM_PERIOD;
				} else if (tmp[i].equals(mContext.getResources().getString(
						R.string.saturday))) {
					type |= SATURDAY_CUSTOM_PERIOD;
				} else if (tmp[i].equals(mContext.getResources().getString(
						R.string.sunday))) {
					type |= SUNDAY_CUSTOM_PERIOD;
				}
			}
		}
		return type;
	}

	public String getCustomPeriodName(int period) {

		String str = "";

		// The exact preset values are tested first, so Monday to Friday returns the workday label
		// rather than a list of five days.
		if (period == ONLY_ONCE_PERIOD) {
			str = mContext.getResources().getString(R.string.only_once);
		} else if (period == EVERYDAY_CUSTOM_PERIOD) {
			str = mContext.getResources().getString(R.string.everyday);
		} else if (period == WORKDAY_CUSTOM_PERIOD) {
			str = mContext.getResources().getString(R.string.workday);
		} else if (period == WEEKEND_CUSTOM_PERIOD) {
			str = mContext.getResources().getString(R.string.weekend);
		} else {
			// Otherwise days are appended from Monday to Sunday, each followed by a space, and
			// trim drops the last space before the every text is prefixed; a period with no day
			// digits set returns that prefix alone.
			StringBuffer tmp = new StringBuffer();
			String split = " ";
			if ((period & MONDAY_CUSTOM_PERIOD) == MONDAY_CUSTOM_PERIOD) {
				tmp.append(mContext.getResources().getString(R.string.monday)
						+ split);
			}
			if ((period & TUESDAY_CUSTOM_PERIOD) == TUESDAY_CUSTOM_PERIOD) {
				tmp.append(mContext.getResources().getString(R.string.tuesday)
						+ split);
			}
			if ((period & WEDNESDAY_CUSTOM_PERIOD) == WEDNESDAY_CUSTOM_PERIOD) {
				tmp.append(mContext.getResources().getString(R.string.wednesday)
						+ split);
			}
			if ((period & THURSDAY_CUSTOM_PERIOD) == THURSDAY_CUSTOM_PERIOD) {
				tmp.append(mContext.getResources().getString(R.string.thursday)
						+ split);
			}
			if ((period & FRIDAY_CUSTOM_PERIOD) == FRIDAY_CUSTOM_PERIOD) {
				tmp.append(mContext.getResources().getString(R.string.friday)
						+ split);
			}
			if ((period & SATURDAY_CUSTOM_PERIOD) == SATURDAY_CUSTOM_PERIOD) {
				tmp.append(mContext.getResources().getString(R.string.saturday)
						+ split);
			}
			if ((period & SUNDAY_CUSTOM_PERIOD) == SUNDAY_CUSTOM_PERIOD) {
				tmp.append(mContext.getResources().getString(R.string.sunday)
						+ split);
			}
			str = mContext.getResources().getString(R.string.every)
					+ tmp.toString().trim();
		}

		return str;
	}

	/**
	 * func:暂时不考虑农历
	 */
	private String getDateForEveryYear(Calendar calendar, int type) {
		// Wraps the two-digit month and day in resource text to form the SimpleDateFormat pattern,
		// then formats the calendar's time with it.
		String pattern = mContext.getResources().getString(R.string.everyyear)
				+ "MM"
				+ mContext.getResources().getString(R.string.MONTH)
				+ "dd"
				+ mContext.getResources().getString(R.string.day);
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(calendar.getTime());
	}

	/* 根据日程周期和日期返回相应格式表达 */
	public String getDateByPeriodAndCalendar(int period, Calendar c,
			int calendar) {
		String date = "";

		// Fixed codes are checked before isCustomPeriod; weekly names the weekday of c, monthly
		// its day of month, and a code matching none gives an empty string.
		if (period == ONLY_ONCE_PERIOD) {
			date = mContext.getResources().getString(R.string.only_once);
		} else if (period == EVERY_DAY_PERIOD) {
			date = mContext.getResources().getString(R.string.everyday);
		} else if (period == EVERY_WEEK_PERIOD) {
			date = getDayOfWeekName(c.get(Calendar.DAY_OF_WEEK));
		} else if (period == EVERY_MONTH_PERIOD) {
			date = getDayOfMonthName(c.get(Calendar.DAY_OF_MONTH));
		} else if (period == EVERY_YEAR_PERIOD) {
			date = getDateForEveryYear(c, calendar);
		} else if (isCustomPeriod(period)) {
			date = getCustomPeriodName(period);
		}
		return date;
	}

	/* 倒计时专用 */
	public String getDateForCountdown(Calendar cur) {
		/* 全是一天之内的 */
		int hour = cur.get(Calendar.HOUR_OF_DAY);
		int min = cur.get(Calendar.MINUTE);
		int second = cur.get(Calendar.SECOND);
		String date = "";
		// Parts are prepended from seconds up to hours and zero parts are skipped, so 1 h 0 min 5
		// s gives 1, hour text, 5, second text, and midnight gives an empty string.
		if (second != 0) {
			date = String.format("%d%s%s", second, mContext.getResources()
					.getString(R.string.second), date);
		}
		if (min != 0) {
			date = String.format("%d%s%s", min, mContext.getResources()
					.getString(R.string.minute), date);
		}
		if (hour != 0) {
			date = String.format("%d%s%s", hour, mContext.getResources()
					.getString(R.string.hour), date);
		}
		return date;
	}

	public List<Integer> parseCustomPeriod(int cycle) {
		// The list follows Calendar order from Sunday, not the Monday-first order of the names:
		// WEEKEND_CUSTOM_PERIOD gives [SUNDAY, SATURDAY], that is [1, 7].
		List<Integer> list = new ArrayList<Integer>();
		if ((cycle & SUNDAY_CUSTOM_PERIOD) == SUNDAY_CUSTOM_PERIOD) {
			list.add(Calendar.SUNDAY);
		}
		if ((cycle & MONDAY_CUSTOM_PERIOD) == MONDAY_CUSTOM_PERIOD) {
			list.add(Calendar.MONDAY);
		}
		if ((cycle & TUESDAY_CUSTOM_PERIOD) == TUESDAY_CUSTOM_PERIOD) {
			list.add(Calendar.TUESDAY);
		}
		if ((cycle & WEDNESDAY_CUSTOM_PERIOD) == WEDNESDAY_CUSTOM_PERIOD) {
			list.add(Calendar.WEDNESDAY);
		}
		if ((cycle & THURSDAY_CUSTOM_PERIOD) == THURSDAY_CUSTOM_PERIOD) {
			list.add(Calendar.THURSDAY);
		}
		if ((cycle & FRIDAY_CUSTOM_PERIOD) == FRIDAY_CUSTOM_PERIOD) {
			list.add(Calendar.FRIDAY);
		}
		if ((cycle & SATURDAY_CUSTOM_PERIOD) == SATURDAY_CUSTOM_PERIOD) {
			list.add(Calendar.SATURDAY);
		}
		return list;
	}

	public int getCalendarField(int period) {
		int field = 0;
		// Custom periods are tested first; once and any code matching no branch leave field at 0.
		if (isCustomPeriod(period)) {
			field = Calendar.DAY_OF_WEEK;
		} else if (period == EVERY_DAY_PERIOD) {
			field = Calendar.DAY_OF_WEEK;
		} else if (period == EVERY_WEEK_PERIOD) {
			field = Calendar.WEEK_OF_MONTH;
		} else if (period == EVERY_MONTH_PERIOD) {
			field = Calendar.MONTH;
		} else if (period == EVERY_YEAR_PERIOD) {
			field = Calendar.YEAR;
		}
		return field;
	}

	public Boolean isRepeatPeriod(int period) {
		// Any nonzero code counts as repeating, including monthly, yearly and custom ones.
		if (period != ONLY_ONCE_PERIOD) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The three offset tests split on sign: zero is normal, negative is advance and positive is
	 * delay, so exactly one holds for any int.
	 */
	public Boolean isNormalOffset(int offset) {
		if (offset == 0) {
			return true;
		} else {
			return false;
		}
	}

	public Boolean isAdvanceOffset(int offset) {
		if (offset < 0) {
			return true;
		} else {
			return false;
		}
	}

	public Boolean isDelayOffset(int offset) {
		if (offset > 0) {
			return true;
		} else {
			return false;
		}
	}
}
