/*
 * Stand-in for the IM SDK's message kinds, written from this app's calls (the switch in
 * util/MessageUtil.getChatMsgEntity).
 */
package com.baidu.imc.impl.im.message;

public enum BDHI_IMMESSAGE_TYPE {
    TEXT,
    VOICE,
    IMAGE,
    FILE,
    CUSTOM
}
