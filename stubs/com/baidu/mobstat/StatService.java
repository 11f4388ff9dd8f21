/*
 * Plain stand-in for the statistics SDK, written from this app's calls (MainActivity). Nothing is
 * counted or sent.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void setAppChannel(Context context, String channel, boolean withCrash) {
    }

    public static void setAppKey(String appKey) {
    }

    /**
     * This stub records nothing, unlike the statistics SDK, which counts the page visit.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
