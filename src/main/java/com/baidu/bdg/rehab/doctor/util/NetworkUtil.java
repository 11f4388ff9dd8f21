/*
 * Asks ConnectivityManager for the active network. A missing manager, no active network, or a
 * network that is not yet connected all count as offline.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.bdg.rehab.doctor.DoctorApplication;

/**
 * 网络状态工具类
 */
public class NetworkUtil {

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) DoctorApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
