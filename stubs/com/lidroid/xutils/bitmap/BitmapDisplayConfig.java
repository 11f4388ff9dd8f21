/*
 * Stand-in for the xUtils library, written from this app's calls: how BitmapUtils shows one
 * picture; a max size makes it scale the picture down to fit inside that size.
 */
package com.lidroid.xutils.bitmap;

import com.lidroid.xutils.bitmap.core.BitmapSize;

public class BitmapDisplayConfig {

    private BitmapSize mBitmapMaxSize;

    public BitmapSize getBitmapMaxSize() {
        return mBitmapMaxSize;
    }

    public void setBitmapMaxSize(BitmapSize bitmapMaxSize) {
        mBitmapMaxSize = bitmapMaxSize;
    }
}
