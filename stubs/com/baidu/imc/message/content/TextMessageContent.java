/*
 * Stand-in for the IM SDK's text content, written from this app's calls (util/MessageUtil.java).
 */
package com.baidu.imc.message.content;

public class TextMessageContent implements IMMessageContent {

    private String mText;

    public TextMessageContent(String text) {
        mText = text;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
