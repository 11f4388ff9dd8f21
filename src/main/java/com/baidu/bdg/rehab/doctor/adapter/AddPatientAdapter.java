/*
 * Collects patient phone numbers in a list: each stored number is a text row, and one extra last
 * row holds an input field with an add-another button and a confirm button. Numbers are kept in an
 * insertion-ordered set, so rows follow typing order and repeats are refused with a toast. Confirm
 * validates any pending input, stores it, and hands the whole set to the registered
 * OnAddPatientClick listener.
 */
package com.baidu.bdg.rehab.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class AddPatientAdapter extends BaseAdapter {

    private AddPatientAdapter.OnAddPatientClick mClickListener;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Insertion order decides row order, and set semantics back the duplicate checks in both click
     * handlers.
     */
    private LinkedHashSet<String> mPhoneSet = new LinkedHashSet<String>();

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_ADD = 0;

    /**
     * 添加病人的之后，回调该接口
     */
    public interface OnAddPatientClick {
        /**
         * Receives the adapter's own set object, so numbers added later also appear in it.
         */
        void onAddClick(Set<String> phones);
    }

    public AddPatientAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setOnAddPatientClickListener(AddPatientAdapter.OnAddPatientClick l) {
        mClickListener = l;
    }

    @Override
    public int getCount() {
        // The set is created with the field and never replaced here, so the count is its size plus
        // one for the input row; with no numbers only that row shows.
        return mPhoneSet != null ? mPhoneSet.size() + 1: 0;
    }

    @Override
    public String getItem(int i) {
        String res = "";
        if (i < getCount()) {
            // The array is one slot longer than the set, but getView asks only for phone
            // positions, which fall within the set's elements.
            String[] array = new String[getCount()];
            mPhoneSet.toArray(array);
            return array[i];
        }
        return res;
    }

    @Override
    public int getItemViewType(int i) {
        // The last position is always the input row, e.g. with two numbers positions 0 and 1 are
        // phones and 2 is the input row.
        return i == getCount() - 1 ? TYPE_ADD:TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView phoneView = null;
        View contentView = null;
        if (getItemViewType(i) == TYPE_ITEM) {
            if (view != null && view instanceof LinearLayout) {
                contentView = view;
                phoneView = (TextView) view;
            } else {
                contentView = mInflater.inflate(R.layout.add_phone_layout,
                                                viewGroup, false);

                phoneView = (TextView) contentView;
            }
            phoneView.setText(getItem(i));
        } else {

            // The input row is inflated anew on every call, so it gets listeners bound to its own
            // EditText and takes focus each time the list redraws.
            contentView = mInflater.inflate(R.layout.add_patient_bottom_layout,
                                            viewGroup, false);
            final EditText editText =
                    (EditText) contentView.findViewById(R.id.add_patient_edit_view);
            editText.requestFocus();
            TextView confirm_commit = (TextView) contentView.findViewById(R.id.confirm_commit);
            confirm_commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String phone = editText.getText().toString();
                    // Typed text must pass the phone check. Once a number is listed, a blank
                    // field just submits the current list.
                    if ((mPhoneSet.isEmpty() || !TextUtils.isEmpty(phone)) && !checkValidPhone(phone)) {
                        Toast.makeText(mContext, R.string.phone_toast, Toast.LENGTH_LONG).show();
                    } else {
                        // Worked cases: empty set and blank field fails the check above and
                        // toasts; numbers listed and blank field adds nothing but still calls the
                        // listener; a repeated number toasts yet the listener still fires.
                        if (!TextUtils.isEmpty(phone)) {
                            if (mPhoneSet.contains(phone)) {
                                Toast.makeText(mContext, mContext.getString(R.string.add_patient_dup),
                                               Toast.LENGTH_LONG).show();
                            } else {
                                mPhoneSet.add(phone);
                            }
                        }

                        if (mClickListener != null) {
                            mClickListener.onAddClick(mPhoneSet);
                        }
                    }
                }
            });

            TextView new_view = (TextView) contentView.findViewById(R.id.add_new_view);
            new_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String phone = editText.getText().toString();
                    // Unlike confirm, this button always needs a valid typed number, even when
                    // numbers are already listed.
                    if (!checkValidPhone(phone)) {
                        Toast.makeText(mContext, R.string.phone_toast, Toast.LENGTH_LONG).show();
                    } else if (mPhoneSet.contains(phone)) {
                        Toast.makeText(mContext, mContext.getString(R.string.add_patient_dup),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        mPhoneSet.add(phone);
                        editText.setText("");
                        // Redraws the list with the new phone row above a freshly inflated, empty
                        // input row.
                        notifyDataSetChanged();
                    }
                }
            });
        }
        return contentView;
    }

    private boolean checkValidPhone(String phone) {
        boolean result = false;
        if (!TextUtils.isEmpty(phone)) {
            result = MethodUtils.isPhoneValid(phone);
        }
        return result;
    }
}
