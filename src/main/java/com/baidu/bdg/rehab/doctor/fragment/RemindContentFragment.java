/*
 * Shows one reminder entry, passed serialized under "data", with the patient's phone, disease and
 * surgery, and offers two actions on it: remind the patient or ignore the entry. Both actions wrap
 * the entry's id in a one-element list and send it with its group id through NetworkProvider;
 * results are reported as Toast messages. The remind button starts from the entry's last alert
 * time, is disabled by a tap and is reset only by the request's failure path.
 */
package com.baidu.bdg.rehab.doctor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.data.RemindList;
import com.baidu.bdg.rehab.doctor.data.RemindResult;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class RemindContentFragment  extends BaseFragment {

    private TextView mPhoneView;
    private TextView mDeseaseView;
    private TextView mSurgeryView;
    /**
     * Supplied by the caller; every view and both requests read from it, so it must be non-null
     * and carry a user.
     */
    private RemindList.Item mData;
    private TextView mIgoneView;
    private TextView mLinkSure;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mData = (RemindList.Item) getArguments().getSerializable("data");
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_connect_layout, container, false);
        mPhoneView = (TextView) v.findViewById(R.id.number);
        mDeseaseView = (TextView) v.findViewById(R.id.desease);
        mSurgeryView = (TextView) v.findViewById(R.id.surgery);
        mIgoneView = (TextView) v.findViewById(R.id.link_ignore);
        mIgoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> ids = new ArrayList<String>();
                ids.add(mData.id);
                ignorePatient(ids, mData.groupId);
            }
        });
        mLinkSure = (TextView) v.findViewById(R.id.remind_view);
        // A patient can only be reminded once per day
        boolean isToday = AppUtils.isToday(mData.alertTime);
        mLinkSure.setText(isToday ? getString(R.string.had_reminded) : getString(R.string.pro_patient_active));
        mLinkSure.setEnabled(!isToday);
        mLinkSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before the request goes out, so repeated taps send one
                // reminder. A reminder that is not sent enables it again.
                mLinkSure.setEnabled(false);
                mLinkSure.setText(getString(R.string.had_reminded));
                ArrayList<String> ids = new ArrayList<String>();
                ids.add(mData.id);
                remindPatient(ids, mData.groupId);
            }
        });

        mPhoneView.setText(mData.user.mobile);
        mDeseaseView.setText(mData.disease);
        mSurgeryView.setText(mData.surgery);
        // The title template is filled with the patient's phone number.
        String title = String.format(getString(R.string.link_fragment_title),mData.user.mobile);
        mTitle.setText(title);

        return v;
    }

    /**
     * Sends a reminder for the given task ids in the group. The caller has already disabled the
     * button; only the failure path enables it again, so a success leaves it disabled.
     */
    private void remindPatient(List<String> taskIds, String groupid) {
        NetworkProvider.remindPatientActive(new NetworkCallbackListener<RemindResult>() {
            @Override
            public void onSuccess(RemindResult response) {
                // Only error == 0 counts as success. Any other answer is a failure, as below.
                if (response != null && response.error == 0) {
                    Toast.makeText(getActivity(), getString(R.string.remind_success), Toast.LENGTH_LONG).show();
                } else {
                    // A null response passes an empty error text, so the toast then shows only the
                    // failure message.
                    onFailure(response != null ? response.errorMessage : "");
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // The server's error text is appended to the failure message; the reminder can be
                // sent again.
                mLinkSure.setEnabled(true);
                mLinkSure.setText(getString(R.string.pro_patient_active));
                Toast.makeText(getActivity(), getString(R.string.remind_failed) + errorMsg, Toast.LENGTH_LONG).show();
            }
        }, groupid, taskIds, RemindResult.class);
    }

    /**
     * Sends an ignore request for the given task ids without touching the remind button. A toast
     * appears on success only when error is 0, any other answer shows nothing, and a transport
     * failure shows the raw error text.
     */
    private void ignorePatient(List<String> taskIds, String groupid) {
        NetworkProvider.ignorePatientActive(new NetworkCallbackListener<RemindResult>() {
            @Override
            public void onSuccess(RemindResult response) {
                if (response != null && response.error == 0) {
                    Toast.makeText(getActivity(), getString(R.string.link_fail), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }, groupid, taskIds, RemindResult.class);
    }
}
