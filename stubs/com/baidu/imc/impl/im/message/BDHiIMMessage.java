/*
 * Stand-in for the IM SDK's message implementation, written from this app's calls
 * (util/MessageUtil.getChatMsgEntity reads these members). The send information is filled in by
 * client.IMConversation.sendMessage.
 */
package com.baidu.imc.impl.im.message;

import com.baidu.imc.message.IMMessage;
import com.baidu.imc.message.content.FileMessageContent;
import com.baidu.imc.type.MessageStatus;

import java.util.ArrayList;
import java.util.List;

public abstract class BDHiIMMessage implements IMMessage, Cloneable {

    private int mMessageID;
    private int mMsgSeq;
    private long mServerTime;
    private String mAddresseeID;
    private String mAddresserName;
    private String mCompatibleText;
    private volatile MessageStatus mStatus = MessageStatus.SENDING;

    public abstract BDHI_IMMESSAGE_TYPE getMessageType();

    @Override
    public int getMessageID() {
        return mMessageID;
    }

    /**
     * Position of the message in its conversation, from 1.
     */
    public int getMsgSeq() {
        return mMsgSeq;
    }

    /**
     * Milliseconds since 1970 when the message was sent.
     */
    public long getServerTime() {
        return mServerTime;
    }

    public String getAddresseeID() {
        return mAddresseeID;
    }

    @Override
    public void setAddresserName(String addresserName) {
        mAddresserName = addresserName;
    }

    public String getAddresserName() {
        return mAddresserName;
    }

    @Override
    public void setCompatibleText(String compatibleText) {
        mCompatibleText = compatibleText;
    }

    public String getCompatibleText() {
        return mCompatibleText;
    }

    @Override
    public void setNotificationText(String notificationText) {
        // The stand-in shows no notifications.
    }

    public MessageStatus getStatus() {
        return mStatus;
    }

    public void setStatus(MessageStatus status) {
        mStatus = status;
    }

    /**
     * Set by the service when the message is sent.
     */
    public void setSendInfo(int messageID, long serverTime, String addresseeID) {
        mMessageID = messageID;
        mServerTime = serverTime;
        mAddresseeID = addresseeID;
    }

    /**
     * Set by the service when the message is added to a conversation.
     */
    public void setMsgSeq(int msgSeq) {
        mMsgSeq = msgSeq;
    }

    /**
     * The file contents that sending uploads; none unless the message has files.
     */
    public List<FileMessageContent> getFileContents() {
        return new ArrayList<FileMessageContent>();
    }

    /**
     * The peer's copy of a sent message, after its files were uploaded: status RECEIVED, file
     * contents naming the uploaded files.
     */
    public BDHiIMMessage copyForAddressee() {
        BDHiIMMessage copy;
        try {
            copy = (BDHiIMMessage) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        copy.mStatus = MessageStatus.RECEIVED;
        return copy;
    }
}
