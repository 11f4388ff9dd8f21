/*
 * Stand-in for the IM SDK's entry point, written from this app's calls (DoctorApplication and the
 * callers of getImpClient()). The SDK itself is an in-process message service: see
 * client.ImpClient, client.IMInbox and client.IMConversation.
 */
package com.baidu.imc;

import android.content.Context;

import com.baidu.imc.client.IMInbox;
import com.baidu.imc.client.ImpClient;

/**
 * Holds the app's own IM client. Every user that logs in through any client in this process
 * shares the one in-process service (its state lives from init to the end of the process), so a
 * second user (a test, or the start acting as a patient) is logged in with its own
 * {@code new ImpClient()} and sends to the app's user through it.
 */
public class IMPlusSDK {

    private static Context mContext;

    private static ImpClient mClient;

    /**
     * Starts the service afresh, as a new process does: no inboxes, and a new, disconnected
     * client for the app.
     */
    public static void init(String appKey, Context context) {
        // appKey is ignored in this stub, while the real SDK uses it to identify the app to its
        // service.
        mContext = context.getApplicationContext();
        IMInbox.clearAll();
        mClient = new ImpClient();
    }

    public static ImpClient getImpClient() {
        return mClient;
    }

    /**
     * The context given to init; uploaded files are kept in its external cache directory.
     */
    public static Context getContext() {
        return mContext;
    }
}
