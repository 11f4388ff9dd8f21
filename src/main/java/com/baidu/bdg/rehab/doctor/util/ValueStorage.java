/*
 * Wraps one private preferences file behind static getters and setters; every call goes through
 * the single instance that init stores, so any call before init throws on the null field.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept across starts in the app's SharedPreferences. init(context) must run first
 * (DoctorApplication.onCreate). Keys are in Const.
 */
public class ValueStorage {

    private static final String PREFS_NAME = "rehab_doctor_values";

    private static SharedPreferences mPreferences = null;

    public static void init(Context context) {
        // The application context is taken so that the stored preferences never hold on to an
        // activity.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getString(String key) {
        return mPreferences.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void put(String key, String value) {
        // commit writes synchronously, so the value is on disk when put returns, at the cost of
        // blocking the calling thread.
        mPreferences.edit().putString(key, value).commit();
    }

    public static void put(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }
}
