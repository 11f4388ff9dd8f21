package com.baidu.bdg.rehab.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.baidu.bdg.rehab.doctor.data.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * Base of the app's tests: a fresh backend stand-in for each test, the app pointed at it through
 * its own setting, and a host that runs the activities the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected BackendServer server;
    protected Host host;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
        Constant.DEPLOYMENT = server.baseUrl();
        host = new Host();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Launches the app as the launcher does; returns the screen showing then. */
    protected Activity launch() {
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return host.top();
    }

    /** From the start through the guide, the phone number and the SMS code; returns the screen after sign-in. */
    protected Activity signIn(String phone) {
        launch();
        host.until("guide or login", () -> host.top() instanceof GuideActivity || host.top() instanceof LoginActivity);
        if (host.top() instanceof GuideActivity) {
            ViewPager pager = (ViewPager) host.top().findViewById(R.id.pager);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            host.settle();
            click(R.id.click_enter);
        }
        LoginActivity login = host.until(LoginActivity.class);
        type(login.mPhoneText, phone);
        click(R.id.button);
        VerifyActivity verify = host.until(VerifyActivity.class);
        type((EditText) verify.findViewById(R.id.verify_code), server.lastSmsCode(phone));
        click(R.id.button);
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
        for (int row : new int[]{R.id.relative_hospital, R.id.relative_department, R.id.relative_title}) {
            click(row);
            host.until("the list of " + host.top().getResources().getResourceEntryName(row),
                    () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            host.settle();
        }
        click(R.id.right_tv);
        return host.until(MainActivity.class);
    }

    /** Signs a new doctor in and completes the profile as a user does; returns the home screen. */
    protected MainActivity signInWithProfile(String phone) {
        signIn(phone);
        return completeProfile("王医生");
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

    protected static void type(EditText field, String text) {
        field.setText(text);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
