/*
 * Sets up process-wide state for the app and starts its libraries when the process launches. The
 * constructor stores this object as the singleton, and onCreate fills the static context and
 * main-thread handler before calling each init in a fixed order. initCrab runs last because it
 * reads values from Variables after Variables.init has run.
 */
package com.baidu.bdg.rehab.doctor;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.batsdk.BatSDK;
import com.baidu.bdg.rehab.doctor.util.DisplayUtil;
import com.baidu.bdg.rehab.doctor.util.ValueStorage;
import com.baidu.bdg.rehab.doctor.util.Variables;
import com.baidu.bdg.rehab.doctor.utils.ClockMgr;
import com.baidu.bdg.rehab.doctor.utils.ScheduleUtil;
import com.baidu.imc.IMPlusSDK;
import com.baidu.ufosdk.UfoSDK;

public class DoctorApplication extends Application {
    //单例
    //非volatile的单例不能保证其他线程看到的instance是最新的
    //可能会读取到instance对象未初始化完成的情况
    private static volatile DoctorApplication instance = null;

    private static Context mContext = null;

    private static Handler mApplicationHandler = null;

    private Handler handler = null;

    public DoctorApplication() {
        // Set in the constructor, so getInstance returns this object even before onCreate runs,
        // while getContext still returns null until then.
        instance = this;
    }

    public static Application getContext() {
        return (Application) mContext;
    }

    public static DoctorApplication getInstance() {
        return instance;
    }

    public static Handler getApplicationHandler() {
        // Created lazily if onCreate has not made it yet. It is bound to the main looper, so
        // posted work runs on the UI thread whatever thread calls this.
        if (mApplicationHandler == null) {
            mApplicationHandler = new Handler(Looper.getMainLooper());

        }
        return mApplicationHandler;
    }

    public Handler getHandler() {
        if (handler == null) {
            // The no-argument Handler binds to the looper of the thread making the first call, so
            // that thread decides where later posts run.
            handler = new Handler();
        }
        return handler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mApplicationHandler == null) {
            mApplicationHandler = new Handler(Looper.getMainLooper());
        }
        mContext = this;

        // Must come before initCrab, which reads Variables.mCUID, channelName and versionName.
        Variables.init(this);
        //DisplayUtil
        DisplayUtil.init(this);
        //初始化存储文件句柄
        ValueStorage.init(this);
        //ufo初始化
        UfoSDK.init(this);
        //初始化系统定时服务
        ScheduleUtil.init(mContext);
        //初始化闹钟服务
        ClockMgr.init(this);
        // im sdk 初始化
        IMPlusSDK.init("YOUR_IM_APP_KEY", this.getApplicationContext());
        // Crab SDK 初始化
        initCrab();

    }

    /*
    * Crab SDK 初始化
    */
    private void initCrab() {
        // The same CUID value serves as both the user id and the user name in crash reports.
        BatSDK.setUid(Variables.mCUID);
        BatSDK.setUserName(Variables.mCUID);
        BatSDK.init(this, "YOUR_CRAB_APP_KEY");
        BatSDK.setChannel(Variables.channelName);
        BatSDK.setUploadCrashOnlyWifi(true);
        BatSDK.setAppVersionName(Variables.versionName);
    }

}
