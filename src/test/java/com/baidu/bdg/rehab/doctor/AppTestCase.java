/*
 * Each test gets a new backend from BackendServer, the app's static Constant.DEPLOYMENT pointed at
 * it, and a new Host that runs the activities the app starts. Before each test the statics that
 * would survive between tests are reset, so tests do not depend on their order. The helpers build
 * on each other: click, pick and swipe act on the top activity then call host.settle, and flows
 * such as signIn and completeProfile chain them with host.until waits. await lets a test call the
 * app's network methods directly and get their decoded answer.
 */
package com.baidu.bdg.rehab.doctor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.Constant;
import com.baidu.bdg.rehab.doctor.data.DBProvider;
import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.baidu.bdg.rehab.doctor.data.PatientProperty;
import com.baidu.bdg.rehab.doctor.manager.GlobalManager;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.utils.ClockMgr;
import com.lidroid.xutils.DbUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import server.BackendServer;

/**
 * Base of the app's tests: a fresh backend stand-in for each test, the app pointed at it through
 * its own setting, and a host that runs the activities the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * A new server for each test, stopped in stopBackend after it.
     */
    protected BackendServer server;
    protected Host host;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
        // A static of the app, so every request made during the test goes to this server until a
        // test changes it, as unreachable does.
        Constant.DEPLOYMENT = server.baseUrl();
        host = new Host();
    }

    /**
     * Each test is a new process of the app: the statics that outlive a test in this JVM
     * (GlobalManager's flags, ClockMgr's context, DBProvider's database) start as a new process
     * has them, with this test's application.
     */
    @Before
    public void freshProcess() {
        GlobalManager.getShareManager().isFromPatientDetail = false;
        GlobalManager.getShareManager().isConnected = false;
        // Set through reflection because ClockMgr keeps its context in a private static field.
        ReflectionHelpers.setStaticField(ClockMgr.class, "mContext", RuntimeEnvironment.getApplication());
        // The database of the last process is closed, as its end would close it.
        DBProvider provider = DBProvider.getInstance();
        ReflectionHelpers.<SQLiteDatabase>getField(ReflectionHelpers.getField(provider, "dbUtils"), "mDatabase").close();
        // A new DbUtils for this test's application replaces the closed one, so later queries use
        // an open database.
        ReflectionHelpers.setField(provider, "dbUtils", DbUtils.create(RuntimeEnvironment.getApplication()));
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Launches the app as the launcher does. */
    protected void launch() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent the home screen sends.
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Launches and goes through the guide, when it shows, to the sign-in screen. */
    protected LoginActivity toLogin() {
        launch();
        // The guide only comes before the sign-in screen on some starts, so both are accepted.
        host.until("guide or login", () -> host.top() instanceof GuideActivity || host.top() instanceof LoginActivity);
        if (host.top() instanceof GuideActivity) {
            ViewPager pager = (ViewPager) host.top().findViewById(R.id.pager);
            // The enter button is reached by jumping straight to the guide's last page rather than
            // swiping through it.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            host.settle();
            click(R.id.click_enter);
        }
        return host.until(LoginActivity.class);
    }

    /** From the start through the guide, the phone number and the SMS code; returns the screen after sign-in. */
    protected Activity signIn(String phone) {
        LoginActivity login = toLogin();
        type(login.mPhoneText, phone);
        click(R.id.button);
        VerifyActivity verify = host.until(VerifyActivity.class);
        // The code is the one the backend last sent to that phone, read back from the server.
        type((EditText) verify.findViewById(R.id.verify_code), server.lastSmsCode(phone));
        click(R.id.button);
        // A new doctor lands on UserInfoActivity and a known one on MainActivity; the caller
        // decides what follows.
        host.until("signed in", () -> host.top() instanceof MainActivity || host.top() instanceof UserInfoActivity);
        return host.top();
    }

    /**
     * On UserInfoActivity after a first sign-in: types the name through TextInputActivity, picks the
     * first hospital, department and title from their lists and saves; returns the home screen.
     */
    protected MainActivity completeProfile(String name) {
        click(R.id.relative_name);
        type(host.until(TextInputActivity.class).inputEditView, name);
        click(R.id.right_tv);
        host.until(UserInfoActivity.class);
        // Always takes the first entry of each list, in this order.
        for (int row : new int[]{R.id.relative_hospital, R.id.relative_department, R.id.relative_title}) {
            chooseFromList(row, 0);
        }
        click(R.id.right_tv);
        return host.until(MainActivity.class);
    }

    /** Signs a new doctor in and completes the profile as a user does; returns the home screen. */
    protected MainActivity signInWithProfile(String phone) {
        signIn(phone);
        return completeProfile("王医生");
    }

    /** Clicks the row with that id in the top activity, waits for its list dialog and picks that item. */
    protected void chooseFromList(int row, int item) {
        click(row);
        // Waits for the latest dialog to be showing; the resource name only makes a timeout
        // message readable.
        host.until("the list of " + host.top().getResources().getResourceEntryName(row),
                () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        host.settle();
    }

    /** From the home screen: my patients, then that patient's detail. */
    protected void openPatient(String name) {
        // my_patient_view is the header's entry, so this expects the home screen's header to be in
        // the view tree.
        click(R.id.my_patient_view);
        host.until(PatientActivity.class);
        tapPatient(name);
        host.until(PatientDetailActivity.class);
    }

    /** In PatientActivity: taps the patient of that name once the list shows it. */
    protected void tapPatient(String name) {
        ListView list = (ListView) host.top().findViewById(R.id.patient_list_view);
        host.until("patient " + name, () -> position(list, name) >= 0);
        pick(list, position(list, name));
    }

    /**
     * Skips index rows and null items, so a name matches only a real patient row; -1 when absent.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PatientProperty patient = (PatientProperty) list.getAdapter().getItem(i);
            if (patient != null && !patient.isIndex && name.equals(patient.name)) {
                return i;
            }
        }
        return -1;
    }

    /** The view of the home screen's page of that class. */
    protected View page(Class<? extends Fragment> type) {
        // Searches MainActivity wherever it is in the host, not just on top; a missing page fails
        // the test rather than returning null.
        for (Fragment f : host.find(MainActivity.class).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Clicks the view with that id in the top activity. */
    protected void click(int id) {
        View view = host.top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + host.top().getResources().getResourceEntryName(id) + " in " + host.top());
        }
        view.performClick();
        host.settle();
    }

    /** Taps the item at that position of a list or grid. */
    protected void pick(AdapterView<?> list, int position) {
        // A fresh row view is built for the position and the item id passed is 0, so listeners
        // that read the id get 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        host.settle();
    }

    /** A finger drawn over the view from (fromX, fromY) to (toX, toY). */
    protected void swipe(View view, float fromX, float fromY, float toX, float toY) {
        // One down, ten moves 20 ms apart and the up at 400 ms; from y 20 to y 420 the first move
        // is at y 60 and the last at 420.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, toX, toY, 0));
        host.settle();
    }

    /** A finger drawn from fromY to toY down the middle of the view. */
    protected void swipe(View view, float fromY, float toY) {
        swipe(view, view.getWidth() / 2f, fromY, view.getWidth() / 2f, toY);
    }

    /** Pulls the view down as far as a finger goes. */
    protected void pullToRefresh(View layout) {
        // A 400-pixel pull down from 20 pixels below the top.
        swipe(layout, 20, 420);
        // Views are not drawn here, so the spinner's animation is ended as its last frame would end it.
        ViewGroup group = (ViewGroup) layout;
        for (int i = 0; i < group.getChildCount(); i++) {
            ReflectionHelpers.callInstanceMethod(group.getChildAt(i), "onAnimationEnd");
        }
        host.settle();
    }

    protected static void type(EditText field, String text) {
        // Sets the text directly; no key events are sent.
        field.setText(text);
    }

    /** The texts of those views, joined with "|". */
    protected static String texts(View root, int... ids) {
        // Fails with a ClassCastException if an id is not a TextView; two views showing "A" and
        // "B" give "A|B".
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(sb.length() > 0 ? "|" : "").append(((TextView) root.findViewById(id)).getText());
        }
        return sb.toString();
    }

    /** The texts of those views in the top activity, joined with "|". */
    protected String texts(int... ids) {
        return texts(host.top().getWindow().getDecorView(), ids);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Writes a picture where the gallery finds it: a form with lines of writing, or a blank page. */
    protected static void picture(String name, int width, int height, boolean writing) throws IOException {
        // The public Pictures folder is one of the folders MediaChoseActivity scans.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        ImageIO.write(form(width, height, writing), "png", new File(dir, name));
    }

    protected static BufferedImage form(int width, int height, boolean writing) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        // With writing, black bars every tenth of the height from the first tenth to before the
        // ninth: for 400x800 that is 8 bars at y 80 to 640, each 280x20 from x 40. Without writing
        // the page stays white.
        for (int y = height / 10; writing && y < height * 9 / 10; y += height / 10) {
            g.fillRect(width / 10, y, width * 7 / 10, height / 40);
        }
        g.dispose();
        return image;
    }

    /** Makes one of the app's own requests and waits for its answer, which must be a success. */
    @SuppressWarnings("unchecked")
    protected <T extends ErrorInfo> T await(Consumer<NetworkCallbackListener<T>> call) {
        // Holds either the answer object or the failure text; whichever arrives first ends the
        // wait below.
        Object[] answer = {null};
        call.accept(new NetworkCallbackListener<T>() {
            @Override
            public void onSuccess(T response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(String error) {
                answer[0] = error;
            }
        });
        host.until("the answer", () -> answer[0] != null);
        // A failure text or an answer with a nonzero error fails the test, with that value as the
        // message.
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof ErrorInfo && ((ErrorInfo) answer[0]).error == 0);
        return (T) answer[0];
    }

    /** Points the app at a loopback port where nothing answers, as without a network; returns the address it had. */
    protected static String unreachable() throws IOException {
        String had = Constant.DEPLOYMENT;
        // Port 0 lets the system pick a free loopback port; once the socket closes nothing listens
        // there, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Constant.DEPLOYMENT = "http://127.0.0.1:" + socket.getLocalPort();
        }
        // The previous address is returned so the test can point the app back at the server.
        return had;
    }

    /** The bytes at that address. */
    protected static byte[] read(String url) {
        // Any error while reading becomes an AssertionError naming the address.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
    }
}
