/*
 * Stand-in for the IM SDK's inbox entry, written from this app's calls (PatientDetailActivity
 * reads getID(); the chat tab shows the last message and the unread count).
 */
package com.baidu.imc.message;

/**
 * One conversation of the inbox as it was when the list was taken.
 */
public class IMInboxEntry {

    private final String mID;
    private final IMMessage mLastMessage;
    private final int mUnreadCount;

    public IMInboxEntry(String id, IMMessage lastMessage, int unreadCount) {
        mID = id;
        mLastMessage = lastMessage;
        mUnreadCount = unreadCount;
    }

    /**
     * "TYPE:id" of the peer, e.g. "USER:123".
     */
    public String getID() {
        return mID;
    }

    /**
     * A BDHiIMMessage, sent or received.
     */
    public IMMessage getLastMessage() {
        return mLastMessage;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }
}
