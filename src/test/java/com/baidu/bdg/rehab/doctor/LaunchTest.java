/*
 * Exercises app start: the first-run guide, the update offer from the test server and what each
 * dialog button does, and the package download, resume and install. It also covers a start while
 * every request gets a web page instead of data. Each test launches through the shared host and
 * waits for a screen or dialog. It then inspects the installer intents the host could not answer
 * and the services it started.
 */
package com.baidu.bdg.rehab.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.Constant;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Launch: the update check and its dialog, the download and install, the first-run guide.
 */
public class LaunchTest extends AppTestCase {

    @Test
    public void firstLaunchShowsTheGuideOnceThenLogin() {
        // A fresh install shows the three-page guide; entering from the last page leads to login.
        launch();
        GuideActivity guide = host.until(GuideActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        host.settle();
        click(R.id.click_enter);
        host.until(LoginActivity.class);
        assertNull("no update offered, no dialog", ShadowAlertDialog.getLatestAlertDialog());

        // Back leaves login; on the next launch the guide is skipped.
        host.back();
        launch();
        host.until(LoginActivity.class);
        assertNull(host.find(GuideActivity.class));
    }

    @Test
    public void updateNowDownloadsThePackageResumesAndStartsTheInstaller() throws Exception {
        // Optional update with two description lines.
        server.setUpdate("9.0.0", false, "修复若干问题", "新增病历扫描");
        // The package bytes as served, for comparing with the download.
        byte[] pack = read(server.updateUrl());
        AlertDialog dialog = updateDialog();
        assertEquals("检测到app有新版本", shadowOf(dialog).getTitle().toString());
        // Each description line is followed by a newline.
        assertEquals("修复若干问题\n新增病历扫描\n",
                ((TextView) shadowOf(dialog).getView().findViewById(R.id.tv_update_describe)).getText().toString());
        // Optional offers keep the negative button.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File apk = installed();
        // The saved file's name contains the package file name taken from the update address.
        assertTrue(apk.getName().contains(server.updateUrl().substring(server.updateUrl().lastIndexOf('/') + 1)));
        assertTrue(Arrays.equals(pack, Files.readAllBytes(apk.toPath())));
        // Once the installer is started, no splash screen is left on the stack.
        assertNull(host.find(SplashActivity.class));

        // An interrupted download goes on from where it stopped.
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Cuts the saved file to its first third.
            out.write(pack, 0, pack.length / 3);
        }
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Same file path, and the bytes are whole again.
        assertEquals(apk, installed());
        assertTrue(Arrays.equals(pack, Files.readAllBytes(apk.toPath())));
        // Every start asks to be started again, with no intent, if the system stops the service.
        assertEquals(Service.START_STICKY, host.services.get(0).onStartCommand(null, 0, 2));

        // The whole file is already there: its MD5 matches the name, so it is installed unchanged.
        long modified = apk.lastModified() - 60000;
        // Moving the modification time back a minute shows whether the next check writes the file
        // again.
        apk.setLastModified(modified);
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(apk, installed());
        // The time is unchanged, so the file was not rewritten.
        assertEquals(modified, apk.lastModified());
    }

    @Test
    public void cancellingAnOptionalUpdateHidesItForADay() {
        server.setUpdate("9.0.0", false, "修复若干问题");
        AlertDialog dialog = updateDialog();
        // Dismissed with back, the offer lets the app go on, and comes again at the next start.
        dialog.cancel();
        host.until(GuideActivity.class);
        // Back from the guide ends this run before the next launch.
        host.back();
        dialog = updateDialog();
        // The negative button records the time of cancelling.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.until(GuideActivity.class);

        host.back();
        launch();
        host.until(GuideActivity.class);
        // No new dialog is shown: the latest is still the old, closed one.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());

        // A day and a second later the offer shows again.
        host.back();
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("update_settings", Context.MODE_PRIVATE);
        // The time is stored in seconds: 24 * 3600 + 1 = 86401 seconds before now, just past a
        // day.
        settings.edit().putLong("autoupdate_lasttime_cancel", System.currentTimeMillis() / 1000 - 24 * 3600 - 1).commit();
        // A new dialog is built.
        assertNotSame(dialog, updateDialog());
    }

    @Test
    public void aForcedUpdateCannotBeCancelledAndDismissingEndsTheApp() {
        server.setUpdate("9.0.0", true, "重要安全更新");
        AlertDialog dialog = updateDialog();
        // Forced offers hide the negative button.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);

        dialog.cancel();
        host.settle();
        // Dismissing ends the app: no activity is left and no service was started.
        assertNull(host.top());
        assertTrue(host.services.isEmpty());
    }

    @Test
    public void aServerAnsweringWithAPageInsteadOfDataLetsTheAppGoOn() throws Exception {
        // As a network's sign-in page does: every address answers with the same page.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html><body>请先登录网络</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        try {
            // The app's base address now points at the portal.
            Constant.DEPLOYMENT = "http://127.0.0.1:" + portal.getAddress().getPort();
            launch();
            host.until(GuideActivity.class);
        } finally {
            // Stopped with no delay whether or not the wait succeeded.
            portal.stop(0);
        }
    }

    /** Launches and waits for the update dialog. */
    private AlertDialog updateDialog() {
        // The previous dialog is kept aside, so only a newly shown one ends the wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        launch();
        host.until("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the installer to be asked for the package and returns the package's file. */
    private File installed() {
        host.until("the installer", () -> !host.outside.isEmpty());
        // Takes the oldest unanswered intent, which must be a view request for an Android package.
        Intent install = host.outside.remove(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package's path comes from the intent's data address.
        return new File(install.getData().getPath());
    }

    @Test
    public void testExplvScreenIsDeclaredAndOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Throws if the activity is not declared in the manifest, failing the test.
        app.getPackageManager().getActivityInfo(new ComponentName(app, TestExplvActivity.class), 0);
        host.launch(TestExplvActivity.class, new Intent());
        ViewGroup content = (ViewGroup) host.until(TestExplvActivity.class).findViewById(android.R.id.content);
        // The screen's content is an expandable list.
        assertTrue(content.getChildAt(0) instanceof ExpandableListView);
    }
}
