/*
 * Covers doctor groups, the personal center, the group chooser on the chat tab, reminders for
 * patients not yet activated, and adding patients in a batch by phone. Each test first seeds the
 * fake server with doctors, group joins and invitations, then signs in. Helpers flatten views into
 * pipe-joined strings: group rows with the selected one in brackets, the member grid with "*" for
 * the admin and "(x)" for marked members, and activation rows with the remind button's word. This
 * lets a test compare a whole screen in one assertion. openActivation, openGroups and openLedGroup
 * reach a screen and wait until its list has loaded; openLedGroup reuses the groups screen when it
 * is already on top.
 */
package com.baidu.bdg.rehab.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.Constant;
import com.baidu.bdg.rehab.doctor.fragment.AppointmentCheckFragment;
import com.baidu.bdg.rehab.doctor.fragment.ChatFragment;
import com.baidu.bdg.rehab.doctor.fragment.TabMeFragment;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Doctor groups, the personal center, the group chooser, activation reminders, batch add (issue 7). */
public class GroupsTest extends AppTestCase {

    /**
     * Phone numbers of the signed-in doctor, another doctor, and two patients.
     */
    private static final String ME = "13800000007";
    private static final String OTHER = "13800000017";
    private static final String P1 = "13900000071";
    private static final String P2 = "13900000072";

    // ---- group chooser ----

    @Test
    public void chooserMarksTheGroupThatActivationLists() {
        server.doctorSignsUp(OTHER, "李医生");
        // doctorJoins puts its second doctor into the first doctor's team, so ME belongs to
        // OTHER's team as well as leading a team.
        server.doctorJoins(OTHER, ME, "王医生");
        server.patientInvited(ME, P1, "半月板损伤", "半月板修复术");
        // Each doctor invites one patient, so the chosen group decides which patient the
        // activation list shows.
        server.patientInvited(OTHER, P2, "脑卒中", "");
        signInWithProfile(ME);
        click(R.id.task_layout);
        tap(page(ChatFragment.class).findViewById(R.id.layout_title));
        // The chooser is a popup whose content view is the list itself.
        ListView chooser = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // "All groups" starts selected, above the led team and the joined team.
        assertEquals("[全部分组]|王医生的团队|李医生的团队", groupRows(chooser));

        // Choosing OTHER's team selects it, and the activation list then shows only P2, the
        // patient OTHER invited.
        pick(chooser, 2);
        assertEquals("全部分组|王医生的团队|[李医生的团队]", groupRows(chooser));
        openActivation();
        assertEquals(P2 + " 提醒", activationRows());
    }

    // ---- personal center ----

    @Test
    public void personalCenterOpensItsRowsAndSignsOut() {
        signInWithProfile(ME);
        click(R.id.center_layout);
        tap(page(TabMeFragment.class).findViewById(R.id.right_tv));
        host.until(TerminalActivity.class);
        assertEquals("王医生|市第一人民医院|康复医学科", texts(R.id.doctor_name, R.id.doctor_hospital, R.id.doctor_department));
        // Turned, the screen is made again with its one page.
        host.recreate();
        // After recreation the activity must hold exactly one fragment, not a second copy added on
        // top.
        assertEquals(1, ((TerminalActivity) host.top()).getSupportFragmentManager().getFragments().size());

        int[] rows = {R.id.center_content_group, R.id.center_content_arrange, R.id.center_content_setting};
        Class<?>[] screens = {CenterGroupActivity.class, TerminalActivity.class, CenterSettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // Each row is opened from the center fragment, and back must return to that same
            // instance, not a new one.
            Fragment center = fragment();
            click(rows[i]);
            assertEquals(screens[i], host.top().getClass());
            // The arrange row reuses TerminalActivity, this time with an appointment page.
            if (i == 1) {
                assertTrue(fragment() instanceof AppointmentCheckFragment);
            }
            host.back();
            assertTrue(fragment() == center);
        }

        click(R.id.exit_account);
        host.until(LoginActivity.class);
        assertNull(host.find(MainActivity.class));
        // Signing out leaves no main screen and an empty cookie string.
        assertEquals("", MethodUtils.getCookie());
    }

    // ---- groups and group detail ----

    @Test
    public void groupsSplitLeadAndMemberAndOnlyTheLedOneIsEditable() {
        server.doctorSignsUp(OTHER, "李医生");
        server.doctorJoins(OTHER, ME, "王医生");
        signInWithProfile(ME);
        CenterGroupActivity groups = openGroups();
        ListView admin = (ListView) groups.findViewById(R.id.group_admin_list_view);
        ListView member = (ListView) groups.findViewById(R.id.group_normal_list_view);
        // The admin list holds the team ME leads, the member list the team ME was added to.
        assertEquals("王医生的团队", groupRows(admin));
        assertEquals("李医生的团队", groupRows(member));

        pick(admin, 0);
        host.until(CenterGroupDetailActivity.class);
        assertEquals("管理医疗小组|王医生的团队|市第一人民医院|康复医学科", texts(R.id.title, R.id.name, R.id.hospital, R.id.department));
        // In the led team the admin comes first with "*", followed by the add "+" and delete "-"
        // cells.
        assertEquals("王医生*|+|-", members());
        host.back();

        pick(member, 0);
        host.until(CenterGroupDetailActivity.class);
        assertEquals("医疗小组详情|李医生的团队", texts(R.id.title, R.id.name));
        // A team ME only belongs to has no add or delete cells.
        assertEquals("李医生*|王医生", members());
    }

    @Test
    public void theAdminsBadgeAndNameStayClearOfEachOtherAndOfTheNextRow() {
        signInWithProfile(ME);
        for (int i = 1; i <= 4; i++) {
            // Four more members make the grid wrap, so cell 4 sits on the row below the admin.
            server.doctorSignsUp("1380000010" + i, "医生" + i);
            server.doctorJoins(ME, "1380000010" + i, "医生" + i);
        }
        openLedGroup();
        AdapterView<?> grid = grid();
        View admin = grid.getChildAt(0);
        Rect badge = bounds(admin.findViewById(R.id.group_grid_item_admin));
        Rect name = bounds(admin.findViewById(R.id.group_grid_item_name));
        assertEquals(View.VISIBLE, admin.findViewById(R.id.group_grid_item_admin).getVisibility());
        // The badge must not overlap the name, and the name must not reach into the next row.
        assertFalse(Rect.intersects(badge, name));
        assertFalse(Rect.intersects(name, bounds(grid.getChildAt(4))));
    }

    @Test
    public void addingAMemberTakesAKnownDoctorOnly() {
        server.doctorSignsUp(OTHER, "李医生");
        signInWithProfile(ME);
        openLedGroup();
        // With the admin as the only member, cell 1 is the "+" cell.
        cell(1);
        EditText phone = (EditText) host.until(CenterGroupAddActivity.class).findViewById(R.id.edit_phone);
        // A seven-digit number is refused locally with a toast.
        type(phone, "1380000");
        click(R.id.btn_save);
        assertEquals("请输入正确的手机号码", toast());
        // A well-formed number with no doctor account is refused by the server, and the add screen
        // stays open.
        type(phone, "13800000099");
        click(R.id.btn_save);
        host.until("the refusal", () -> "添加用户失败：该手机号尚未注册医生账号".equals(toast()));
        assertTrue(host.top() instanceof CenterGroupAddActivity);

        type(phone, OTHER);
        // The tap is answered before the server is: the request does not hold the screen.
        host.top().findViewById(R.id.btn_save).performClick();
        assertFalse(host.top().isFinishing());
        host.until(CenterGroupDetailActivity.class);
        assertEquals("王医生*|李医生|+|-", members());
        host.back();
        // Reopening from the groups screen shows the same members, so the add was stored on the
        // server.
        openLedGroup();
        assertEquals("王医生*|李医生|+|-", members());
    }

    @Test
    public void deleteModeRemovesAMemberButNotTheAdmin() {
        server.doctorJoins(ME, OTHER, "李医生");
        signInWithProfile(ME);
        openLedGroup();
        assertEquals("王医生*|李医生|+|-", members());
        // With one other member, cell 3 is "-": delete mode hides "+" and "-" and marks every
        // member but the admin.
        cell(3);
        assertEquals("王医生*|李医生(x)", members());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.btn_sub_save).getVisibility());
        // Tapping the admin changes nothing; tapping the marked member takes it off the grid
        // before any save.
        cell(0);
        cell(1);
        assertEquals("王医生*", members());
        // Delete mode lasts until the server has answered the save, which does not hold the screen.
        host.top().findViewById(R.id.btn_sub_save).performClick();
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.btn_sub_save).getVisibility());
        host.until("the saved removal", () -> members().equals("王医生*|+|-"));

        host.back();
        // Reopening shows the removal was stored on the server.
        openLedGroup();
        assertEquals("王医生*|+|-", members());
    }

    // ---- patients not yet activated ----

    @Test
    public void activationListsSearchesAndRemindsOneThenAll() throws Exception {
        server.patientInvited(ME, P1, "半月板损伤", "半月板修复术");
        server.patientInvited(ME, P2, "脑卒中", "");
        signInWithProfile(ME);
        openActivation();
        assertEquals(P1 + " 提醒|" + P2 + " 提醒", activationRows());
        // The search matches on part of the number: "72" fits only P2, and clearing the text
        // restores both rows.
        type((EditText) host.top().findViewById(R.id.search_edit_view), "72");
        host.until("the search", () -> activationRows().equals(P2 + " 提醒"));
        type((EditText) host.top().findViewById(R.id.search_edit_view), "");
        assertEquals(P1 + " 提醒|" + P2 + " 提醒", activationRows());

        ListView list = (ListView) host.top().findViewById(R.id.patient_list_view);
        // Reminding one row changes only that row's button word.
        tap(list.getAdapter().getView(0, null, list).findViewById(R.id.active_remind));
        assertEquals("已提醒患者激活", toast());
        assertEquals(P1 + " 已提醒|" + P2 + " 提醒", activationRows());

        // A reminder that does not reach the server leaves its row to be reminded again.
        String backend = unreachable();
        tap(list.getAdapter().getView(1, null, list).findViewById(R.id.active_remind));
        host.until("the failure", () -> toast().startsWith("提醒失败："));
        assertEquals(P1 + " 已提醒|" + P2 + " 提醒", activationRows());
        Constant.DEPLOYMENT = backend;

        // The title's right button reminds every row at once.
        click(R.id.right_tv);
        assertEquals(P1 + " 已提醒|" + P2 + " 已提醒", activationRows());
        // Both reminders reached the server: a new list shows them from their alert times.
        host.back();
        openActivation();
        assertEquals(P1 + " 已提醒|" + P2 + " 已提醒", activationRows());
    }

    @Test
    public void aRowOpensItsReminderWhichRemindsOrIgnores() {
        server.patientInvited(ME, P1, "半月板损伤", "半月板修复术");
        server.patientInvited(ME, P2, "脑卒中", "");
        signInWithProfile(ME);
        openActivation();
        pick((ListView) host.top().findViewById(R.id.patient_list_view), 0);
        host.until("the reminder", () -> host.top().findViewById(R.id.remind_view) != null);
        // The reminder shows the patient's number, disease, surgery, and a remind button; P1's
        // surgery text is set, unlike P2's.
        assertEquals("患者 " + P1 + "|" + P1 + "|半月板损伤|半月板修复术|提醒患者激活",
                texts(R.id.title, R.id.number, R.id.desease, R.id.surgery, R.id.remind_view));
        click(R.id.remind_view);
        assertEquals("已提醒患者激活", toast());
        // After reminding, the button reads as done for the day and is disabled.
        assertEquals("今日已提醒", texts(R.id.remind_view));
        assertFalse(host.top().findViewById(R.id.remind_view).isEnabled());
        host.back();
        // The list shows the reminder sent from the detail screen.
        assertEquals(P1 + " 已提醒|" + P2 + " 提醒", activationRows());

        pick((ListView) host.top().findViewById(R.id.patient_list_view), 1);
        host.until("the reminder", () -> host.top().findViewById(R.id.link_ignore) != null);
        // Ignoring a patient removes its row from the list.
        click(R.id.link_ignore);
        assertEquals("已忽略该患者", toast());
        host.back();
        assertEquals(P1 + " 已提醒", activationRows());
    }

    // ---- batch add by phone ----

    @Test
    public void batchAddShowsTheAddedAndTheFailedPhones() {
        server.patientInvited(ME, P1, "脑卒中", "");
        signInWithProfile(ME);
        click(R.id.task_layout);
        // The chat page's right button opens batch add, which loads the disease list first.
        tap(page(ChatFragment.class).findViewById(R.id.right_tv));
        host.until("the diseases", () -> host.top().findViewById(R.id.disease_layout) != null);
        ListView phones = (ListView) host.top().findViewById(R.id.add_patient_list_view);
        View first = phones.getAdapter().getView(0, null, phones);
        // A number committed before a disease is chosen is refused.
        type((EditText) first.findViewById(R.id.add_patient_edit_view), P1);
        tap(first.findViewById(R.id.confirm_commit));
        assertEquals("请先选择疾病", toast());
        click(R.id.disease_layout);
        // Item 1 of the disease dialog fills in that disease and its surgery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.settle();
        assertEquals("半月板损伤|半月板修复术", texts(R.id.add_patient_disease, R.id.add_patient_surgery));

        for (String phone : new String[]{P1, P2}) {
            // Each number typed into the last row and added leaves a new empty row at the end, so
            // two numbers give three rows.
            View input = phones.getAdapter().getView(phones.getAdapter().getCount() - 1, null, phones);
            type((EditText) input.findViewById(R.id.add_patient_edit_view), phone);
            tap(input.findViewById(R.id.add_new_view));
        }
        assertEquals(3, phones.getAdapter().getCount());
        // A number typed in the last row is checked even with numbers listed.
        View input = phones.getAdapter().getView(2, null, phones);
        type((EditText) input.findViewById(R.id.add_patient_edit_view), "1390000");
        tap(input.findViewById(R.id.confirm_commit));
        assertEquals("请输入正确的手机号码", toast());
        assertEquals(3, phones.getAdapter().getCount());
        // Committing sends the listed numbers: P1 was already invited and fails, P2 is added.
        tap(phones.getAdapter().getView(2, null, phones).findViewById(R.id.confirm_commit));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        // The result dialog lists added numbers, then failed ones, one per line.
        assertEquals("添加成功：\n" + P2 + "\n添加失败：\n" + P1 + "\n",
                ((TextView) result.findViewById(R.id.simple_text_view)).getText().toString());

        tap(result.getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming returns to the home screen, where both patients now wait for activation.
        host.until(MainActivity.class);
        openActivation();
        assertEquals(P1 + " 提醒|" + P2 + " 提醒", activationRows());
    }

    // ---- helpers ----

    /** The fragment shown by the TerminalActivity on top. */
    private Fragment fragment() {
        List<Fragment> fragments = ((TerminalActivity) host.top()).getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one shown.
        return fragments.get(fragments.size() - 1);
    }

    /** Where a view stands in its window. */
    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates plus the view's own size give its rectangle for overlap checks.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private void tap(View view) {
        view.performClick();
        // Settling after the click lets posted work run before the caller checks the screen.
        host.settle();
    }

    /** From the home screen's task page, the patients not yet activated. */
    private void openActivation() {
        click(R.id.task_layout);
        tap(page(ChatFragment.class).findViewById(R.id.left_tv));
        host.until("the activation list", () -> host.top().findViewById(R.id.patient_list_view) != null);
    }

    /** From the me tab through the personal center to the groups. */
    private CenterGroupActivity openGroups() {
        click(R.id.center_layout);
        tap(page(TabMeFragment.class).findViewById(R.id.right_tv));
        host.until(TerminalActivity.class);
        click(R.id.center_content_group);
        CenterGroupActivity groups = host.until(CenterGroupActivity.class);
        // Waits until the admin list has rows, so callers can pick row 0.
        host.until("the groups", () -> ((ListView) groups.findViewById(R.id.group_admin_list_view)).getCount() > 0);
        return groups;
    }

    /** The detail of the group the doctor leads, from the groups screen (opened when not on top). */
    private void openLedGroup() {
        // Going to the groups screen again from the center would push another copy of it, so the
        // one on top is reused.
        CenterGroupActivity groups = host.top() instanceof CenterGroupActivity ? (CenterGroupActivity) host.top() : openGroups();
        pick((ListView) groups.findViewById(R.id.group_admin_list_view), 0);
        // The test proceeds only once the detail screen is on top and its grid has cells.
        host.until("the members", () -> host.top() instanceof CenterGroupDetailActivity && grid().getCount() > 0);
    }

    private AdapterView<?> grid() {
        return (AdapterView<?>) host.top().findViewById(R.id.group_grid_view);
    }

    private void cell(int position) {
        pick(grid(), position);
    }

    /**
     * The member grid: each member's name, "*" for the admin badge, "(x)" for the delete mark; the
     * add and delete cells as "+" and "-".
     */
    private String members() {
        AdapterView<?> grid = grid();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            String name = ((TextView) cell.findViewById(R.id.group_grid_item_name)).getText().toString();
            // The add and delete cells have empty names; their thumb's content description gives
            // "+" or "-".
            if (name.isEmpty()) {
                out.add(String.valueOf(cell.findViewById(R.id.group_grid_item_thumb).getContentDescription()));
                continue;
            }
            boolean admin = cell.findViewById(R.id.group_grid_item_admin).getVisibility() == View.VISIBLE;
            // The delete mark is the toggle_sub view, visible only in delete mode.
            boolean marked = cell.findViewById(R.id.toggle_sub).getVisibility() == View.VISIBLE;
            out.add(name + (admin ? "*" : "") + (marked ? "(x)" : ""));
        }
        return String.join("|", out);
    }

    /** Group rows as shown, the marked one in brackets. */
    private static String groupRows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView row = (TextView) adapter.getView(i, null, list).findViewById(R.id.group_text_view);
            // The chosen group is the one whose text view is selected.
            out.add(row.isSelected() ? "[" + row.getText() + "]" : row.getText().toString());
        }
        return String.join("|", out);
    }

    /** The activation list's rows: mobile and the remind button's word. */
    private String activationRows() {
        ListView list = (ListView) host.top().findViewById(R.id.patient_list_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row gives the patient's mobile and the remind button's current word, for
            // example " 提醒" or " 已提醒".
            out.add(((TextView) row.findViewById(R.id.active_item_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.active_remind)).getText());
        }
        return String.join("|", out);
    }
}
