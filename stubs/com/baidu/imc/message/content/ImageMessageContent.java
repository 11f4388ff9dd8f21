/*
 * Stand-in for the IM SDK's picture content, written from this app's calls (util/MessageUtil.java).
 */
package com.baidu.imc.message.content;

public class ImageMessageContent extends FileMessageContent {

    private int mWidth;
    private int mHeight;

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }
}
