/*
 * Clips an ImageView's drawing to a rounded rectangle or an oval and strokes a border around it.
 * Both shapes are rebuilt on every size change and reused on each draw, so nothing is allocated
 * while drawing. The paint takes its width and colour once, from the layout attributes read in the
 * constructor.
 */
package com.baidu.bdg.rehab.doctor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.baidu.bdg.rehab.doctor.R;

/**
 * ImageView drawn inside a rounded rectangle, or an oval once corner_radius reaches half of the
 * shorter side, with an optional border of border_width in border_color.
 */
public class RoundedImageView extends ImageView {

    private float mCornerRadius;
    private float mBorderWidth;
    private int mBorderColor;

    private final Path mClipPath = new Path();
    private final Path mBorderPath = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Unset attributes give no rounding, no border and a white colour.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
        mCornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, 0);
        mBorderWidth = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
        mBorderColor = a.getColor(R.styleable.RoundedImageView_border_color, Color.WHITE);
        a.recycle();

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        mBorderPaint.setColor(mBorderColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mClipPath.reset();
        mBorderPath.reset();
        // The clip shape sits inside the border so the image never shows under the stroke; with no
        // border it covers the whole view.
        addShape(mClipPath, new RectF(mBorderWidth, mBorderWidth, w - mBorderWidth, h - mBorderWidth));
        float half = mBorderWidth / 2;
        // A stroke is centred on its path, so insetting by half the width keeps the whole border
        // inside the view; with a width of 4 the path runs 2 pixels in.
        addShape(mBorderPath, new RectF(half, half, w - half, h - half));
    }

    /**
     * A radius of at least half the shorter side gives an oval.
     */
    private void addShape(Path path, RectF rect) {
        // Each rectangle is tested on its own; for a 100 by 60 rectangle a radius of 30 gives 60
        // >= 60, so it becomes an oval.
        if (mCornerRadius * 2 >= Math.min(rect.width(), rect.height())) {
            path.addOval(rect, Path.Direction.CW);
        } else {
            path.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        // Saving first lets restoreToCount drop the clip, so the border that follows is drawn
        // unclipped.
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        drawBorder(canvas);
    }

    private void drawBorder(Canvas canvas) {
        if (mBorderWidth > 0) {
            canvas.drawPath(mBorderPath, mBorderPaint);
        }
    }
}
