/*
 * Stand-in for the xUtils library, written from this app's calls: a width and height in pixels.
 */
package com.lidroid.xutils.bitmap.core;

public class BitmapSize {

    private final int mWidth;
    private final int mHeight;

    public BitmapSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
