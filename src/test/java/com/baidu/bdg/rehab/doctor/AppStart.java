/*
 * Runs the app under the test host as a manual start: launches it, then for a set time keeps
 * stepping the host and, each time a different activity comes on top, lets it settle and saves a
 * PNG of its window into target/screens, numbered in the order they appeared.
 */
package com.baidu.bdg.rehab.doctor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): runs the backend stand-in, points the app at it, launches SplashActivity as
 * Android would, lets the app run and saves a picture of each screen that comes up under
 * target/screens. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + server.baseUrl());
        File dir = new File("target/screens");
        dir.mkdirs();
        launch();
        // The run length in seconds comes from the system property start.seconds, 20 when it is
        // not set.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
        Activity shown = null;
        int count = 0;
        while (System.currentTimeMillis() < end) {
            host.step(100);
            Thread.sleep(20);
            Activity top = host.top();
            // Only a change of top activity is saved; after settling the top is read again, since
            // settling can move on to yet another screen.
            if (top != shown && top != null) {
                host.settle();
                top = host.top();
                shown = top;
                // Names read like "01-SplashActivity.png", so the files sort in the order the
                // screens appeared.
                File picture = new File(dir, String.format("%02d-%s.png", ++count, top.getClass().getSimpleName()));
                save(top.getWindow().getDecorView(), picture);
                System.out.println("showing: " + top.getClass().getName() + "  (" + picture + ")");
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // A window not yet laid out has width or height 0; it is then drawn at 480x800 instead.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
