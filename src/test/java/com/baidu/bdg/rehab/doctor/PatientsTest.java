/*
 * Drives the patient list end to end against the test server. Each test seeds patient links on
 * `server`, reaches the list through `openPatients`, and reads it back through `rows`, which
 * renders every adapter row fresh and joins group labels and names into one bracketed string. All
 * helpers share the `host` inherited from AppTestCase, which tracks the top activity. Calls must
 * follow the screen flow, because each `until` returns only once the named activity or condition
 * has appeared. The tests cover date and name grouping, the side index, the department tab,
 * search, refresh, adding with validation, and linking a free patient to a phone.
 */
package com.baidu.bdg.rehab.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.view.SideBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class PatientsTest extends AppTestCase {

    /**
     * The doctor account every test signs in as. Seeded links are keyed by this number, so only
     * patients linked to it appear in that doctor's list.
     */
    private static final String DOCTOR = "13800000004";

    /** From the start to the patient list: sign-in, the profile, the work tab's "我的患者". */
    private PatientActivity openPatients() {
        signInWithProfile(DOCTOR);
        click(R.id.my_patient_view);
        PatientActivity patients = host.until(PatientActivity.class);
        // The wait succeeds only once at least one row exists, so every caller must seed a patient
        // first; with an empty list this wait never succeeds.
        host.until("the patients", () -> list().getCount() > 0);
        return patients;
    }

    private ListView list() {
        // The lookup goes through host.top() on every call, so it always reads the activity on top
        // at that moment rather than one captured earlier.
        return (ListView) host.top().findViewById(R.id.patient_list_view);
    }

    /** The list as shown: each group's label, then each patient's name. */
    private String rows() {
        ListView list = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row each time, so the text reflects
            // the adapter's data and not leftovers from a recycled view.
            View row = list.getAdapter().getView(i, null, list);
            TextView label = (TextView) row.findViewById(R.id.simple_text_view);
            TextView name = (TextView) row.findViewById(R.id.name);
            // Every row can carry a label view, but only the rows that open a group show it.
            // Keeping visible labels only is what places group headers between the names in the
            // output.
            if (label != null && label.getVisibility() == View.VISIBLE) {
                out.add(label.getText().toString());
            }
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        // List.toString yields the "[a, b, c]" form that the assertions compare against.
        return out.toString();
    }

    private void search(String query) {
        type((EditText) host.top().findViewById(R.id.search_edit_view), query);
    }

    /** Opens a row of AddPatientActivity, types the text in TextInputActivity and confirms it. */
    private void input(int row, String text) {
        click(row);
        type(host.until(TextInputActivity.class).inputEditView, text);
        click(R.id.right_tv);
        // Waiting for the form again makes the next call start on AddPatientActivity, not on the
        // input screen that is still closing.
        host.until(AddPatientActivity.class);
    }

    @Test
    public void listByDateWithoutDepartmentTab() {
        // The last argument behaves as days since linking, going by the assertion below: 0 falls
        // under the first group, 40 under the earlier group, and 1 depends on the weekday.
        server.patientLinks(DOCTOR, "李四", "13900000002", 40);
        server.patientLinks(DOCTOR, "王五", "13900000003", 1);
        server.patientLinks(DOCTOR, "张三", "13900000001", 0);
        PatientActivity patients = openPatients();
        // Yesterday is in this week unless today is a Monday.
        assertEquals(LocalDate.now().getDayOfWeek() == DayOfWeek.MONDAY ? "[今日添加, 张三, 更早添加, 王五, 李四]"
                : "[今日添加, 张三, 本周添加, 王五, 更早添加, 李四]", rows());
        // With no other doctor joined, the department tab stays hidden, and date order shows no
        // side index.
        assertEquals(View.GONE, patients.findViewById(R.id.tab_department).getVisibility());
        assertEquals(View.GONE, patients.findViewById(R.id.sidebar).getVisibility());
    }

    @Test
    public void listByNameInLetterGroupsWithSideIndex() {
        // Thirteen names give twelve letter groups plus one name that starts with a digit. That
        // name must fall into the trailing "#" group.
        String[] names = {"张三", "3床", "艾青", "白雪", "陈晨", "邓超", "冯磊", "高峰", "黄河", "李四", "马丽", "孙悦", "王芳"};
        for (int i = 0; i < names.length; i++) {
            // Each patient gets a distinct eleven-digit phone and a different age: i=0 gives
            // 13900000010 at 0 days, and i=12 gives 13900000022 at 12 days.
            server.patientLinks(DOCTOR, names[i], "139000000" + (10 + i), i);
        }
        PatientActivity patients = openPatients();
        click(R.id.patient_tab_name);
        // The tab switch reloads the list, so the test waits until the first row carries the A
        // label before reading it.
        host.until("the name groups", () -> rows().startsWith("[A,"));
        assertEquals("[A, 艾青, B, 白雪, C, 陈晨, D, 邓超, F, 冯磊, G, 高峰, H, 黄河, L, 李四, M, 马丽, S, 孙悦,"
                + " W, 王芳, Z, 张三, #, 3床]", rows());
        // The line above the first row: one, however often that row is drawn, and gone when the
        // row is reused further down.
        ListView list = list();
        // Row 0 opens the first group, and its first child is the divider line drawn above it.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        int children = row.getChildCount();
        // Rebinding the same view to the same position must not stack another divider child on top
        // of the first.
        list.getAdapter().getView(0, row, list);
        assertEquals(children, row.getChildCount());
        // Reusing that view for position 1, which is mid-group, has to hide the divider it
        // carried.
        list.getAdapter().getView(1, row, list);
        assertEquals(View.GONE, row.getChildAt(0).getVisibility());

        SideBar sideBar = (SideBar) patients.findViewById(R.id.sidebar);
        assertEquals(View.VISIBLE, sideBar.getVisibility());
        // The bar holds the 13 labels shown above, so 5.5/13 of its height is the middle of the
        // sixth entry (A B C D F G). That entry is G, and its first patient sits at list position
        // 5.
        float y = sideBar.getHeight() * 5.5f / 13;
        long t = SystemClock.uptimeMillis();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Settling lets the touch handling show the letter bubble and scroll the list before the
        // assertions run.
        host.settle();
        assertEquals("G", ((TextView) patients.findViewById(R.id.dialog)).getText().toString());
        assertEquals(5, list().getFirstVisiblePosition());
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, y, 0));
        // Lifting the finger hides the bubble as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, patients.findViewById(R.id.dialog).getVisibility());
    }

    @Test
    public void departmentTabShowsEachDoctorsPatients() {
        // A second doctor joining the team is what makes the department tab appear.
        server.doctorJoins(DOCTOR, "13800000005", "李医生");
        server.patientLinks(DOCTOR, "张三", "13900000001", 0);
        server.patientLinks("13800000005", "周七", "13900000003", 0);
        server.patientLinks("13800000005", "吴九", "13900000004", 0);
        PatientActivity patients = openPatients();
        assertEquals(View.VISIBLE, patients.findViewById(R.id.tab_department).getVisibility());
        click(R.id.tab_department);
        ExpandableListView groups = (ExpandableListView) patients.findViewById(R.id.patient_exp_list_view);
        // The test expects two groups: the signed-in doctor and the joined one.
        host.until("the doctors", () -> groups.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(View.GONE, patients.findViewById(R.id.layout_tab_order).getVisibility());
        // The test fixes no group order, so the joined doctor's index is found by matching the
        // group's name.
        int other = "李医生".equals(groups.getExpandableListAdapter().getGroup(0)) ? 0 : 1;
        View header = groups.getExpandableListAdapter().getGroupView(other, false, null, groups);
        // The header counts that doctor's two seeded patients.
        assertEquals("2", ((TextView) header.findViewById(R.id.doctor_patient_num)).getText().toString());

        // This converts the group index into its flat position among the headers and children
        // currently visible.
        int at = groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(other));
        // The first click expands the group. The second hits its first child, which now sits right
        // after the header.
        groups.performItemClick(null, at, 0);
        groups.performItemClick(null, at + 1, 0);
        PatientDetailActivity detail = host.until(PatientDetailActivity.class);
        String name = ((TextView) detail.findViewById(R.id.name)).getText().toString();
        // Either patient is accepted, because the order of the children is not asserted.
        assertTrue(name, name.equals("周七") || name.equals("吴九"));
    }

    @Test
    public void searchByChineseAndByPinyin() {
        server.patientLinks(DOCTOR, "张三", "13900000001", 0);
        server.patientLinks(DOCTOR, "张小明", "13900000002", 1);
        server.patientLinks(DOCTOR, "李四", "13900000003", 40);
        openPatients();
        search("张");
        // A single Chinese character matches every name that contains it, in list order and
        // without group labels.
        host.until("the Chinese search", () -> rows().equals("[张三, 张小明]"));
        // A mixed-case pinyin query matches too.
        search("LiSi");
        host.until("the pinyin search", () -> rows().equals("[李四]"));
        // A query of only a space brings back the full grouped list, just as an empty one does.
        search(" ");
        assertTrue(rows(), rows().startsWith("[今日添加, 张三,"));

        // Cleared before the search has answered: the whole list stays.
        search("张");
        search("");
        // Settling lets the late answer to the earlier query arrive. The full list must survive it
        // instead of being replaced by the search results.
        host.settle();
        assertTrue(rows(), rows().startsWith("[今日添加, 张三,"));
    }

    @Test
    public void pullToRefreshLoadsNewPatients() {
        server.patientLinks(DOCTOR, "张三", "13900000001", 0);
        PatientActivity patients = openPatients();
        // This link is added after the list has loaded, so only the pull-to-refresh can bring it
        // in.
        server.patientLinks(DOCTOR, "李四", "13900000002", 0);
        pullToRefresh(patients.findViewById(R.id.refresh_layout));
        // Both links are from today, and the newer one comes first.
        host.until("the reload", () -> rows().equals("[今日添加, 李四, 张三]"));
    }

    @Test
    public void addPatientThroughTextInput() {
        // The existing patient is 40 days old, so the new patient opens its own group at the top.
        server.patientLinks(DOCTOR, "张三", "13900000001", 40);
        openPatients();
        click(R.id.right);
        host.until(AddPatientActivity.class);
        input(R.id.relative_iphone, "13900000077");
        input(R.id.relative_name, "钱八");
        input(R.id.relative_symptom, "半月板损伤");
        // The title bar's right text submits the form.
        click(R.id.right_tv);
        assertEquals("添加患者成功", toast());
        host.until(PatientActivity.class);
        host.until("the new patient", () -> rows().equals("[今日添加, 钱八, 更早添加, 张三]"));
        pick(list(), 1);
        PatientDetailActivity detail = host.until(PatientDetailActivity.class);
        // The description joins gender, age and symptom with spaces; no age was typed, so only the
        // age unit follows the gender.
        assertEquals("男 岁 半月板损伤", ((TextView) detail.findViewById(R.id.describe_info)).getText().toString());
    }

    @Test
    public void emptyAddIsRefused() {
        server.patientLinks(DOCTOR, "张三", "13900000001", 40);
        openPatients();
        click(R.id.right);
        host.until(AddPatientActivity.class);
        // Each submit reports only the first empty field, in the order phone, name, symptom, so
        // every refusal is checked before the next field is filled.
        click(R.id.right_tv);
        assertEquals("手机号不能为空", toast());
        input(R.id.relative_iphone, "13900000077");
        click(R.id.right_tv);
        assertEquals("姓名不能为空", toast());
        input(R.id.relative_name, "钱八");
        click(R.id.right_tv);
        assertEquals("病症不能为空", toast());
        host.back();
        host.until(PatientActivity.class);
        // Leaving after the refusals adds nothing to the list.
        assertEquals("[更早添加, 张三]", rows());
    }

    /**
     * A manual record saved for a new name makes a free patient (app_freepatient) and opens its
     * detail; the case's text is copied, and the patient is related to a phone, then chatted with.
     */
    @Test
    public void freePatientIsRelatedToAPhone() {
        signInWithProfile(DOCTOR);
        // This path runs from the work tab's record entry to the camera, then to manual entry,
        // then to the case record type.
        click(R.id.case_record);
        host.until(MyCameraActivity.class);
        click(R.id.word_image);
        host.until(CaseRecordActivity.class);
        click(R.id.rela_case);
        RecordDetailActivity record = host.until(RecordDetailActivity.class);
        ListView users = (ListView) record.findViewById(R.id.user_list_view);
        // The form's rows arrive asynchronously, and `fill` needs them in place.
        host.until("the form", () -> users.getAdapter().getCount() > 0);
        fill(users, "姓名", "赵六");
        fill((ListView) record.findViewById(R.id.record_detail_list_view), "诊断", "半月板损伤");
        // Saving a record for a name that matches no patient returns to PatientActivity and offers
        // it as a new patient.
        click(R.id.right_layout);
        host.until(PatientActivity.class);
        click(R.id.new_patient_layout);
        PatientDetailActivity detail = host.until(PatientDetailActivity.class);
        ListView cases = (ListView) detail.findViewById(R.id.listview);
        host.until("the case", () -> cases.getAdapter().getCount() == 1);
        // A patient that is not linked to a phone cannot be chatted with, so the button starts
        // hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.chat_button).getVisibility());
        cases.getAdapter().getView(0, null, cases).findViewById(R.id.copy).performClick();
        assertEquals("内容已复制", toast());
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text puts each field on its own line as name:value.
        assertTrue(copied, copied.contains("\n诊断:半月板损伤\n"));

        click(R.id.relative_button);
        // The relate button opens an AlertDialog, and the newest one is the phone prompt.
        AlertDialog relate = ShadowAlertDialog.getLatestAlertDialog();
        type((EditText) relate.findViewById(R.id.telephone), "13900000099");
        relate.findViewById(R.id.sure_button).performClick();
        // The link completes asynchronously. Once it does, the chat button replaces the relate
        // button, and the recorded name is kept.
        host.until("the link", () -> detail.findViewById(R.id.chat_button).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.relative_button).getVisibility());
        assertEquals("赵六", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        click(R.id.chat_button);
        // The conversation id is "USER:" followed by the passport id the server assigned to that
        // phone.
        assertEquals("USER:" + server.passportId("13900000099"),
                host.until(ConversationActivity.class).getIntent().getStringExtra("CONVERSATION_ID"));
    }

    /** Types a value into the form row of that field name. */
    private static void fill(ListView form, String field, String value) {
        // Every row is built fresh, and the first row whose key text equals the field name
        // receives the value.
        for (int i = 0; i < form.getAdapter().getCount(); i++) {
            View row = form.getAdapter().getView(i, null, form);
            TextView key = (TextView) row.findViewById(R.id.key_string);
            if (key != null && key.getText().toString().equals(field)) {
                type((EditText) row.findViewById(R.id.value_string), value);
                return;
            }
        }
        // Failing with the field name makes a changed form label show up at once in the test
        // output.
        throw new AssertionError("no field " + field);
    }
}
