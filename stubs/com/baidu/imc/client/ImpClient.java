/*
 * Stand-in for the IM SDK's client, written from this app's calls (VerifyActivity, AppUtils,
 * NetWorkReceiver, TabMeFragment, UserInfoActivity, PatientDetailActivity, util/MessageUtil.java).
 * Part of the in-process message service: see IMInbox and IMConversation.
 */
package com.baidu.imc.client;

import android.text.TextUtils;

import com.baidu.imc.type.ClientConnectStatus;
import com.baidu.imc.type.UserStatus;

/**
 * One connection to the in-process service. The app's own client is IMPlusSDK.getImpClient();
 * another user in the same process (a test, or the start acting as a patient) uses its own:
 * <pre>
 * ImpClient patient = new ImpClient();
 * patient.connect();
 * patient.login(patientId, token);
 * patient.getConversation("USER:" + doctorId).sendMessage(message);
 * </pre>
 */
public class ImpClient {

    private ClientConnectStatus mConnectStatus = ClientConnectStatus.DISCONNECTED;
    private String mUserID;
    private final MessageHelper mMessageHelper = new MessageHelper();

    /**
     * Connects at once and with no network in this stub, unlike the real client, which connects to
     * the IM server.
     */
    public void connect() {
        mConnectStatus = ClientConnectStatus.CONNECTED;
    }

    /**
     * Takes effect only when connected; any non-empty id and token are taken (the token comes
     * from the app's backend, which this service does not ask). A user already logged in on this
     * client is logged out first.
     */
    public void login(String id, String token) {
        if (mConnectStatus != ClientConnectStatus.CONNECTED || TextUtils.isEmpty(id) || TextUtils.isEmpty(token)) {
            return;
        }
        if (mUserID != null && !mUserID.equals(id)) {
            logout();
        }
        mUserID = id;
        IMInbox.of(id).setOnline(true);
    }

    /**
     * The connection stays; the user's inbox is kept for the next login.
     */
    public void logout() {
        if (mUserID != null) {
            IMInbox.of(mUserID).setOnline(false);
        }
        mUserID = null;
    }

    public ClientConnectStatus getCurrentClientConnectStatus() {
        return mConnectStatus;
    }

    public UserStatus getCurrentUserStatus() {
        return mUserID != null ? UserStatus.ONLINE : UserStatus.OFFLINE;
    }

    /**
     * null while no user is logged in.
     */
    public String getCurrentUserID() {
        return mUserID;
    }

    /**
     * The logged-in user's inbox; an empty one while no user is logged in.
     */
    public IMInbox getIMInbox() {
        return mUserID != null ? IMInbox.of(mUserID) : new IMInbox(null);
    }

    public MessageHelper getMessageHelper() {
        return mMessageHelper;
    }

    /**
     * The conversation with a peer, by inbox entry id "USER:id"; made on first use and the same
     * object afterwards.
     */
    public IMConversation getConversation(String conversationID) {
        return getIMInbox().getConversation(conversationID);
    }
}
