/*
 * Paints the view's content description centred over its image, drawing the text twice: first as a
 * dark outline, then filled white on top.
 */
package com.baidu.bdg.rehab.doctor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView of a button whose picture is a plain shape: it writes its content description over
 * the picture, white with a dark edge so that the word reads on any colour.
 */
public class WordImageView extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (TextUtils.isEmpty(word)) {
            return;
        }
        // fits the view, but never under 12sp
        float size = Math.min(getHeight() * 0.4f, getWidth() * 0.9f / word.length());
        // For a 100 by 100 view and a four-letter word, min(40, 22.5) is 22.5 pixels, which is
        // raised to 24 when 12sp comes to 24 pixels.
        mPaint.setTextSize(Math.max(size, 12 * getResources().getDisplayMetrics().scaledDensity));
        float x = getWidth() / 2f;
        // The baseline is lowered by half of ascent plus descent so the text is centred
        // vertically; x is the middle because the paint aligns text to its centre.
        float y = (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mPaint.getTextSize() / 6);
        mPaint.setColor(Color.DKGRAY);
        // The outline goes first so that the white fill covers its inner half and only a dark edge
        // stays around each letter.
        canvas.drawText(word.toString(), x, y, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawText(word.toString(), x, y, mPaint);
    }
}
