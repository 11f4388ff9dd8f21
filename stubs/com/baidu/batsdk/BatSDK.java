/*
 * Plain stand-in for the crash report SDK, written from this app's calls (DoctorApplication).
 * Nothing is collected or sent.
 */
package com.baidu.batsdk;

import android.app.Application;

public class BatSDK {

    public static void setUid(String uid) {
    }

    public static void setUserName(String userName) {
    }

    public static void init(Application application, String appKey) {
    }

    public static void setChannel(String channel) {
    }

    public static void setUploadCrashOnlyWifi(boolean onlyWifi) {
    }

    public static void setAppVersionName(String versionName) {
    }
}
