/*
 * Holds process-wide values in public static fields. init fills the device id, version name and
 * channel from the package, initScreenInfo fills the screen size from an activity, and other code
 * reads or assigns the fields directly. The device id comes from the system where it has one,
 * otherwise from a random id kept in a preferences file of this class's own.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.baidu.bdg.rehab.doctor.data.UserInfo;

import java.util.UUID;

/**
 * Values for the whole process: device id, channel, version, screen size and the signed-in
 * doctor's data.
 */
public class Variables {

    private static final String PREFS_NAME = "rehab_doctor_device";
    private static final String KEY_CUID = "cuid";
    private static final String META_CHANNEL = "channel";
    private static final String DEFAULT_CHANNEL = "official";

    // 设备唯一标识
    public static String mCUID = null;
    // 渠道名
    public static String channelName = DEFAULT_CHANNEL;
    // 版本名
    public static String versionName = null;

    public static int mScreenWidth = 0;
    public static int mScreenHeight = 0;

    public static UserInfo.UserData mUserData = null;

    /**
     * Runs in DoctorApplication.onCreate before ValueStorage.init, so it keeps its own
     * preferences.
     */
    public static void init(Context context) {
        mCUID = getDeviceId(context);
        try {
            PackageManager pm = context.getPackageManager();
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            // Meta-data is read with get and String.valueOf rather than getString, because a
            // manifest value made only of digits comes back as a number, and getString would then
            // return null.
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.get(META_CHANNEL) != null) {
                channelName = String.valueOf(appInfo.metaData.get(META_CHANNEL));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is of this app's own package; a failure is only logged, and the version
            // and channel keep their defaults.
            e.printStackTrace();
        }
    }

    /**
     * Takes the pixel size of the activity's default display; an activity is needed because the
     * window manager comes from it.
     */
    public static void initScreenInfo(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }

    /**
     * ANDROID_ID when the system has one, else a random id made on the first start and kept.
     */
    private static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_CUID, null);
        if (id == null) {
            // A UUID without dashes is 32 hex characters; commit stores it before returning, so
            // the next start reads the same id.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CUID, id).commit();
        }
        return id;
    }
}
