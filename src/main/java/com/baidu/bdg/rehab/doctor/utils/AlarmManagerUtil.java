/*
 * Schedules and cancels system alarms that open an activity when a stored clock comes due.
 * setAlarm looks up the clock by id only to read its period, then registers a one-shot or
 * repeating alarm at the time it was given. cancelAlarm builds a PendingIntent from the same
 * target class and id and passes it to the alarm manager's cancel.
 */
package com.baidu.bdg.rehab.doctor.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.baidu.bdg.rehab.doctor.data.Clock;
import com.baidu.bdg.rehab.doctor.data.DBProvider;

public class AlarmManagerUtil {
	public static void setAlarm(Context context, int id, long atTimeInMillis, Class clz) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Clock clock = DBProvider.getInstance().getObjectById(Clock.class, id);
		ScheduleUtil.getInstance().isRepeatPeriod(
				clock.period);

		Intent intent = new Intent(context, clz);
		intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.putExtra("intent_extra_alarm_id", id);
		// The clock id doubles as the request code, so each clock gets its own PendingIntent, and
		// FLAG_CANCEL_CURRENT replaces one left by an earlier call for the same id and class.
		PendingIntent sender = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// Daily repeats every 86,400,000 ms and weekly every 604,800,000 ms. Other periods set no
		// alarm.
		if (clock.period == ScheduleUtil.ONLY_ONCE_PERIOD) { /* 只提醒一次 */
			String manufacturer = android.os.Build.MANUFACTURER;

			// For these makers a one-shot alarm uses RTC, which does not wake a sleeping device
			// and fires when it next wakes; other devices get RTC_WAKEUP.
			if (manufacturer.toLowerCase().contains("xiaomi")
					|| manufacturer.toLowerCase().contains("meizu")
					|| manufacturer.toLowerCase().contains("bbk")) {
				am.set(AlarmManager.RTC, atTimeInMillis, sender);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, sender);
			}
		} else if (clock.period == ScheduleUtil.EVERY_DAY_PERIOD) { /* 每天提醒 */
			/* 时间间隔是一天 */
			am.setRepeating(AlarmManager.RTC_WAKEUP, atTimeInMillis, AlarmManager.INTERVAL_DAY, sender);
		} else if (clock.period == ScheduleUtil.EVERY_WEEK_PERIOD) { /* 每周提醒 */
			/* 时间间隔是一周 */
			am.setRepeating(AlarmManager.RTC_WAKEUP, atTimeInMillis, 7 * AlarmManager.INTERVAL_DAY, sender);
		}
	}

	public static void cancelAlarm(Context context, Class clz, int ID) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, clz);
		PendingIntent sender = PendingIntent.getActivity(context, ID, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(sender);
	}
}
