/*
 * Personal center screen that fills in the doctor's name, hospital, department and round photo
 * from the shared logged-in user data, and wires each row of the center list to its screen. The
 * group and setting rows start activities, and the schedule row opens the appointment-check
 * fragment in TerminalActivity. The logout entry clears the cookie, returns to login and closes
 * this screen. Views are filled once in createView, so the screen shows the user data as it was at
 * that moment.
 */
package com.baidu.bdg.rehab.doctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.CenterGroupActivity;
import com.baidu.bdg.rehab.doctor.CenterSettingActivity;
import com.baidu.bdg.rehab.doctor.LoginActivity;
import com.baidu.bdg.rehab.doctor.MainActivity;
import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.TerminalActivity;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.PicassoCircleTransform;
import com.baidu.bdg.rehab.doctor.util.Variables;
import com.squareup.picasso.Picasso;

/**
 * desc: 个人中心界面
 */
public class CenterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Root of the inflated layout; initView and setEventListener both search it for their views.
     */
    private View rootView;

    private View tvDocName;
    private View ivDocThumb;
    private View tvDocHospital;
    private View tvDocDepartment;
    private View tvTitle;

    private TextView mExitView;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_center, null);
        initView();
        return rootView;
    }

    private void initView() {
        // When no user data is loaded, none of these views is filled and the logout entry gets no
        // click handler; the row listeners below are still set.
        if (Variables.mUserData != null) {
            tvDocName = rootView.findViewById(R.id.doctor_name);
            ivDocThumb = rootView.findViewById(R.id.doctor_thumb);
            tvDocHospital = rootView.findViewById(R.id.doctor_hospital);
            tvDocDepartment = rootView.findViewById(R.id.doctor_department);
            tvTitle = rootView.findViewById(R.id.doctor_title);
            mExitView = (TextView) rootView.findViewById(R.id.exit_account);
            mExitView.setOnClickListener(this);

            ((TextView) tvDocName).setText(Variables.mUserData.doctorName);
            ((TextView) tvDocHospital).setText(Variables.mUserData.hospitalName);
            ((TextView) tvDocDepartment).setText(Variables.mUserData.departmentName);
            // A failure while starting the image load is printed and ignored, so the row listeners
            // after this block are still attached.
            try {
                if (Variables.mUserData.pic != null && Variables.mUserData.pic.length() > 0) {
                    Picasso.with(getActivity()).load(Variables.mUserData.pic)
                            .fit()
                            .centerCrop()
                            .transform(new PicassoCircleTransform())
                            .into((ImageView) ivDocThumb);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 绑定事件监听
        setEventListener((ViewGroup) rootView.findViewById(R.id.center_content));
    }

    private void setEventListener(ViewGroup parentView) {

        // One listener serves every row and tells them apart by view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int viewId = view.getId();
                Intent i = null;
                switch (viewId) {
                    case R.id.center_content_group:
                        i = new Intent(getActivity(), CenterGroupActivity.class);
                        break;
                    case R.id.center_content_arrange:
                        // Opens the schedule fragment directly and leaves i null, so no activity
                        // is started below.
                        TerminalActivity.showWithFragment(getActivity(), AppointmentCheckFragment.class, null);
                        break;
                    case R.id.center_content_setting:
                        i = new Intent(getActivity(), CenterSettingActivity.class);
                        break;
                }
                // Ids that match no case also leave i null, and the click does nothing.
                if (i != null) {
                    startActivity(i);
                }
            }
        };

        // Only the direct children of the list get the listener here.
        for (int i = 0; i < parentView.getChildCount(); i++) {
            parentView.getChildAt(i).setOnClickListener(clickListener);
        }

        // The group row is set again by id, which reaches it even when it is not a direct child of
        // center_content.
        rootView.findViewById(R.id.center_content_group).setOnClickListener(clickListener);
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText("个人中心");
    }

    @Override
    protected void setLeftView() {
        super.setLeftView();
        // No back arrow is shown in this screen's title bar.
        mLeftView.setVisibility(View.GONE);
    }

    /**
     * Handles only the logout view, the one view given this fragment as its listener.
     */
    @Override
    public void onClick(View v) {
        // The cookie is cleared before the login screen starts, so login begins without the old
        // cookie.
        MethodUtils.cleanCookie();
        // The login screen replaces the home screen, as the me tab's logout does.
        ActivityUtil.showActivity(MainActivity.thisActivity, LoginActivity.class, true);
        // finish then pops this fragment or closes its host activity, as BaseFragment.finish
        // decides.
        finish();
    }
}
