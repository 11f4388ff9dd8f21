/*
 * Makes a ListView measure to the height of every row so it can sit in a scrolling parent; all row
 * views are then built at once rather than recycled while scrolling.
 */
package com.baidu.bdg.rehab.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView for use inside a scrolling parent: it measures to the full height of all its rows, so
 * every row is made and shown, instead of scrolling by itself.
 */
public class NestListView extends ListView {

    public NestListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same unbounded AT_MOST height as NestGridView, shifted two bits to leave room for
        // the measure mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
