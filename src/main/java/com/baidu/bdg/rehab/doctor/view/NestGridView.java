/*
 * Makes a GridView report the full height of all its rows, so that a scrolling parent does the
 * scrolling instead of the grid.
 */
package com.baidu.bdg.rehab.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView for use inside a list row or a scrolling parent: it measures to the full height of
 * all its rows instead of scrolling by itself.
 */
public class NestGridView extends GridView {

    public NestGridView(Context context) {
        super(context);
    }

    public NestGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted down two bits because a measure spec keeps its mode in the top two
        // bits; AT_MOST with this huge bound lets the grid measure every row and take their sum.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
