/*
 * Plain stand-in for the feedback SDK, written from this app's calls (DoctorApplication,
 * TabMeFragment, CenterSettingActivity). Its FAQ screen is the app's own LearnActivity showing a
 * short text; no feedback is sent.
 */
package com.baidu.ufosdk;

import android.content.Context;
import android.content.Intent;

public class UfoSDK {

    public static void init(Context context) {
    }

    public static void setRightBtnTextColor(int color) {
    }

    public static void setTitleTextColor(int color) {
    }

    /**
     * Opens LearnActivity with its extras (content, title, is_web) as plain text.
     */
    public static Intent getStartFaqIntent(Context context) {
        // This stub opens the app's LearnActivity with fixed text, not the feedback SDK's own
        // screen.
        Intent intent = new Intent();
        intent.setClassName(context, "com.baidu.bdg.rehab.doctor.LearnActivity");
        intent.putExtra("title", "意见反馈");
        intent.putExtra("content", "常见问题与意见反馈暂未开放。");
        intent.putExtra("is_web", false);
        return intent;
    }
}
