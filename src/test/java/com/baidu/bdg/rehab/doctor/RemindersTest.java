/*
 * Drives the doctor app's voice reminders from end to end. Each test signs in, opens the preview
 * screen, feeds recognised words through say, and picks who the reminder is for. It then checks
 * the calendar screen, the alarms scheduled on the shadow AlarmManager and the notices the server
 * recorded. Words take the form "date-or-flags HH:mm event", where the first field is either a
 * yyyy-MM-dd date or seven Monday-first 0/1 weekday flags. The calendar helpers read the top
 * activity through host, so they only work after host.until has reached CalendarActivity, while
 * localStore calls DBProvider directly with no screen.
 */
package com.baidu.bdg.rehab.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.baidu.bdg.rehab.doctor.data.AlarmedClock;
import com.baidu.bdg.rehab.doctor.data.Clock;
import com.baidu.bdg.rehab.doctor.data.DBProvider;
import com.lidroid.xutils.db.table.DbModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Voice reminders (PreviewNoticeActivity), their local store and alarms, the alarm screen and the reminders' calendar. */
public class RemindersTest extends AppTestCase {

    private static final String DOCTOR = "13800000091";
    private static final String PATIENT = "13900000091";
    /**
     * One day in milliseconds (86,400,000); the L suffix makes the product a long, and alarm
     * intervals and trigger windows are measured against it.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void reminderForMeFromTheWorkTab() {
        signInWithProfile(DOCTOR);
        Calendar day = day(2);
        String words = date(day) + " 08:30 复诊";
        openPreview();
        say(words);
        // The preview fills four fields from the words: the full text, then the time, date and
        // event split out of it, which texts joins with "|".
        assertEquals("创建成功", toast());
        assertEquals(words + "|08:30|" + date(day) + "|复诊", texts(R.id.preview_notice_text,
                R.id.preview_notice_time, R.id.preview_notice_date, R.id.preview_notice_event));

        // Choosing only myself schedules a local alarm and returns to the calendar, and no
        // voice-reminder notice reaches the server.
        click(R.id.preview_notice_only_myself);
        host.until(CalendarActivity.class);
        assertEquals("[08:30 仅一次 复诊]", reminders().toString());
        assertEquals("[" + day.get(Calendar.DAY_OF_MONTH) + "]", markedDays().toString());
        ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // An interval of 0 means the alarm does not repeat, against 7 * DAY for weekly and DAY for
        // daily reminders below.
        assertEquals(0, alarm.getIntervalMs());
        assertEquals(date(day) + " 08:30:00", time(alarm.getTriggerAtMs()));
        assertFalse(server.notices(DOCTOR).toString().contains("语音提醒"));
    }

    @Test
    public void reminderForThePatientGoesToTheirConversation() {
        server.patientLinks(DOCTOR, "张三", PATIENT, 0);
        signInWithProfile(DOCTOR);
        String words = date(day(3)) + " 09:00 复查";
        openPreview();
        say(words);
        click(R.id.preview_notice_only_patient);
        host.until(PatientActivity.class);
        // Sending to the patient only posts a notice whose text is the label followed by the
        // spoken words, and no alarm is set on the device.
        host.until("the notice", () -> server.notices(DOCTOR).contains("语音提醒|" + words));
        assertEquals(0, alarms().size());

        tapPatient("张三");
        host.until(PatientDetailActivity.class);
        click(R.id.chat_button);
        ConversationActivity chat = host.until(ConversationActivity.class);
        ListView messages = (ListView) chat.findViewById(R.id.listview);
        // The conversation shows the reminder as its one message, whose row holds the date and
        // time, the period label and the spoken words.
        host.until("the reminder message", () -> messages.getAdapter().getCount() == 1);
        View row = messages.getAdapter().getView(0, null, messages);
        assertEquals(date(day(3)) + " 09:00|仅一次|" + words, texts(row, R.id.tv_notice_time,
                R.id.tv_notice_period, R.id.tv_chatcontent));
    }

    @Test
    public void reminderForBothIsAlarmedAndSent() {
        signInWithProfile(DOCTOR);
        Calendar day = day(4);
        String words = weekdayFlags(day) + " 10:15 换药";
        openPreview();
        say(words);
        // Weekday flags carry no date, so the preview resolves them to the next matching day; for
        // a day four days ahead that is the day itself, and its date is shown.
        assertEquals(date(day), texts(R.id.preview_notice_date));
        click(R.id.preview_notice_me_and_patient);
        host.until(PatientActivity.class);
        host.until("the notice", () -> server.notices(DOCTOR).contains("语音提醒|" + words));
        ScheduledAlarm alarm = onlyAlarm();
        // For both, the alarm repeats every 7 days from that date, and a notice is posted as well.
        assertEquals(7 * DAY, alarm.getIntervalMs());
        assertEquals(date(day) + " 10:15:00", time(alarm.getTriggerAtMs()));
    }

    @Test
    public void weeklyReminderIsListedOnItsWeekday() {
        signInWithProfile(DOCTOR);
        Calendar day = day(2);
        openPreview();
        say(weekdayFlags(day) + " 10:15 换药");
        click(R.id.preview_notice_only_myself);
        host.until(CalendarActivity.class);
        assertEquals(7 * DAY, onlyAlarm().getIntervalMs());
        assertEquals("[10:15 每周 换药]", reminders().toString());
        // day(3) falls on another weekday and has no rows, while day(9) is seven days after day(2)
        // and so on the same weekday.
        assertEquals("[]", remindersOn(day(3)).toString());
        assertEquals("[10:15 每周 换药]", remindersOn(day(9)).toString());
    }

    @Test
    public void dailyReminderIsListedEveryDay() {
        signInWithProfile(DOCTOR);
        openPreview();
        // All seven flags set make a daily reminder: its first ring is the next 07:00, within 24
        // hours from now, and it repeats every DAY.
        say("1111111 07:00 吃药");
        click(R.id.preview_notice_only_myself);
        host.until(CalendarActivity.class);
        ScheduledAlarm alarm = onlyAlarm();
        assertEquals(DAY, alarm.getIntervalMs());
        assertTrue(time(alarm.getTriggerAtMs()).endsWith(" 07:00:00"));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() && alarm.getTriggerAtMs() < System.currentTimeMillis() + DAY);
        assertEquals("[07:00 每天 吃药]", reminders().toString());
        assertEquals("[07:00 每天 吃药]", remindersOn(day(2)).toString());
        assertEquals("[07:00 每天 吃药]", remindersOn(day(3)).toString());
    }

    @Test
    public void conversationSendsAReminderToItsPatient() {
        server.patientLinks(DOCTOR, "张三", PATIENT, 0);
        signInWithProfile(DOCTOR);
        openPatient("张三");
        click(R.id.chat_button);
        ConversationActivity chat = host.until(ConversationActivity.class);

        click(R.id.bottom_send_notice);
        PreviewNoticeActivity preview = host.until(PreviewNoticeActivity.class);
        String words = date(day(5)) + " 14:00 复诊";
        say(words);
        // Opened from a conversation, the preview hides the only-myself choice, and the notice
        // label carries the patient's name.
        assertEquals(View.GONE, preview.findViewById(R.id.preview_notice_only_myself).getVisibility());
        click(R.id.preview_notice_only_patient);
        host.until(ConversationActivity.class);
        host.until("the notice", () -> server.notices(DOCTOR).contains("语音提醒：张三|" + words));
        ListView messages = (ListView) chat.findViewById(R.id.listview);
        host.until("the reminder message", () -> messages.getAdapter().getCount() == 1);
        assertEquals(words, texts(messages.getAdapter().getView(0, null, messages), R.id.tv_chatcontent));
        assertEquals(0, alarms().size());
    }

    @Test
    public void calendarAddsAReminderForMe() {
        signInWithProfile(DOCTOR);
        openPreview();
        say(date(day(2)) + " 08:30 复诊");
        click(R.id.preview_notice_only_myself);
        host.until(CalendarActivity.class);

        click(R.id.calendar_voice_bt);
        PreviewNoticeActivity preview = host.until(PreviewNoticeActivity.class);
        Calendar day = day(40);
        say(date(day) + " 16:00 拆线");
        // Opened from the calendar, the preview keeps only the only-myself choice; after saving,
        // the calendar turns to the month 40 days ahead and lists that day's row, and both alarms
        // stay scheduled.
        assertEquals(View.GONE, preview.findViewById(R.id.preview_notice_only_patient).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.preview_notice_me_and_patient).getVisibility());
        click(R.id.preview_notice_only_myself);
        host.until(CalendarActivity.class);
        assertEquals(new SimpleDateFormat("yyyy年MM月", Locale.CHINA).format(day.getTime()), texts(R.id.currentMonth));
        assertEquals("[16:00 仅一次 拆线]", reminders().toString());
        assertEquals(2, alarms().size());
    }

    @Test
    public void alarmFiringShowsTheReminder() throws Exception {
        signInWithProfile(DOCTOR);
        Calendar day = day(2);
        String words = date(day) + " 08:30 复诊";
        openPreview();
        say(words);
        click(R.id.preview_notice_only_myself);
        host.until(CalendarActivity.class);
        // A daily reminder stored three days ago (the phone was off since).
        Clock daily = clock(date(day(-3)), 4, System.currentTimeMillis() - 3 * DAY + 60000, "吃药");
        // Period 4 is the value the daily row in localStore uses; adding the row straight to the
        // store sets no alarm, so onlyAlarm still finds exactly one.
        assertTrue(DBProvider.getInstance().add(daily));

        // Sending the scheduled PendingIntent runs the alarm without waiting for its time and
        // opens WarnigActivity.
        onlyAlarm().operation.send();
        host.until(WarnigActivity.class);
        // The alarm's run puts that reminder on its next ring, within a day from now.
        long next = DBProvider.getInstance().<Clock>getObjectById(Clock.class, daily.id).alarmTime;
        assertTrue(time(next), next > System.currentTimeMillis() && next < System.currentTimeMillis() + DAY);
        // The daily row is removed so that the last calendar check lists only the 08:30 reminder.
        assertTrue(DBProvider.getInstance().deleteById(Clock.class, daily.id));
        // The warning shows "time  event" with two spaces, then the spoken words on a second line,
        // and the ring is logged as one AlarmedClock row.
        assertEquals("08:30  复诊\n" + words, texts(R.id.clock_warning));
        List<AlarmedClock> alarmed = DBProvider.getInstance().getAllObjects(AlarmedClock.class);
        assertEquals(1, alarmed.size());
        assertEquals(date(day) + " 08:30 复诊", alarmed.get(0).date + " " + alarmed.get(0).time + " " + alarmed.get(0).event);
        click(R.id.clock_close);
        host.until(CalendarActivity.class);
        assertEquals("[08:30 仅一次 复诊]", reminders().toString());
    }

    @Test
    public void wordsThatMakeNoReminder() {
        signInWithProfile(DOCTOR);
        PreviewNoticeActivity preview = openPreview();
        // Words without the date, time and event fields are not understood, so creation fails and
        // the preview stays on its input panel with the result panel hidden.
        say("明天上午提醒我复诊");
        assertEquals("创建失败", toast());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.preview_preview).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.preview_result).getVisibility());

        // a time already past is understood, but gets no alarm
        say(date(day(-1)) + " 08:30 复诊");
        click(R.id.preview_notice_only_myself);
        // Choosing only myself for a past time still returns to the calendar, but with a toast
        // instead of an alarm and no day marked.
        assertEquals("不能设置过去时间的闹钟", toast());
        host.until(CalendarActivity.class);
        assertEquals(0, alarms().size());
        assertEquals("[]", markedDays().toString());
    }

    @Test
    public void localStore() throws Exception {
        DBProvider db = DBProvider.getInstance();
        long later = System.currentTimeMillis() + DAY;
        // clock copies alarmTime into createTime, so the +1 and +2 offsets give each row a
        // distinct createTime to query by.
        Clock once = clock("2030-01-02", 0, later, "复诊");
        Clock daily = clock("2030-01-02", 4, later + 1, "吃药");
        Clock weekly = clock("2030-01-09", 3, later + 2, "换药");
        assertTrue(db.add(once));
        assertTrue(db.add(daily));
        assertTrue(db.add(weekly));

        assertEquals("吃药", db.<Clock>getObjectById(Clock.class, daily.id).event);
        assertEquals("换药", ((Clock) db.getObjectsByAttr(Clock.class, "createTime", later + 2).get(0)).event);
        // The "!=" form filters out the period-4 row, leaving the period-0 and period-3 rows.
        assertEquals(2, db.getObjectsByAttr(Clock.class, "period", "!=", "4").size());
        weekly.event = "拆线";
        assertTrue(db.update(weekly));
        assertEquals("拆线", db.<Clock>getObjectById(Clock.class, weekly.id).event);

        List<String> counts = new ArrayList<>();
        // getModels groups the rows by date, and each model carries the date and its row count:
        // two rows on 2030-01-02 and one on 2030-01-09.
        for (DbModel model : db.getModels(Clock.class, "date")) {
            counts.add(model.getString("date") + " " + model.getString("count"));
        }
        assertEquals("[2030-01-02 2, 2030-01-09 1]", counts.toString());

        assertTrue(db.delete(once));
        // Deleting by period 4 removes the daily row, leaving only the weekly one.
        assertTrue(db.deleteByAttr(Clock.class, "period", 4));
        assertEquals(1, db.getAllObjects(Clock.class).size());
        assertTrue(db.deleteById(Clock.class, weekly.id));
        assertEquals(0, db.getAllObjects(Clock.class).size());
        // Three inserts leave the last auto-increment id at 3 even after every row has been
        // deleted.
        assertEquals(3, db.getLastAutoIncrementId("Clock"));
    }

    private PreviewNoticeActivity openPreview() {
        // The work tab's audio_helper button opens the preview, and the activity is returned once
        // host has reached it.
        click(R.id.audio_helper);
        return host.until(PreviewNoticeActivity.class);
    }

    /** Speaks to the recognition dialog (its stand-in takes the words typed). */
    private void say(String words) {
        // Each call opens a new recognition dialog and takes the latest one shown. It fills its
        // text field and confirms with the positive button, and settle lets the preview finish
        // parsing before the caller asserts.
        click(R.id.preview_voice);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(words);
        dialog.findViewById(android.R.id.button1).performClick();
        host.settle();
    }

    private static Calendar day(int fromToday) {
        // Keeps the current time of day, so only the date part matters to date(); negative offsets
        // such as day(-1) give past dates.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        return day;
    }

    private static String date(Calendar day) {
        // The fixed CHINA locale keeps the yyyy-MM-dd digits the same as the text the tests
        // compare, whatever the machine's locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(day.getTime());
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(millis);
    }

    /** The seven 0/1 weekday flags, Monday first, with only that day's set. */
    private static String weekdayFlags(Calendar day) {
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so adding 5 and taking mod 7 gives Monday
        // 0 through Sunday 6; for example, Wednesday 4 becomes 9 % 7 = 2, giving "0010000".
        int monday0 = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        return "0000000".substring(0, monday0) + "1" + "0000000".substring(monday0 + 1);
    }

    private static Clock clock(String date, int period, long alarmTime, String event) {
        // createTime copies alarmTime, so callers pick different alarm times to keep rows apart.
        Clock clock = new Clock();
        clock.date = date;
        clock.period = period;
        clock.alarmTime = alarmTime;
        clock.createTime = alarmTime;
        clock.event = event;
        return clock;
    }

    private static List<ScheduledAlarm> alarms() {
        // Returns the Robolectric shadow's list of the alarms the app has set through the system
        // AlarmManager.
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(am).getScheduledAlarms();
    }

    private static ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> alarms = alarms();
        // Fails the test unless exactly one alarm is scheduled.
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    private GridView days() {
        // The calendar's month grid is taken to be the flipper's first child.
        return (GridView) ((ViewFlipper) host.top().findViewById(R.id.flipper)).getChildAt(0);
    }

    /** The calendar's rows for the selected day: time, period, event. */
    private List<String> reminders() {
        ListView list = (ListView) host.top().findViewById(R.id.clock_listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The calendar_notice_date view holds the period label, so each entry reads "time
            // period event", for example "08:30 仅一次 复诊".
            out.add(texts(row, R.id.calendar_notice_time) + " " + texts(row, R.id.calendar_notice_date) + " "
                    + texts(row, R.id.calendar_notice_event));
        }
        return out;
    }

    /** The days of the shown month that are marked as having reminders. */
    private List<String> markedDays() {
        GridView grid = days();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // Each cell is built fresh from the adapter, so every day of the month is checked, not
            // only the cells laid out on screen.
            if (cell.findViewById(R.id.have_remind).getVisibility() == View.VISIBLE) {
                out.add(texts(cell, R.id.tvtext));
            }
        }
        return out;
    }

    /** Turns the calendar to that day's month and taps the day. */
    private List<String> remindersOn(Calendar day) {
        while (true) {
            String shown = texts(R.id.currentMonth);
            String wanted = new SimpleDateFormat("yyyy年MM月", Locale.CHINA).format(day.getTime());
            if (shown.equals(wanted)) {
                break;
            }
            // Months are compared as text, and the four-digit year with a two-digit month sorts
            // like a date: "2030年01月" < "2030年02月" clicks next, and the loop stops once the header
            // matches.
            click(shown.compareTo(wanted) < 0 ? R.id.nextMonth : R.id.prevMonth);
        }
        GridView grid = days();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // The first cell whose text equals the day of the month is tapped and settled, and
            // reminders() then reads that day's list.
            if (texts(cell, R.id.tvtext).equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)))) {
                grid.performItemClick(cell, i, 0);
                host.settle();
                return reminders();
            }
        }
        // Reached when no cell shows that day number.
        throw new AssertionError("no day " + date(day));
    }
}
