/*
 * Stand-in for the IM SDK's message type, written from this app's calls (util/MessageUtil.java).
 * Every message the SDK hands out is an impl.im.message.BDHiIMMessage.
 */
package com.baidu.imc.message;

public interface IMMessage {

    /**
     * Unique in the process; the sender's and the peer's copy of one message share it.
     */
    int getMessageID();

    void setAddresserName(String addresserName);

    void setCompatibleText(String compatibleText);

    void setNotificationText(String notificationText);
}
