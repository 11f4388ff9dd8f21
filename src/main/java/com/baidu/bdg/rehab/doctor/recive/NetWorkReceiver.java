/*
 * Reacts to connectivity broadcasts by logging the IM client back in. It acts only when a stored
 * user id and login token exist, the client is not ONLINE, and a network is active. In that case
 * it sets NETWORK_IS_CHANGE to true, starts connect and login with the stored credentials, and
 * schedules a timer task. After 15 seconds that task posts a message whose handler sets the flag
 * back to false, so the flag marks a 15-second window after each reconnect attempt.
 */
package com.baidu.bdg.rehab.doctor.recive;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.bdg.rehab.doctor.util.Const;
import com.baidu.bdg.rehab.doctor.util.ValueStorage;
import com.baidu.imc.IMPlusSDK;
import com.baidu.imc.type.UserStatus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 该广播接收者的作用： 监听网络变化情况，如果聊天未在线且有网络就重连
 * 
 */
public class NetWorkReceiver extends BroadcastReceiver {

    /**
     * The task runs on this Timer's own background thread, not on the thread that received the
     * broadcast.
     */
    private final Timer timer = new Timer();
    private TimerTask task;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ValueStorage.put(Const.NETWORK_IS_CHANGE, false);
            Log.d("NNNNN", "network conneted");
            super.handleMessage(msg);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which blocks the reconnect below.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        Log.d("NNNNN",  (ValueStorage.getString(Const.HI_CURRENT_USER_ID) != null) + "  " +
                (ValueStorage.getString(Const.LOGIN_TOKEN) != null) + 
                (IMPlusSDK.getImpClient().getCurrentUserStatus() != UserStatus.ONLINE) + (netInfo != null));
        
        if (ValueStorage.getString(Const.HI_CURRENT_USER_ID) != null
                && ValueStorage.getString(Const.LOGIN_TOKEN) != null
                && IMPlusSDK.getImpClient().getCurrentUserStatus() != UserStatus.ONLINE && netInfo != null) {
            ValueStorage.put(Const.NETWORK_IS_CHANGE, true);
            Log.d("NNNNN", "network changed");
            task = new TimerTask() {

                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            // 15000 ms is how long NETWORK_IS_CHANGE stays true after this attempt.
            timer.schedule(task, 15000);
            IMPlusSDK.getImpClient().connect();
            IMPlusSDK.getImpClient().login(ValueStorage.getString(Const.HI_CURRENT_USER_ID),
                    ValueStorage.getString(Const.LOGIN_TOKEN));
        }
    }
}
