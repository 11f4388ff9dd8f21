/*
 * Exercises the follow-up calendar and the weekly schedule through their screens. followUp first
 * registers patients, with case records holding follow-up dates, through NetworkProvider;
 * openCalendar and openSchedule then navigate and wait until each view has loaded. The calendar
 * grid, its half-day patient list and the schedule's seven day rows with their morning and
 * afternoon boxes are read back as strings or checkboxes. Schedule changes last only through save,
 * and tests check them by going back and reopening the screen, which loads them again.
 */
package com.baidu.bdg.rehab.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.AddPatient;
import com.baidu.bdg.rehab.doctor.data.CaseItemData;
import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Follow-up calendar (AppointmentFragment) and weekly schedule (AppointmentCheckFragment). Native
 * graphics, so that text and rows take the heights a device gives them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleTest extends AppTestCase {

    private static final String DOCTOR = "13800000008";
    private static final String DISEASE = "前交叉韧带损伤";

    @Test
    public void calendarMarksDaysAndListsTheirPatients() {
        signInWithProfile(DOCTOR);
        Calendar day = Calendar.getInstance();
        // Picks a day between 1 and 28 of this month that is never today: today 15 gives 16, and
        // today 28 gives 28 % 28 + 1 = 1.
        int d = day.get(Calendar.DAY_OF_MONTH) % 28 + 1;
        day.set(Calendar.DAY_OF_MONTH, d);
        followUp("张三", "13900000001", day);
        openCalendar();
        host.until("the marked day", () -> marked().equals(Arrays.asList(String.valueOf(d))));
        // The header shows the year and the month without padding, for example "2030年3月".
        assertEquals(day.get(Calendar.YEAR) + "年" + (day.get(Calendar.MONTH) + 1) + "月", texts(R.id.tv_calendar_month));

        tapDay(d);
        // A day's list holds the morning title with its count, the morning patients as "name
        // disease", then the afternoon title.
        assertEquals("[上午已报名患者 1, 张三 " + DISEASE + ", 下午已报名患者 0]", rows().toString());
        ListView list = (ListView) host.top().findViewById(R.id.list);
        // The patient's picture arrives after the list is shown, so the test waits for the
        // thumbnail in child 1.
        host.until("the patient's picture", () -> ((ImageView) list.getChildAt(1).findViewById(R.id.thumb)).getDrawable() != null);

        // A day without patients.
        tapDay(d % 28 + 1);
        // d % 28 + 1 is another day from 1 to 28, one with no follow-up.
        assertEquals("[上午已报名患者 0, 下午已报名患者 0]", rows().toString());
    }

    @Test
    public void monthChangeLoadsThatMonth() {
        signInWithProfile(DOCTOR);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 10);
        followUp("张三", "13900000001", day);
        // The second patient's date is the 20th of next month, so at first only the 10th is
        // marked.
        day.add(Calendar.MONTH, 1);
        day.set(Calendar.DAY_OF_MONTH, 20);
        followUp("李四", "13900000002", day);
        openCalendar();
        host.until("this month's mark", () -> marked().equals(Arrays.asList("10")));
        tapDay(10);

        click(R.id.layout_calendar_next);
        assertEquals(day.get(Calendar.YEAR) + "年" + (day.get(Calendar.MONTH) + 1) + "月", texts(R.id.tv_calendar_month));
        host.until("next month's mark", () -> marked().equals(Arrays.asList("20")));
        // Right after the month turns, the list shows both halves empty until the 20th is tapped.
        assertEquals("[上午已报名患者 0, 下午已报名患者 0]", rows().toString());
        tapDay(20);
        assertEquals("[上午已报名患者 1, 李四 " + DISEASE + ", 下午已报名患者 0]", rows().toString());

        click(R.id.layout_calendar_pre);
        // Going back a month loads this month's mark again.
        host.until("this month's mark again", () -> marked().equals(Arrays.asList("10")));
    }

    @Test
    public void weeklyScheduleSavedAndReadBack() {
        signInWithProfile(DOCTOR);
        followUp("张三", "13900000001", Calendar.getInstance());
        openCalendar();
        // The calendar opens on today, so today's follow-up counts in the morning before the
        // schedule is changed.
        host.until("today's patient in the morning", () -> rows().contains("上午已报名患者 1"));
        openSchedule();
        Calendar monday = Calendar.getInstance();
        // Monday-first index of today (Sunday=1 gives 6, Monday=2 gives 0); moving back that many
        // days reaches this week's Monday.
        int today = (monday.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        monday.add(Calendar.DAY_OF_YEAR, -today);
        assertEquals(span(monday, 0), texts(R.id.span));
        ListView list = list();
        // Native graphics give the rows real heights, so this checks that all seven day rows fit
        // inside the list.
        assertTrue("the seventh row is cut off", list.getChildAt(6).getBottom() <= list.getHeight());
        assertFalse(box(today, R.id.ck_pm).isChecked());

        // Ticks today's afternoon and saves; reopening must read the afternoon back as ticked and
        // the morning as still clear.
        box(today, R.id.ck_pm).performClick();
        save();

        host.back();
        openSchedule();
        host.until("the saved afternoon", () -> box(today, R.id.ck_pm).isChecked());
        assertFalse(box(today, R.id.ck_am).isChecked());

        // Only the afternoon is open today: the calendar, loaded again, lists the patient there.
        host.back();
        // Going to the next month and back reloads the calendar, which now lists today's patient
        // under the afternoon title.
        click(R.id.layout_calendar_next);
        click(R.id.layout_calendar_pre);
        host.until("today's patient in the afternoon", () -> rows().equals(
                Arrays.asList("上午已报名患者 0", "下午已报名患者 1", "张三 " + DISEASE)));
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land")
    public void aShortScreenScrollsTheWeekAndSavesAllOfIt() {
        signInWithProfile(DOCTOR);
        openCalendar();
        Calendar monday = Calendar.getInstance();
        monday.add(Calendar.DAY_OF_YEAR, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        nextWeek(monday);
        ListView list = list();
        assertTrue(list.getChildCount() < 7);
        // Ticks Monday morning of next week before that row is scrolled off screen.
        box(0, R.id.ck_am).performClick();
        // Down to Sunday and back up: the rows are drawn again.
        swipe(list, list.getHeight() - 5, 5);
        // The first swipe runs from near the bottom to near the top and the second goes back, so
        // the rows are laid out again, yet the box must still be ticked and saved.
        swipe(list, 5, list.getHeight() - 5);
        assertEquals(0, list.getFirstVisiblePosition());
        assertTrue(box(0, R.id.ck_am).isChecked());
        save();

        host.back();
        nextWeek(monday);
        host.until("the saved morning", () -> box(0, R.id.ck_am).isChecked());
    }

    /** From the calendar, the weekly schedule's next week, loaded. */
    private void nextWeek(Calendar monday) {
        // Unlike openSchedule, it does not wait for seven rows, which a short screen never lays
        // out; the count's right-hand compound drawable (index 2) shows that the week has loaded.
        click(R.id.right_tv);
        host.until("the weekly schedule", () -> host.top().findViewById(R.id.btn_save) != null
                && ((TextView) host.top().findViewById(R.id.change_num)).getCompoundDrawables()[2] != null);
        // One step forward, so the span starts at the Monday one week later.
        click(R.id.btn_next);
        assertEquals(span(monday, 1), texts(R.id.span));
    }

    @Test
    public void weeksGoEightBackAndForth() {
        signInWithProfile(DOCTOR);
        openCalendar();
        openSchedule();
        Calendar monday = Calendar.getInstance();
        monday.add(Calendar.DAY_OF_YEAR, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        for (int i = 0; i < 9; i++) {
            // Nine forward taps without settling: the ninth is refused with a toast, and the span
            // stays at eight weeks ahead.
            host.top().findViewById(R.id.btn_next).performClick();
        }
        host.settle();
        assertEquals("对不起，只允许查看前后8周的数据", toast());
        assertEquals(span(monday, 8), texts(R.id.span));

        for (int i = 0; i < 9; i++) {
            // Nine back taps from week 8 reach week -1, whose save button is hidden, so a past
            // week can only be viewed.
            host.top().findViewById(R.id.btn_prev).performClick();
        }
        assertEquals(span(monday, -1), texts(R.id.span));
        host.until("a past week read only", () -> host.top().findViewById(R.id.btn_save).getVisibility() == View.GONE);
    }

    @Test
    public void countPickerOffersTheCountUpToTen() {
        signInWithProfile(DOCTOR);
        openCalendar();
        openSchedule();
        // With nothing saved the picker offers 0 to 10; after 7 is saved it offers only 7 to 10,
        // so the count never drops below the saved value.
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", pick("7"));
        assertEquals("7", texts(R.id.change_num));
        save();

        host.back();
        openSchedule();
        host.until("the saved count", () -> texts(R.id.change_num).equals("7"));
        assertEquals("[7, 8, 9, 10]", pick("10"));
        save();

        host.back();
        openSchedule();
        host.until("the saved count", () -> texts(R.id.change_num).equals("10"));
        click(R.id.layout_change_num);
        // At 10 the picker does not open: a toast appears, and the latest popup, still the one
        // pick used, is not showing.
        assertEquals("已达到最大排班数，不能再增加了", toast());
        assertFalse(popup().isShowing());
    }

    /** A patient of the doctor with a case record whose 复诊日期 is that day, through the app's own calls. */
    private void followUp(String name, String mobile, Calendar day) {
        // await hands the call its listener and returns the AddPatient result, whose pid ties the
        // case record to the new patient.
        AddPatient patient = await(l -> NetworkProvider.addNewPatient(mobile, name, DISEASE, AddPatient.class, l));
        CaseItemData date = new CaseItemData();
        date.fieldName = "复诊日期";
        date.fieldType = "1";
        // The follow-up date is written as yyyy-MM-dd, and the calendar marks that day.
        date.fieldValue = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        ArrayList<CaseItemData> items = new ArrayList<>(Arrays.asList(date));
        // The case record goes in with one date field, an empty second list and a null argument;
        // await finishes before the calendar opens.
        await(l -> NetworkProvider.addPatientCase(host.top(), "1", patient.data.pid, true, items,
                new ArrayList<CaseItemData>(), null, l, ErrorInfo.class));
    }

    /** The work tab's header entry "复诊加号". */
    private void openCalendar() {
        click(R.id.my_schedule_view);
        // Waits until the calendar view exists on the top screen.
        host.until("the calendar", () -> host.top().findViewById(R.id.calendar) != null);
    }

    /** The calendar's "排班": the weekly schedule with its seven days, this week loaded (the count's arrow shows). */
    private void openSchedule() {
        click(R.id.right_tv);
        // Three conditions must hold together: the save button exists, seven day rows are laid
        // out, and the count's right-hand drawable is set, which shows the week's data has
        // arrived.
        host.until("the weekly schedule", () -> host.top().findViewById(R.id.btn_save) != null && list().getChildCount() == 7
                && ((TextView) host.top().findViewById(R.id.change_num)).getCompoundDrawables()[2] != null);
    }

    private void save() {
        // Clearing the old toasts keeps an earlier "保存成功" from ending the wait before this save
        // completes.
        ShadowToast.reset();
        click(R.id.btn_save);
        host.until("saved", () -> "保存成功".equals(toast()));
    }

    private ListView list() {
        return (ListView) host.top().findViewById(R.id.list);
    }

    private CheckBox box(int day, int id) {
        // The row index is the Monday-first day, from 0 (Monday) to 6 (Sunday), and getChildAt
        // counts only rows that are laid out.
        return (CheckBox) list().getChildAt(day).findViewById(id);
    }

    private static String span(Calendar monday, int weeks) {
        // Cloned so the caller's Monday is not moved; for example, a Monday of 03月04日 gives
        // "03月04日~03月10日".
        Calendar c = (Calendar) monday.clone();
        c.add(Calendar.DAY_OF_YEAR, weeks * 7);
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
        String first = format.format(c.getTime());
        c.add(Calendar.DAY_OF_YEAR, 6);
        return first + "~" + format.format(c.getTime());
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the count picker, chooses that value and confirms; returns the values it offered. */
    private String pick(String value) {
        click(R.id.layout_change_num);
        View content = popup().getContentView();
        NumberPicker picker = (NumberPicker) content.findViewById(R.id.right_picker);
        // The displayed values can outnumber the picker's range, so only the first maxValue + 1
        // are offered, and the wanted value's index in that list is set before confirming.
        List<String> values = Arrays.asList(picker.getDisplayedValues()).subList(0, picker.getMaxValue() + 1);
        picker.setValue(values.indexOf(value));
        content.findViewById(R.id.right_butotn).performClick();
        host.settle();
        return values.toString();
    }

    /** The days of the month shown that carry the mark. */
    private List<String> marked() {
        GridView grid = (GridView) host.top().findViewById(R.id.gv_calendar);
        List<String> out = new ArrayList<>();
        // Only cells that are laid out are checked, and cells without the mark view are skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View mark = grid.getChildAt(i).findViewById(R.id.has_appointment);
            if (mark != null && mark.getVisibility() == View.VISIBLE) {
                out.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_dayview)).getText().toString());
            }
        }
        return out;
    }

    private void tapDay(int day) {
        GridView grid = (GridView) host.top().findViewById(R.id.gv_calendar);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.tv_dayview);
            if (text != null && text.getText().toString().equals(String.valueOf(day))) {
                // Child indexes count from the first visible cell, so the adapter position adds
                // getFirstVisiblePosition.
                int position = grid.getFirstVisiblePosition() + i;
                grid.performItemClick(grid.getChildAt(i), position, grid.getItemIdAtPosition(position));
                host.settle();
                return;
            }
        }
        // Thrown when no visible cell shows that day number.
        throw new AssertionError("no day " + day);
    }

    /** The calendar's patient list: each half-day's title, then "name disease" per patient. */
    private List<String> rows() {
        ListView list = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.simple_text_view);
            // Rows with a title view are the half-day headers, and the rest are patient rows read
            // as "name disease".
            out.add(title != null ? title.getText().toString()
                    : ((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.disease)).getText());
        }
        return out;
    }
}
