/*
 * Draws a column of index letters evenly spaced over the view's height and maps each touch to the
 * letter under it. dispatchTouchEvent updates the chosen index, the dark touch background, the
 * shown TextView and the listener together, and invalidate makes onDraw highlight the chosen
 * letter. The letters array is static, so every SideBar shows the same letters and replacing it
 * changes them all.
 */
package com.baidu.bdg.rehab.doctor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical index of letters beside a list. Touching or sliding over a letter reports it to the
 * listener and shows it in the TextView given by setTextView; the TextView is hidden again when
 * the finger lifts.
 */
public class SideBar extends View {

    /**
     * The letters shown, top to bottom. Callers replace it with the groups that the list has.
     */
    public static String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private static final int MAX_TEXT_SIZE_DP = 14;

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    // Index of the letter under the finger, -1 when not touched.
    private int choose = -1;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView mTextDialog;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView textDialog) {
        mTextDialog = textDialog;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters == null || letters.length == 0) {
            return;
        }
        int height = getHeight();
        int width = getWidth();
        float singleHeight = (float) height / letters.length;
        float maxSize = MAX_TEXT_SIZE_DP * getResources().getDisplayMetrics().density;
        // Letters take 80 percent of their slot but no more than 14dp; with 27 letters on 540
        // pixels a slot is 20 pixels and the size is 16, unless 14dp is smaller.
        paint.setTextSize(Math.min(maxSize, singleHeight * 0.8f));
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#3F8EF0") : Color.parseColor("#666666"));
            paint.setFakeBoldText(i == choose);
            float xPos = width / 2f - paint.measureText(letters[i]) / 2f;
            // ascent is negative, so subtracting half of ascent plus descent puts the middle of
            // the glyphs on the middle of the slot.
            float yPos = singleHeight * i + singleHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(letters[i], xPos, yPos, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (letters == null || letters.length == 0) {
            // With no letters the gesture is refused and passes to the views below.
            return false;
        }
        final int action = event.getAction();
        // Scales the touch height to a slot; with 27 letters on 540 pixels, a touch at 100 gives
        // 100 / 540 * 27 = 5, the letter F.
        final int index = (int) (event.getY() / getHeight() * letters.length);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling clears the highlight and the darkened background and hides
                // the TextView; the listener is not told.
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                choose = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                setBackgroundDrawable(new ColorDrawable(0x22000000));
                // Fires only when the finger enters a different letter and ignores positions past
                // the last slot, so sliding within one letter reports it once.
                if (choose != index && index >= 0 && index < letters.length) {
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(letters[index]);
                    }
                    if (mTextDialog != null) {
                        mTextDialog.setText(letters[index]);
                        mTextDialog.setVisibility(View.VISIBLE);
                    }
                    choose = index;
                    invalidate();
                }
                break;
        }
        // Taking every event, including the first down, keeps the later move and up events coming
        // here.
        return true;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
