/*
 * Stand-in for the IM SDK's custom message (named contents), written from this app's calls
 * (util/MessageUtil.java).
 */
package com.baidu.imc.message;

import com.baidu.imc.message.content.IMMessageContent;

public interface CustomMessage extends IMMessage {

    void addMessageContent(String key, IMMessageContent content);
}
