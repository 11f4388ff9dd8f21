/*
 * Drives the signed-in doctor app through its home screens against a local test server: the work
 * tab header, banner and notices, the full notice list with its paging, read marking and deletion,
 * the me tab editors, log out and settings. Each test first seeds the server, then signs in, then
 * acts through clicks and swipes. It then waits on the shared host until the expected screen or
 * list content appears. Notice lists are checked as text: notices() renders every adapter row as
 * the user would read it, and names() and notice() pick out the patient names and the raw data
 * behind a row.
 */
package com.baidu.bdg.rehab.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.bdg.rehab.doctor.data.PatientProperty;
import com.baidu.bdg.rehab.doctor.fragment.AppointmentFragment;
import com.baidu.bdg.rehab.doctor.fragment.ChatFragment;
import com.baidu.bdg.rehab.doctor.fragment.TabMeFragment;
import com.baidu.bdg.rehab.doctor.fragment.TabWorkFragment;
import com.baidu.bdg.rehab.doctor.manager.AccountManager;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.view.photogallery.MediaChoseActivity;
import com.baidu.imc.IMPlusSDK;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Work tab, all notices, me tab and settings (issue 3). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends AppTestCase {

    /**
     * Doctor account that signs in; the seeded links and uploads are filed under it on the server,
     * tied to the patient account below.
     */
    private static final String DOCTOR = "13800000003";
    private static final String PATIENT = "13900000003";
    /**
     * The welcome notice every fresh account has, as notices() renders it: the leading star marks
     * it unread, and its time is left out.
     */
    private static final String WELCOME = "* 系统消息 欢迎使用 完善个人资料后即可管理患者、录入病历和安排复诊。";

    // ---- work tab ----

    @Test
    public void workTabShowsDoctorBannerAndNotices() {
        // Seeded before sign-in, so the first load of the work tab already holds the link notice
        // and counts one patient.
        server.patientLinks(DOCTOR, "张三", PATIENT, 0);
        signInWithProfile(DOCTOR);
        View work = TabWorkFragment.thisFragment.getView();
        // Header fields joined with "|": one patient from the seeded link, and no cases yet.
        assertEquals("王医生|主任医师|市第一人民医院|1|0", texts(work, R.id.user_name, R.id.user_title, R.id.hospital,
                R.id.user_patient_num, R.id.user_case_num));
        // Newest first, so the link notice sits above the welcome notice.
        assertEquals(Arrays.asList("* 张三 男 岁  已与您关联", WELCOME),
                notices(workList()));

        ViewPager slider = (ViewPager) work.findViewById(R.id.slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // Two banner pages; clicking the first opens the learn screen with its title and a content
        // address on the test server.
        assertEquals(2, slider.getAdapter().getCount());
        slider.getChildAt(0).performClick();
        host.settle();
        LearnActivity ad = host.until(LearnActivity.class);
        assertEquals("康复随访，从这里开始", ad.getIntent().getStringExtra("title"));
        assertTrue(ad.getIntent().getStringExtra("content").startsWith(server.baseUrl()));
    }

    @Test
    public void qrEntryShowsTheDoctorsCode() throws Exception {
        signInWithProfile(DOCTOR);
        click(R.id.user_two_code_code);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("王医生", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        // The code is drawn without a quiet zone: read it on a white border.
        int w = code.getWidth();
        int h = code.getHeight();
        // Example: a 100 by 100 code becomes a 140 by 140 canvas of 19600 white pixels.
        int border = 20;
        int[] pixels = new int[(w + 2 * border) * (h + 2 * border)];
        Arrays.fill(pixels, 0xFFFFFFFF);
        // The offset border * (w + 2 * border) + border is row 20, column 20 of the canvas (2820
        // for a 100 wide code), and the stride is the padded width, so each code row lands inside
        // the white frame.
        code.getPixels(pixels, border * (w + 2 * border) + border, w + 2 * border, 0, 0, w, h);
        // Read as a pure code: finder detection misreads a few small codes (ports vary per run).
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w + 2 * border, h + 2 * border, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The decoded text must equal the QR address held for the signed-in doctor and lie under
        // the server's static path.
        assertEquals(AccountManager.shareManager().docterInfo.qrUrl, text);
        assertTrue(text.startsWith(server.baseUrl() + "/static/"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void navigationEntriesOpenTheirScreens() {
        // Five linked patients, with numbers ending 11 to 15, so the work list holds six notices
        // below its header.
        for (int i = 1; i <= 5; i++) {
            server.patientLinks(DOCTOR, "患者" + i, "139000001" + (10 + i), 0);
        }
        signInWithProfile(DOCTOR);
        // Parallel arrays: header[i] and bar[i] are the two copies of one entry, and screens[i] is
        // the screen both must open.
        int[] header = {R.id.my_patient_view, R.id.my_schedule_view, R.id.case_record, R.id.audio_helper};
        int[] bar = {R.id.my_patient, R.id.my_schedule, R.id.record_image, R.id.audio_image};
        Class<?>[] screens = {PatientActivity.class, TerminalActivity.class, MyCameraActivity.class,
                PreviewNoticeActivity.class};
        for (int i = 0; i < header.length; i++) {
            open(header[i], screens[i]);
        }
        // Once the header has scrolled away, the same entries float over the list.
        View work = TabWorkFragment.thisFragment.getView();
        // Before any scroll, the floating copy is hidden.
        assertFalse(work.findViewById(R.id.my_patient).isShown());
        // Dragging from near the bottom to near the top scrolls the list forward and moves the
        // header out of view.
        swipe(workList(), workList().getHeight() - 10, 10);
        assertTrue(work.findViewById(R.id.my_patient).isShown());
        for (int i = 0; i < bar.length; i++) {
            open(bar[i], screens[i]);
        }
    }

    /**
     * Clicks an entry and waits for any screen to replace the main one, then checks its class. It
     * then goes back and waits for the main screen, so the next entry starts from the same state.
     */
    private void open(int entry, Class<?> screen) {
        click(entry);
        host.until(screen.getSimpleName(), () -> !(host.top() instanceof MainActivity));
        assertEquals(screen, host.top().getClass());
        // The schedule entry must open the terminal screen with the appointment fragment as its
        // first fragment.
        if (host.top() instanceof TerminalActivity) {
            assertTrue(((TerminalActivity) host.top()).getSupportFragmentManager().getFragments().get(0)
                    instanceof AppointmentFragment);
        }
        host.back();
        host.until(MainActivity.class);
    }

    @Test
    public void noticesOpenTheRecordOrThePatient() {
        // One link and one upload make three notices with the welcome one, the upload being
        // newest.
        server.patientLinks(DOCTOR, "张三", PATIENT, 0);
        server.patientUploads(DOCTOR, PATIENT, "2", "女", "45");
        signInWithProfile(DOCTOR);
        ListView list = workList();
        List<String> shown = notices(list);
        // The sex and age given to patientUploads show in the upload row.
        assertEquals("* 张三 女 45岁  患者上传了检查报告", shown.get(0));
        assertEquals(3, shown.size());

        // A record notice (types 1-3) opens that record (the list counts its header as position 0).
        pick(list, 1);
        // The case and patient ids handed to the record screen must match the ext data of adapter
        // item 0, the row at list position 1.
        RecordDetailActivity record = host.until(RecordDetailActivity.class);
        assertEquals(notice(list, 0, "medical_case", "medical_case_id"), record.getIntent().getStringExtra("caseid"));
        assertEquals(notice(list, 0, "patient", "pid"), record.getIntent().getStringExtra("patientid"));
        host.back();
        host.until(MainActivity.class);
        // A patient notice (type 5) fetches the patient and opens it.
        pick(list, 2);
        // Position 2 is adapter item 1, the link notice; the screen receives the fetched patient
        // as a serializable extra.
        PatientDetailActivity patient = host.until(PatientDetailActivity.class);
        assertEquals("张三", ((PatientProperty) patient.getIntent().getSerializableExtra("data")).name);
        host.back();
        host.until(MainActivity.class);
        // Other notices open nothing.
        pick(list, 3);
        // Position 3 is the welcome notice, and clicking it leaves the main screen on top.
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void pullToRefreshReloadsNoticesAndHeader() {
        // Signing in before seeding makes the first load show only the welcome notice. The refresh
        // must then pick up both new notices and the new counts.
        signInWithProfile(DOCTOR);
        server.patientLinks(DOCTOR, "张三", PATIENT, 0);
        server.patientUploads(DOCTOR, PATIENT, "1", "男", "30");
        View work = TabWorkFragment.thisFragment.getView();
        assertEquals(1, notices(workList()).size());
        pullToRefresh(work.findViewById(R.id.refresh_layout));
        // Three rows: upload, link and welcome.
        host.until("the new notices", () -> notices(workList()).size() == 3);
        assertEquals("1|1", texts(work, R.id.user_patient_num, R.id.user_case_num));
    }

    @Test
    public void lookMoreOpensAllNotices() {
        signInWithProfile(DOCTOR);
        click(R.id.look_more);
        host.until(AllMessageActivity.class);
        // A fresh account has the welcome notice alone.
        host.until("the notices", () -> notices(allList()).size() == 1);
        assertEquals(WELCOME, notices(allList()).get(0));
    }

    // ---- all notices ----

    @Test
    public void allNoticesComeInPagesAfterTheLastId() {
        // 22 links plus the welcome notice make 23 rows, loaded ten at a time: 10, then 20, then
        // all 23.
        for (int i = 1; i <= 22; i++) {
            server.patientLinks(DOCTOR, "患者" + i, "139000001" + (10 + i), 0);
        }
        openAllNotices();
        // First page, newest first: names 22 down to 13.
        assertEquals(names(22, 13), names(allList()));
        scrollToEnd(allList());
        host.until("the second page", () -> notices(allList()).size() == 20);
        // The second page continues after the last row shown, with names 12 down to 3.
        assertEquals(names(22, 3), names(allList()));
        scrollToEnd(allList());
        // The last page adds names 2 and 1 and the welcome notice.
        host.until("the last page", () -> notices(allList()).size() == 23);
        // Back at the top, a refresh starts again from the newest.
        for (int i = 0; i < 20 && allList().canScrollVertically(-1); i++) {
            swipe(allList(), 10, allList().getHeight() - 10);
        }
        pullToRefresh(host.top().findViewById(R.id.refresh_layout));
        // The refresh replaces the three pages with the first one alone.
        host.until("the first page again", () -> notices(allList()).size() == 10);
        assertEquals(names(22, 13), names(allList()));
    }

    @Test
    public void selectedNoticesAreMarkedReadAndDeleted() {
        // Rows are patients 3, 2 and 1, then the welcome notice.
        for (int i = 1; i <= 3; i++) {
            server.patientLinks(DOCTOR, "患者" + i, "139000001" + (10 + i), 0);
        }
        openAllNotices();
        // The title bar's right button starts selection mode.
        click(R.id.right_tv);
        // Selects rows 0 and 2, which are patients 3 and 1.
        pick(allList(), 0);
        pick(allList(), 2);
        // With rows selected, the buttons act on the selection; with none selected they act on
        // every notice, as the next test checks.
        assertEquals("标记已读|删除", texts(R.id.readed_text, R.id.delete_text));
        click(R.id.readed_text);
        // Row 0 losing its star shows the reply has been applied. Patient 2 and the welcome notice
        // were not selected, so they stay unread.
        host.until("read", () -> !notices(allList()).get(0).startsWith("*"));
        assertEquals(Arrays.asList("患者3 男 岁  已与您关联", "* 患者2 男 岁  已与您关联", "患者1 男 岁  已与您关联",
                WELCOME), notices(allList()));

        // Selects patient 2 and the welcome notice for deletion.
        pick(allList(), 1);
        pick(allList(), 3);
        click(R.id.delete_text);
        host.until("deleted", () -> notices(allList()).size() == 2);
        assertEquals(Arrays.asList("患者3 男 岁  已与您关联", "患者1 男 岁  已与您关联"), notices(allList()));
        // The work tab has reloaded too.
        assertEquals(notices(allList()), notices(workList()));
    }

    @Test
    public void allNoticesAreMarkedReadThenDeleted() {
        // One link and the welcome notice; nothing is selected, so both buttons act on every
        // notice.
        server.patientLinks(DOCTOR, "张三", PATIENT, 0);
        openAllNotices();
        click(R.id.right_tv);
        assertEquals("全部标记已读|全部删除", texts(R.id.readed_text, R.id.delete_text));
        click(R.id.readed_text);
        // Waits on the older row, then checks the newer one too.
        host.until("all read", () -> !notices(allList()).get(1).startsWith("*"));
        assertFalse(notices(allList()).get(0).startsWith("*"));

        click(R.id.delete_text);
        // Both the full list and the work tab list must empty. The work tab then shows its empty
        // footer and hides its look-more link.
        host.until("all deleted", () -> notices(allList()).isEmpty() && notices(workList()).isEmpty());
        View work = TabWorkFragment.thisFragment.getView();
        assertEquals(View.VISIBLE, work.findViewById(R.id.other_foot_view).getVisibility());
        assertEquals(View.GONE, work.findViewById(R.id.look_more).getVisibility());
    }

    // ---- me tab ----

    @Test
    public void headPictureIsChosenCroppedAndSaved() throws Exception {
        // The picture made from 300 and 200 is checked below to come back as 200 by 200.
        picture("head.png", 300, 200, false);

        signInWithProfile(DOCTOR);
        meTab();
        click(R.id.relative_headimage);
        MediaChoseActivity chooser = host.until(MediaChoseActivity.class);
        GridView grid = (GridView) chooser.findViewById(R.id.gridview);
        // Picks the first picture in the grid; cropping and upload then run with no further input
        // until the success toast.
        grid.performItemClick(null, 0, 0);
        host.until(MainActivity.class);
        host.until("saved", () -> "修改信息成功".equals(toast()));
        // Reads the saved head picture back from the address now held for the doctor.
        BufferedImage saved = ImageIO.read(new URL(AccountManager.shareManager().docterInfo.headPic));
        assertEquals(200, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }

    @Test
    public void nameChangeShowsInMeTabWorkHeaderAndChatTitle() {
        signInWithProfile(DOCTOR);
        View me = meTab();
        click(R.id.relative_name);
        TextInputActivity input = host.until(TextInputActivity.class);
        // The editor opens with the current name filled in.
        assertEquals("王医生", input.inputEditView.getText().toString());
        type(input.inputEditView, "李医生");
        // The right title button saves the edit.
        click(R.id.right_tv);
        host.until(MainActivity.class);
        host.until("saved", () -> "修改信息成功".equals(toast()));
        assertEquals("李医生", texts(me, R.id.name));
        // The work header updates on its own, so the test waits for it; the chat title is checked
        // afterwards.
        host.until("the header", () -> texts(TabWorkFragment.thisFragment.getView(), R.id.user_name).equals("李医生"));
        assertEquals("李医生", texts(ChatFragment.thisFragment.getView(), R.id.title));
    }

    @Test
    public void hospitalDepartmentAndTitleArePickedFromLists() {
        signInWithProfile(DOCTOR);
        View me = meTab();
        for (int row : new int[]{R.id.relative_hospital, R.id.relative_department, R.id.relative_title}) {
            // Picks the entry at index 1 of each list.
            chooseFromList(row, 1);
        }
        // The title is read inside its own row rather than anywhere in the tab.
        assertEquals("市中心医院|骨科|副主任医师", texts(me, R.id.hospital, R.id.department) + "|"
                + texts(me.findViewById(R.id.relative_title), R.id.title));
        // The work header mirrors the new title and hospital.
        host.until("the header", () -> texts(TabWorkFragment.thisFragment.getView(), R.id.user_title, R.id.hospital)
                .equals("副主任医师|市中心医院"));
    }

    @Test
    public void skillIsAskedForOnTheWorkTabAndEditedInTheMeTab() {
        signInWithProfile(DOCTOR);
        View work = TabWorkFragment.thisFragment.getView();
        // At first the work tab shows the prompt to complete the profile.
        assertEquals(View.VISIBLE, work.findViewById(R.id.edit_user_info).getVisibility());
        // Its button switches to the me tab, whose tab button is then selected.
        click(R.id.user_add_info);
        assertTrue(host.top().findViewById(R.id.center_layout).isSelected());
        click(R.id.relative_goodAt);
        TextInputActivity input = host.until(TextInputActivity.class);
        // Skill text may span lines, so the editor is not single-line.
        assertFalse(input.inputEditView.isSingleLine());
        type(input.inputEditView, "膝关节术后康复\n运动损伤");
        click(R.id.right_tv);
        host.until(MainActivity.class);
        host.until("saved", () -> "修改信息成功".equals(toast()));
        assertEquals("膝关节术后康复\n运动损伤", texts(page(TabMeFragment.class), R.id.goodAt));
        // Once a skill is saved, the prompt is gone.
        assertEquals(View.GONE, work.findViewById(R.id.edit_user_info).getVisibility());
    }

    @Test
    public void feedbackOpensTheFaq() {
        signInWithProfile(DOCTOR);
        meTab();
        click(R.id.relative_feedback);
        assertEquals("意见反馈", host.until(LearnActivity.class).getIntent().getStringExtra("title"));
    }

    @Test
    public void logOutAsksThenSignsOutForGood() {
        signInWithProfile(DOCTOR);
        meTab();
        click(R.id.exit_account);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出医聊医生版？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(host.top() instanceof MainActivity);

        // Cancelling with the negative button keeps the session: cookie kept, push on, IM online.
        assertEquals("true|true|ONLINE", signedIn());
        click(R.id.exit_account);
        // Confirming signs out. Login shows, and cookie, push and IM are off. No main screen is
        // left on the stack.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until(LoginActivity.class);
        assertEquals("false|false|OFFLINE", signedIn());
        assertTrue(host.find(MainActivity.class) == null);

        // The next launch asks for the phone number again.
        launch();
        host.until(LoginActivity.class);
        // Settling after the wait makes sure nothing replaces the login screen once it appears.
        host.settle();
        assertTrue(host.top() instanceof LoginActivity);
    }

    // ---- settings ----

    @Test
    public void settingsShowVersionFeedbackAndProtocol() {
        signInWithProfile(DOCTOR);
        // The me tab's right title button opens the personal center in the terminal screen.
        meTab().findViewById(R.id.right_tv).performClick();
        host.until(TerminalActivity.class);
        click(R.id.center_content_setting);
        host.until(CenterSettingActivity.class);
        // Version name shown on the settings screen.
        assertEquals("1.0.0", texts(R.id.tv_version));
        click(R.id.layout_feedback);
        assertEquals("意见反馈", host.until(LearnActivity.class).getIntent().getStringExtra("title"));
        host.back();
        host.until(CenterSettingActivity.class);
        click(R.id.layout_term);
        LearnActivity protocol = host.until(LearnActivity.class);
        assertEquals("知情同意书", protocol.getIntent().getStringExtra("title"));
        // The protocol page is served from the test server's static path.
        assertEquals(server.baseUrl() + "/static/rehab-desktop/webview/protocol.html",
                protocol.getIntent().getStringExtra("content"));
    }

    // ---- helpers ----

    /** Whether a cookie is kept, whether push works, and the IM status. */
    private String signedIn() {
        // Joined as "cookie|push|status", for example "true|true|ONLINE" while signed in and
        // "false|false|OFFLINE" after logging out.
        return !MethodUtils.getCookie().isEmpty() + "|" + PushManager.isPushEnabled(host.top()) + "|"
                + IMPlusSDK.getImpClient().getCurrentUserStatus();
    }

    /**
     * Waits for at least one row, so callers can check content straight away.
     */
    private void openAllNotices() {
        signInWithProfile(DOCTOR);
        click(R.id.look_more);
        host.until(AllMessageActivity.class);
        host.until("the notices", () -> !notices(allList()).isEmpty());
    }

    private View meTab() {
        // The right tab button brings up the me page.
        click(R.id.center_layout);
        return page(TabMeFragment.class);
    }

    private static ListView workList() {
        // Reads from the fragment's static instance, so it works whichever screen is on top.
        return (ListView) TabWorkFragment.thisFragment.getView().findViewById(R.id.first_list_view);
    }

    private ListView allList() {
        // Uses the newest notices screen on the stack, even when another screen covers it.
        return (ListView) host.find(AllMessageActivity.class).findViewById(R.id.first_list_view);
    }

    private static ListAdapter adapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Unwraps the header adapter, so index 0 is the first notice rather than the work tab's
        // header row; lists without headers are used as they are.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** Each notice row as the user reads it: "* " when unread, then its texts but the time. */
    private static List<String> notices(ListView list) {
        ListAdapter adapter = adapter(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row is built for each item with no view to reuse, so rows off screen count
            // too.
            View row = adapter.getView(i, null, list);
            // A visible read-status mark becomes the "* " prefix.
            StringBuilder sb = new StringBuilder(row.findViewById(R.id.read_status).getVisibility() == View.VISIBLE ? "* " : "");
            collect(row, sb);
            // Trims the space left after the last text.
            out.add(sb.toString().trim());
        }
        return out;
    }

    private static void collect(View view, StringBuilder sb) {
        // Hidden views and the time are skipped, so rows do not depend on the clock or on views
        // the user cannot see.
        if (view.getVisibility() != View.VISIBLE || view.getId() == R.id.msg_time) {
            return;
        }
        // Empty texts add nothing; every other text is followed by one space.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** The patients' names of the notices shown. */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (String row : notices(list)) {
            // Drops the unread mark and keeps the first word, which is the patient's name.
            out.add(row.replace("* ", "").split(" ")[0]);
        }
        return out;
    }

    /** "患者from" down to "患者to". */
    private static List<String> names(int from, int to) {
        List<String> out = new ArrayList<>();
        // Counts down with both ends included: names(22, 13) yields ten names, 22 first.
        for (int i = from; i >= to; i--) {
            out.add("患者" + i);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static String notice(ListView list, int index, String part, String key) {
        // Each adapter item is a map whose "ext" entry maps part names to maps of fields; the
        // field comes back as text whatever its type.
        Map<String, Object> ext = (Map<String, Object>) ((Map<String, Object>)
                adapter(list).getItem(index)).get("ext");
        return String.valueOf(((Map<String, Object>) ext.get(part)).get(key));
    }

    /** Scrolls the list up until its last row shows or more rows come. */
    private void scrollToEnd(ListView list) {
        // Stops after ten swipes, or once the count grows because a page arrived, or once the last
        // row is visible.
        int count = list.getCount();
        for (int i = 0; i < 10 && list.getCount() == count && list.getLastVisiblePosition() < count - 1; i++) {
            swipe(list, list.getHeight() - 10, 10);
        }
    }
}
