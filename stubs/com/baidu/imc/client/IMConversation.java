/*
 * Stand-in for the IM SDK's conversation, written from this app's calls
 * (util/MessageUtil.java sends through sendMessage; receiveMessage and updateMessage take what
 * the listener hands on). Part of the in-process message service: sending stores the message,
 * uploads its files and delivers a copy into the peer's inbox.
 */
package com.baidu.imc.client;

import android.os.Handler;
import android.os.Looper;

import com.baidu.imc.IMPlusSDK;
import com.baidu.imc.impl.im.message.BDHiIMMessage;
import com.baidu.imc.listener.IMConversationListener;
import com.baidu.imc.message.IMMessage;
import com.baidu.imc.message.content.FileMessageContent;
import com.baidu.imc.type.MessageStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A user's conversation with one peer, id "USER:peerId". While a listener is set the
 * conversation counts as open: its unread count is cleared and stays 0.
 */
public class IMConversation {

    private static final AtomicInteger sMessageID = new AtomicInteger();

    private final IMInbox mInbox;
    private final String mID;
    private final String mPeerID;
    private final List<BDHiIMMessage> mMessages = new ArrayList<BDHiIMMessage>();
    private int mUnreadCount;
    private volatile IMConversationListener mListener;

    IMConversation(IMInbox inbox, String id) {
        mInbox = inbox;
        mID = id;
        mPeerID = id.substring(id.indexOf(':') + 1);
    }

    public String getID() {
        return mID;
    }

    /**
     * The messages sent and received so far, oldest first.
     */
    public List<IMMessage> getMessageList() {
        synchronized (IMInbox.LOCK) {
            return new ArrayList<IMMessage>(mMessages);
        }
    }

    /**
     * Called on the main thread for each new or changed message; setting one marks the
     * conversation read, null closes it.
     */
    public void setIMConversationListener(IMConversationListener listener) {
        synchronized (IMInbox.LOCK) {
            mListener = listener;
            if (listener != null) {
                mUnreadCount = 0;
            }
        }
        mInbox.notifyChanged();
    }

    /**
     * Stores the message (SENDING), uploads its file contents on the calling thread and delivers
     * a copy to the peer (RECEIVED); the message then becomes SENT. It becomes SEND_FAILED without
     * delivery when the user is not logged in or a file can't be uploaded. A null message is
     * ignored.
     */
    public void sendMessage(IMMessage message) {
        if (message == null) {
            return;
        }
        BDHiIMMessage sent = (BDHiIMMessage) message;
        boolean online = mInbox.isOnline();
        sent.setSendInfo(sMessageID.incrementAndGet(), System.currentTimeMillis(), mPeerID);
        sent.setStatus(online ? MessageStatus.SENDING : MessageStatus.SEND_FAILED);
        add(sent);
        if (!online) {
            return;
        }
        File dir = new File(IMPlusSDK.getContext().getExternalCacheDir(), "baidu/imsdk/files");
        for (FileMessageContent file : sent.getFileContents()) {
            if (!file.upload(dir)) {
                changeStatus(sent, MessageStatus.SEND_FAILED);
                return;
            }
        }
        // Delivery here is a direct add to the peer's inbox in this process, while the real SDK
        // sends messages through its server.
        IMInbox.of(mPeerID).getConversation("USER:" + mInbox.getUserID()).add(sent.copyForAddressee());
        changeStatus(sent, MessageStatus.SENT);
    }

    BDHiIMMessage getLastMessage() {
        return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
    }

    int getUnreadCount() {
        return mUnreadCount;
    }

    private void add(final BDHiIMMessage message) {
        synchronized (IMInbox.LOCK) {
            message.setMsgSeq(mMessages.size() + 1);
            mMessages.add(message);
            if (message.getStatus() == MessageStatus.RECEIVED && mListener == null) {
                mUnreadCount++;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IMConversationListener listener = mListener;
                if (listener != null) {
                    listener.onNewMessage(message);
                }
            }
        });
        mInbox.notifyChanged();
    }

    private void changeStatus(final BDHiIMMessage message, MessageStatus status) {
        message.setStatus(status);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IMConversationListener listener = mListener;
                if (listener != null) {
                    listener.onMessageChanged(message);
                }
            }
        });
        mInbox.notifyChanged();
    }
}
