/*
 * Stand-in for the IM SDK's text message implementation, written from this app's calls
 * (util/MessageUtil.java).
 */
package com.baidu.imc.impl.im.message;

import com.baidu.imc.message.TextMessage;
import com.baidu.imc.message.content.TextMessageContent;

import java.util.ArrayList;
import java.util.List;

public class BDHiIMTextMessage extends BDHiIMMessage implements TextMessage {

    private final List<TextMessageContent> mTexts = new ArrayList<TextMessageContent>();

    @Override
    public BDHI_IMMESSAGE_TYPE getMessageType() {
        return BDHI_IMMESSAGE_TYPE.TEXT;
    }

    @Override
    public void addText(TextMessageContent text) {
        mTexts.add(text);
    }

    /**
     * null when the message has no text at that index.
     */
    public TextMessageContent getText(int index) {
        return index < mTexts.size() ? mTexts.get(index) : null;
    }
}
