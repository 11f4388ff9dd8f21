/*
 * Stand-in for the IM SDK's file message implementation, written from this app's calls
 * (util/MessageUtil.getChatMsgEntity shows it by its compatible text). Nothing in this app sends
 * one.
 */
package com.baidu.imc.impl.im.message;

public class BDHiIMFileMessage extends BDHiIMMessage {

    @Override
    public BDHI_IMMESSAGE_TYPE getMessageType() {
        return BDHI_IMMESSAGE_TYPE.FILE;
    }
}
