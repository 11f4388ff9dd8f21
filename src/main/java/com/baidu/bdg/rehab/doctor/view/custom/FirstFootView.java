/*
 * Builds the footer once from first_footview_layout and exposes its three parts as public fields,
 * so the owning list can show or hide each one; the view itself keeps no state. Only two taps are
 * wired here: lookMore starts AllMessageActivity, and the user_add_info view asks the running
 * MainActivity to switch to the person center.
 */
package com.baidu.bdg.rehab.doctor.view.custom;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.bdg.rehab.doctor.AllMessageActivity;
import com.baidu.bdg.rehab.doctor.MainActivity;
import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;

/**
 * Footer of the work tab's list (first_footview_layout). TabWorkFragment shows or hides its parts:
 * lookMore opens all notices, otherView tells that there are none, editView asks the doctor to
 * fill in the skill and goes to the me tab where it is edited.
 */
public class FirstFootView extends LinearLayout {

    public View editView;
    public View otherView;
    public View lookMore;

    public FirstFootView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.first_footview_layout, this);
        lookMore = findViewById(R.id.look_more);
        otherView = findViewById(R.id.other_foot_view);
        editView = findViewById(R.id.edit_user_info);
        lookMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtil.showActivity(getContext(), AllMessageActivity.class);
            }
        });
        // The tap target is user_add_info, a different id from editView's edit_user_info, so this
        // lookup works whichever part the owner has hidden.
        findViewById(R.id.user_add_info).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the static MainActivity.thisActivity rather than getContext(), so
                // this tap needs that MainActivity to be set when it happens.
                MainActivity.thisActivity.gotoPersonCenter();
            }
        });
    }
}
