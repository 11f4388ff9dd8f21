/*
 * Stand-in for the IM SDK's inbox, written from this app's calls (PatientDetailActivity and the
 * chat tab list getIMInboxEntryList()). Holds the in-process service's state: one inbox per user
 * id, from IMPlusSDK.init to the end of the process.
 */
package com.baidu.imc.client;

import android.os.Handler;
import android.os.Looper;

import com.baidu.imc.impl.im.message.BDHiIMMessage;
import com.baidu.imc.listener.IMInboxListener;
import com.baidu.imc.message.IMInboxEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's conversations. Messages sent to a user who is not logged in wait here for the login.
 */
public class IMInbox {

    /**
     * Guards every inbox and conversation; messages are sent from the app's worker threads.
     */
    static final Object LOCK = new Object();

    private static final Map<String, IMInbox> sInboxes = new HashMap<String, IMInbox>();

    private final String mUserID;
    private final Map<String, IMConversation> mConversations = new LinkedHashMap<String, IMConversation>();
    private boolean mOnline;
    private volatile IMInboxListener mListener;

    IMInbox(String userID) {
        mUserID = userID;
    }

    static IMInbox of(String userID) {
        synchronized (LOCK) {
            IMInbox inbox = sInboxes.get(userID);
            if (inbox == null) {
                inbox = new IMInbox(userID);
                sInboxes.put(userID, inbox);
            }
            return inbox;
        }
    }

    /**
     * Drops every inbox; IMPlusSDK.init starts the service with none.
     */
    public static void clearAll() {
        synchronized (LOCK) {
            sInboxes.clear();
        }
    }

    String getUserID() {
        return mUserID;
    }

    void setOnline(boolean online) {
        synchronized (LOCK) {
            mOnline = online;
        }
    }

    boolean isOnline() {
        synchronized (LOCK) {
            return mOnline;
        }
    }

    /**
     * The conversations that hold a message, the latest message first.
     */
    public List<IMInboxEntry> getIMInboxEntryList() {
        List<IMInboxEntry> entries = new ArrayList<IMInboxEntry>();
        synchronized (LOCK) {
            for (IMConversation conversation : mConversations.values()) {
                BDHiIMMessage last = conversation.getLastMessage();
                if (last != null) {
                    entries.add(new IMInboxEntry(conversation.getID(), last, conversation.getUnreadCount()));
                }
            }
        }
        Collections.sort(entries, new Comparator<IMInboxEntry>() {
            @Override
            public int compare(IMInboxEntry a, IMInboxEntry b) {
                long ta = ((BDHiIMMessage) a.getLastMessage()).getServerTime();
                long tb = ((BDHiIMMessage) b.getLastMessage()).getServerTime();
                return ta < tb ? 1 : (ta > tb ? -1 : 0);
            }
        });
        return entries;
    }

    /**
     * Called on the main thread after each change of this inbox; null stops it.
     */
    public void setIMInboxListener(IMInboxListener listener) {
        mListener = listener;
    }

    IMConversation getConversation(String conversationID) {
        synchronized (LOCK) {
            IMConversation conversation = mConversations.get(conversationID);
            if (conversation == null) {
                conversation = new IMConversation(this, conversationID);
                mConversations.put(conversationID, conversation);
            }
            return conversation;
        }
    }

    void notifyChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IMInboxListener listener = mListener;
                if (listener != null) {
                    listener.onInboxChanged();
                }
            }
        });
    }
}
