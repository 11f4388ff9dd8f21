/*
 * Builds a popup along the bottom of the screen around one NumberPicker whose entries are the
 * strings given to the builder. The builder only gathers texts, the range and a change listener;
 * create hands them to the private constructor, which inflates the layout and wires the views. The
 * picker reports the chosen string on each turn, while the confirm button does nothing until
 * setRightButtonListener gives it an action, and it never closes the popup by itself.
 * showPopupWindew displays it.
 */
package com.baidu.bdg.rehab.doctor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;

/**
 * Popup at the bottom of the screen with a title, a left (cancel) and a right (confirm) button
 * and a wheel of values (right_picker). Built with PickerBuilder; the right button's action is
 * set with setRightButtonListener, the left button just closes the popup.
 */
public class PickerPopupWindow extends PopupWindow {

    /**
     * Called with the newly chosen string on every step of the wheel, or with null when no range
     * was given.
     */
    public interface OnValueChangedListener {
        void onValueCHanged(String value);
    }

    private TextView mRightButton;
    private NumberPicker mRightPicker;
    private String[] mRightRange;

    private PickerPopupWindow(final PickerBuilder builder) {
        super(LayoutInflater.from(builder.mContext).inflate(R.layout.picker_popup_window_layout, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View root = getContentView();
        // A background drawable is set so that, with outside touches enabled, a tap outside the
        // popup dismisses it.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);

        TextView title = (TextView) root.findViewById(R.id.title);
        // A builder value left unset is null, which the TextView shows as empty text.
        title.setText(builder.mTitle);
        TextView leftButton = (TextView) root.findViewById(R.id.left_butotn);
        leftButton.setText(builder.mLeftButtonText);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mRightButton = (TextView) root.findViewById(R.id.right_butotn);
        mRightButton.setText(builder.mRightButtonText);

        mRightRange = builder.mRightRange;
        mRightPicker = (NumberPicker) root.findViewById(R.id.right_picker);
        // Blocks focus on the picker's inner text field so that no keyboard opens and values can
        // only be turned, not typed.
        mRightPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (mRightRange != null && mRightRange.length > 0) {
            // The range is set before the displayed values so that their count matches max minus
            // min plus one; three entries give 0 to 2.
            mRightPicker.setMinValue(0);
            mRightPicker.setMaxValue(mRightRange.length - 1);
            mRightPicker.setDisplayedValues(mRightRange);
            // Stops at the first and last entries instead of wrapping round.
            mRightPicker.setWrapSelectorWheel(false);
        }
        mRightPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (builder.mListener != null) {
                    // Reads the value through getValue, so the listener gets the entry text and
                    // not the picker index.
                    builder.mListener.onValueCHanged(getValue());
                }
            }
        });
    }

    public void setRightButtonListener(View.OnClickListener listener) {
        // The action must call dismiss itself if the popup should close on confirm.
        mRightButton.setOnClickListener(listener);
    }

    /**
     * The chosen entry of the range, or null when no range was given.
     */
    public String getValue() {
        if (mRightRange == null || mRightRange.length == 0) {
            return null;
        }
        // The picker's value is an index into the range; with {"1","2","3"} and value 2 this
        // returns "3".
        return mRightRange[mRightPicker.getValue()];
    }

    /**
     * Shows the popup along the bottom of the window that holds the given view.
     */
    public void showPopupWindew(View parent) {
        // The parent only locates the window; the popup spans the full width at the bottom with no
        // offset.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    public static class PickerBuilder {
        private Context mContext;
        private String mLeftButtonText;
        private String mRightButtonText;
        private String mTitle;
        private OnValueChangedListener mListener;
        /**
         * Null until setRightRange; with no range the picker is left as the layout makes it and
         * getValue returns null.
         */
        private String[] mRightRange;

        public PickerBuilder(Context context) {
            mContext = context;
        }

        /**
         * Text that would join a left and a right value; the popup offers the right wheel only
         * (no caller gives a left range), so it is not used.
         */
        public PickerBuilder setDividerText(String text) {
            return this;
        }

        public PickerBuilder setLeftButtonText(String text) {
            mLeftButtonText = text;
            return this;
        }

        public PickerBuilder setRightButtonText(String text) {
            mRightButtonText = text;
            return this;
        }

        public PickerBuilder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public PickerBuilder setOnValueChangedListener(OnValueChangedListener listener) {
            mListener = listener;
            return this;
        }

        public PickerBuilder setRightRange(String[] range) {
            mRightRange = range;
            return this;
        }

        public PickerPopupWindow create() {
            return new PickerPopupWindow(this);
        }
    }
}
