/*
 * Stand-in for the IM SDK's message state, written from this app's calls (MessageUtil stores
 * getStatus().name() in ChatMsgEntity).
 */
package com.baidu.imc.type;

/**
 * A sent message goes from SENDING to SENT, or to SEND_FAILED when its sender is not online or
 * a file of it can't be uploaded. The peer's copy of a message is RECEIVED.
 */
public enum MessageStatus {
    SENDING,
    SENT,
    SEND_FAILED,
    RECEIVED
}
