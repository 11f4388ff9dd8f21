/*
 * Stand-in for the IM SDK's message factory, written from this app's calls (util/MessageUtil.java).
 */
package com.baidu.imc.client;

import com.baidu.imc.impl.im.message.BDHiIMCustomMessage;
import com.baidu.imc.impl.im.message.BDHiIMImageMessage;
import com.baidu.imc.impl.im.message.BDHiIMTextMessage;
import com.baidu.imc.impl.im.message.BDHiIMVoiceMessage;
import com.baidu.imc.message.CustomMessage;
import com.baidu.imc.message.ImageMessage;
import com.baidu.imc.message.TextMessage;
import com.baidu.imc.message.VoiceMessage;
import com.baidu.imc.message.content.ImageMessageContent;
import com.baidu.imc.message.content.TextMessageContent;
import com.baidu.imc.message.content.VoiceMessageContent;

/**
 * New messages and contents, not yet tied to a conversation: IMConversation.sendMessage fills in
 * sender, addressee and time.
 */
public class MessageHelper {

    public TextMessageContent newTextMessageContent(String text) {
        return new TextMessageContent(text);
    }

    public ImageMessageContent newImageMessageContent() {
        return new ImageMessageContent();
    }

    public VoiceMessageContent newVoiceMessageContent() {
        return new VoiceMessageContent();
    }

    public TextMessage newTextMessage() {
        return new BDHiIMTextMessage();
    }

    public ImageMessage newImageMessage() {
        return new BDHiIMImageMessage();
    }

    public VoiceMessage newVoiceMessage() {
        return new BDHiIMVoiceMessage();
    }

    public CustomMessage newCustomMessage() {
        return new BDHiIMCustomMessage();
    }
}
