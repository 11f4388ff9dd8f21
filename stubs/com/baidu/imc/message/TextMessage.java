/*
 * Stand-in for the IM SDK's text message, written from this app's calls (util/MessageUtil.java).
 */
package com.baidu.imc.message;

import com.baidu.imc.message.content.TextMessageContent;

public interface TextMessage extends IMMessage {

    void addText(TextMessageContent text);
}
