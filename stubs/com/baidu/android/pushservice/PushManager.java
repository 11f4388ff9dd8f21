/*
 * Plain stand-in for the push service SDK, written from this app's calls (MainActivity,
 * TabMeFragment). No push messages arrive; it only keeps whether push work is on.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    private static boolean sEnabled;

    /**
     * Ignores loginType and apiKey, which the real SDK binds with.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        sEnabled = true;
    }

    public static void resumeWork(Context context) {
        sEnabled = true;
    }

    public static void stopWork(Context context) {
        sEnabled = false;
    }

    public static boolean isPushEnabled(Context context) {
        return sEnabled;
    }
}
