/*
 * Drives the doctor app under Robolectric from the phone-number screen through SMS verification to
 * the profile form and the home screen. At each step it checks what the step leaves behind: the
 * cookie, stored values, the IM login, toasts and the screen on top. Screens, clicks and the test
 * server come from AppTestCase helpers and its host and server fields. Each test signs in with its
 * own phone number, so the codes it looks up by number belong to it alone. restart relaunches
 * inside the same process, so stored values survive while the in-memory doctor profile is cleared.
 */
package com.baidu.bdg.rehab.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.manager.AccountManager;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.ValueStorage;
import com.baidu.bdg.rehab.doctor.view.photogallery.MediaChoseActivity;
import com.baidu.imc.IMPlusSDK;
import com.baidu.imc.type.UserStatus;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Sign-in by SMS code, the stored cookie, the protocol page, the profile form and the home screen.
 */
public class SignInTest extends AppTestCase {

    @Test
    public void newUserSignsInKeepsTheSessionAndIsAskedForTheProfile() {
        // The result of signIn must be the profile form, because a number signing in for the first
        // time has no profile yet.
        assertTrue(signIn("13800000001") instanceof UserInfoActivity);
        assertNull(host.find(LoginActivity.class));
        assertTrue(MethodUtils.getCookie().startsWith("ylUserId="));
        String id = ValueStorage.getString("hi_current_user_id");
        assertNotNull(ValueStorage.getString("login_token"));
        // The ImpClient here ignores login while disconnected, so ONLINE also proves the app
        // connected before it logged in.
        assertEquals(UserStatus.ONLINE, IMPlusSDK.getImpClient().getCurrentUserStatus());
        assertEquals(id, IMPlusSDK.getImpClient().getCurrentUserID());
    }

    @Test
    public void aBadPhoneNumberIsRefused() {
        LoginActivity login = toLogin();
        // Ten digits, where the other tests use eleven, so the app must refuse the number before
        // any code is requested.
        type(login.mPhoneText, "2380000000");
        click(R.id.button);
        assertEquals("请输入正确的手机号码", toast());
        assertTrue(host.top() == login);
        // No code exists for this number, so the refusal came from the app and no request reached
        // the server.
        assertNull(server.lastSmsCode("2380000000"));
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndTheCodeCanBeSentAgain() {
        // Typed with spaces: the verify screen repeats the number as typed, while the server's
        // codes are looked up under the bare digits 13800000002.
        type(toLogin().mPhoneText, "138 0000 0002");
        click(R.id.button);
        VerifyActivity verify = host.until(VerifyActivity.class);
        assertEquals("138 0000 0002", verify.mPhoneTextView.getText().toString());
        String first = server.lastSmsCode("13800000002");
        // Types a code sure to be wrong: 111111 when the sent code happens to be 000000, and
        // 000000 otherwise.
        type(verify.mVerifyEditText, first.equals("000000") ? "111111" : "000000");
        click(R.id.button);
        // The error text comes from the server's reply, so the test waits for the toast instead of
        // reading it right after the click.
        host.until("the server's message", () -> "验证码错误".equals(toast()));
        assertTrue(host.top() == verify);

        Button again = verify.mVerifyButton;
        assertFalse(again.isClickable());
        // 61000 ms of host time lets the resend countdown run out; the button must then be usable
        // again, with its label back to 获取验证码.
        host.step(61000);
        assertTrue(again.isClickable());
        assertEquals("获取验证码", again.getText().toString());
        again.performClick();
        host.until("a new code", () -> !first.equals(server.lastSmsCode("13800000002")));
        assertFalse(again.isClickable());
        type(verify.mVerifyEditText, server.lastSmsCode("13800000002"));
        click(R.id.button);
        host.until(UserInfoActivity.class);
    }

    @Test
    public void aStoredCookieSignsInByItself() {
        signIn("13800000003");
        // Kept so the end of the test can show that neither relaunch requested a new code.
        String sms = server.lastSmsCode("13800000003");
        restart();
        host.until(UserInfoActivity.class);

        completeProfile("王医生");
        restart();
        host.until(MainActivity.class);
        // restart nulls docterInfo, so this name must have been loaded again during the second
        // relaunch.
        assertEquals("王医生", AccountManager.shareManager().docterInfo.name);
        assertEquals(sms, server.lastSmsCode("13800000003"));
    }

    @Test
    public void theProtocolLinkOpensTheProtocolPage() {
        toLogin();
        click(R.id.protocol);
        LearnActivity learn = host.until(LearnActivity.class);
        assertEquals("知情同意书", ((TextView) learn.findViewById(R.id.title)).getText().toString());
        String url = Shadows.shadowOf((WebView) learn.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/static/rehab-desktop/webview/protocol.html", url);
        // A non-empty body shows the page exists on the server, not only that the WebView was
        // pointed at it.
        assertTrue(read(url).length > 0);
    }

    @Test
    public void theProfileIsCompletedWithAPictureAndTheHomeScreenShowsIt() throws Exception {
        picture("head.png", 120, 80, false);

        signIn("13800000004");
        click(R.id.relative_headimage);
        GridView grid = (GridView) host.until(MediaChoseActivity.class).findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.settle();
        UserInfoActivity info = host.until(UserInfoActivity.class);
        assertNotNull(((ImageView) info.findViewById(R.id.head_image)).getDrawable());

        MainActivity main = completeProfile("王医生");
        String headPic = AccountManager.shareManager().docterInfo.headPic;
        // Decodes the file served at headPic; it must be 80 pixels wide, where picture was given
        // 120 and 80.
        assertTrue(ImageIO.read(new ByteArrayInputStream(read(headPic))).getWidth() == 80);
        List<String> work = texts(main.findViewById(R.id.fragment_pagers));
        // work.toString() is the failure message, so a failure prints every visible label that was
        // found.
        assertTrue(work.toString(), work.containsAll(Arrays.asList("王医生",
                AccountManager.shareManager().docterInfo.hospitalName, AccountManager.shareManager().docterInfo.titleName)));
    }

    @Test
    public void anEmptyFieldIsRefusedAndTheLeftButtonSignsOut() {
        signIn("13800000005");
        click(R.id.right_tv);
        assertEquals("名字不能为空", toast());
        click(R.id.relative_name);
        type(host.until(TextInputActivity.class).inputEditView, "王医生");
        click(R.id.right_tv);
        host.until(UserInfoActivity.class);
        click(R.id.right_tv);
        // With the name filled in, the same submit now stops at the hospital, so the fields are
        // checked one at a time with the name first.
        assertEquals("请选择医院", toast());
        assertTrue(host.top() instanceof UserInfoActivity);

        // left signs out rather than going back: the login screen returns, the cookie is emptied
        // and the IM user is logged out.
        click(R.id.left);
        host.until(LoginActivity.class);
        assertEquals("", MethodUtils.getCookie());
        assertNotEquals(UserStatus.ONLINE, IMPlusSDK.getImpClient().getCurrentUserStatus());
    }

    @Test
    public void theHomeScreenSwitchesBetweenItsThreeTabs() {
        MainActivity main = signInWithProfile("13800000006");
        // The first home screen shows its guide over the tabs, one 我知道了 after another.
        View guide = main.findViewById(R.id.guide_layout);
        assertEquals(View.VISIBLE, guide.getVisibility());
        for (int id : new int[]{R.id.ikonw_id_1, R.id.ikonw_id_2, R.id.ikonw_id_3, R.id.ikonw_id_chat,
                R.id.ikonw_id_work, R.id.ikonw_id_me}) {
            // isShown needs the view and every ancestor to be visible; each 我知道了 button must be on
            // screen at its turn, in this order.
            assertTrue(main.findViewById(id).isShown());
            click(id);
        }
        assertEquals(View.GONE, guide.getVisibility());
        ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_pagers);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.work_layout).isSelected());
        assertEquals("王医生", ((TextView) main.findViewById(R.id.user_name)).getText().toString());

        click(R.id.task_layout);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.task_layout).isSelected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_conversation).getVisibility());

        click(R.id.center_layout);
        assertEquals(2, pager.getCurrentItem());
        assertFalse(main.findViewById(R.id.work_layout).isSelected());
        assertTrue(texts(pager).contains(AccountManager.shareManager().docterInfo.departmentName));

        click(R.id.work_layout);
        assertEquals(0, pager.getCurrentItem());

        // Once seen, the guide stays away.
        restart();
        assertEquals(View.GONE, host.until(MainActivity.class).findViewById(R.id.guide_layout).getVisibility());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity main = signInWithProfile("13800000007");
        host.back();
        assertEquals("再按一次后退键退出程序", toast());
        // Sleeps 2100 ms of real time, 100 ms past the two-second window, so the back press that
        // follows counts as a first press again.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        host.settle();
        assertNull(host.top());
    }

    /** Closes every screen as leaving the app does, and starts it again. */
    private void restart() {
        // Finishing one screen can uncover the one below, so the loop repeats until none is on
        // top; settle after each finish lets its lifecycle calls run.
        while (host.top() != null) {
            host.top().finish();
            host.settle();
        }
        // The process lives on, so the shared AccountManager would still hold the profile;
        // clearing it makes the relaunch load the profile as a fresh start would.
        AccountManager.shareManager().docterInfo = null;
        launch();
    }

    /** The texts of the shown text views under the view. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // INVISIBLE and GONE views give nothing, and the recursion never enters their children.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // EditText extends TextView but holds input, so it is left out; Button also extends
        // TextView, so button labels are counted.
        if (view instanceof TextView && !(view instanceof EditText)) {
            out.add(((TextView) view).getText().toString());
        }
        // The walk is depth first, in child order: a layout holding a TextView 王医生 and a GONE
        // TextView gives [王医生].
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
