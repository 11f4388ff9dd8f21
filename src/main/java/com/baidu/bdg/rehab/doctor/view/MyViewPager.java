/*
 * Lets a ViewPager's swiping be switched off at run time by refusing touch events while the flag
 * is false; setCurrentItem is untouched, so pages can still change from code.
 */
package com.baidu.bdg.rehab.doctor.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off with setScrollable(false); pages can still be
 * changed with setCurrentItem.
 */
public class MyViewPager extends ViewPager {

    private boolean mScrollable = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves touches with the page's children, so buttons and lists inside
        // still work while swiping is off.
        return mScrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With scrolling off the pager never handles the event, so no drag can start.
        return mScrollable && super.onTouchEvent(ev);
    }
}
