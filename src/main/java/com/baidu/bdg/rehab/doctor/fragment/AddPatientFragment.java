/*
 * Adds patients by phone number to the doctor's admin group under a chosen disease. onCreate finds
 * the admin group in the logged-in user's groups, and onViewCreated loads the disease list into
 * three index-aligned lists. The disease and surgery rows each open a pick list whose choice sets
 * the shared mPosition. When the adapter reports the phone numbers to add, onAddClick checks both
 * the choice and the group, then sends the request. A dialog then lists the numbers that were
 * added and those that failed, and its OK button closes the screen.
 */
package com.baidu.bdg.rehab.doctor.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.adapter.AddPatientAdapter;
import com.baidu.bdg.rehab.doctor.data.Disease;
import com.baidu.bdg.rehab.doctor.data.RemindResult;
import com.baidu.bdg.rehab.doctor.data.UserInfo;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.Variables;

import java.util.ArrayList;
import java.util.Set;

/**
 * 
 * 增加病人
 * 
 */
public class AddPatientFragment extends BaseFragment implements
        AddPatientAdapter.OnAddPatientClick {

    private AddPatientAdapter mAdpater;
    private ListView mListView;
    private TextView mDiseaseView;
    private TextView msurgeryView;
    private ArrayList<String> mDiseaseArray;
    private ArrayList<String> mSurgeryArray;
    private ArrayList<Disease.DiseaseItem> mDataList;
    private AlertDialog mAlertDialog;

    /**
     * Index into mDataList, mDiseaseArray and mSurgeryArray of the chosen disease. It stays -1
     * until a pick is made, so nothing is sent before a disease is chosen.
     */
    private int mPosition = -1;
    
    /**
     * Stays empty when no admin group is found, and onAddClick then refuses to send.
     */
    private String mAdminGroupId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDiseaseArray = new ArrayList<String>();
        mSurgeryArray = new ArrayList<String>();
        // The adapter calls onAddClick with the set of phone numbers to add.
        mAdpater = new AddPatientAdapter(getActivity());
        mAdpater.setOnAddPatientClickListener(this);
        mDataList = new ArrayList<Disease.DiseaseItem>();
        // Without user data or groups, the admin group id stays empty.
        if (Variables.mUserData != null && Variables.mUserData.groupList != null) {
            ArrayList<UserInfo.GroupItem> groupList = Variables.mUserData.groupList;
            int size = groupList.size();
            for (int i = 0; i < size; i++) {
                UserInfo.GroupItem item = groupList.get(i);
                // The first group whose isAdmin is "1" is taken, and the break keeps later admin
                // groups from replacing it.
                if (item.isAdmin.equals("1")) {
                    mAdminGroupId = item.id;
                    break;
                }
            }
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.add_patient_layout, container, false);
        mListView = (ListView) view.findViewById(R.id.add_patient_list_view);
        mListView.setAdapter(mAdpater);
        mDiseaseView = (TextView) view.findViewById(R.id.add_patient_disease);
        view.findViewById(R.id.disease_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] array = new String[mDiseaseArray.size()];
                        mDiseaseArray.toArray(array);
                        showPopListDialog(array);

                    }
                });
        msurgeryView = (TextView) view.findViewById(R.id.add_patient_surgery);
        view.findViewById(R.id.surgery_layout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both pick lists set the same mPosition, so choosing a surgery also
                        // chooses its disease, and the other way round.
                        String[] array = new String[mSurgeryArray.size()];
                        mSurgeryArray.toArray(array);
                        showPopListDialog(array);
                    }
                });
        return view;
    }

    @Override
    public void onViewCreated(View view,
            Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Until this reply arrives the arrays are empty, so a pick list opened earlier has no
        // entries.
        NetworkProvider.getDiseaseList(
                new NetworkCallbackListener<Disease>() {
                    @Override
                    public void onSuccess(Disease response) {
                        if (response == null || response.error != 0) {
                            return;
                        }
                        // Items are appended in order, so index i in mDataList, mDiseaseArray and
                        // mSurgeryArray refers to the same disease.
                        mDataList.addAll(response.diseaseList);
                        for (int i = 0; i < mDataList.size(); i++) {
                            Disease.DiseaseItem item = mDataList.get(i);
                            mDiseaseArray.add(item.disease);
                            // An empty surgery is stored as the placeholder text, which keeps the
                            // arrays aligned. showPopListDialog leaves these entries out.
                            mSurgeryArray
                                    .add((TextUtils.isEmpty(item.surgery) ? 
                                            getString(R.string.empty) : item.surgery));
                            }
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        Toast.makeText(getActivity(), errorMsg,
                                Toast.LENGTH_LONG).show();

                    }
                }, Disease.class);
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText(R.string.add_patient);
    }

    @Override
    public void onAddClick(Set<String> phones) {
        String diseaseId = "";
        String diseaseStr = "";
        String surgery = "";
        // The bound checks let no choice, or an empty list, fall through to the no-disease
        // message below.
        if (mPosition >= 0 && mPosition < mDataList.size()) {
            diseaseId = mDataList.get(mPosition).id;
            diseaseStr = mDataList.get(mPosition).disease;
            // The surgery is read from mSurgeryArray, so an item without a surgery sends the
            // placeholder text.
            surgery = mSurgeryArray.get(mPosition);
        }
        if (TextUtils.isEmpty(diseaseStr)) {
            // Shown when no disease is chosen, and no request is sent.
            Toast.makeText(getActivity(), "\u8bf7\u5148\u9009\u62e9\u75be\u75c5", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(mAdminGroupId)) {
            // Shown when no admin group was found, and no request is sent.
            Toast.makeText(getActivity(), "\u533b\u751f\u5206\u7ec4\u83b7\u53d6\u5931\u8d25", Toast.LENGTH_LONG).show();
            return;
        }
        NetworkProvider.addPatient(
                new NetworkCallbackListener<RemindResult>() {
                    @Override
                    public void onSuccess(RemindResult response) {
                        // A null reply or a nonzero error code adds nothing, and the user is told.
                        if (response == null || response.error != 0) {
                            // A null reply shows a fixed fallback text, otherwise the server's
                            // message is shown.
                            Toast.makeText(getActivity(), response != null ? response.errorMessage : "添加失败",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The reply's data carries separate success and fail lists of the numbers
                        // sent.
                        showAddResultDialog(response.data.success,
                                response.data.fail);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        Toast.makeText(getActivity(), errorMsg,
                                Toast.LENGTH_LONG).show();
                    }
                }, phones, diseaseId, mAdminGroupId, diseaseStr, surgery, RemindResult.class);
    }

    private void showDialog(String msg) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                finish();
                                dialog.dismiss();
                            }
                        }).create();
        dialog.setMessage(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showAddResultDialog(ArrayList<RemindResult.ResultItem> successList,
            ArrayList<RemindResult.ResultItem> failList) {
        StringBuilder sBuilder = new StringBuilder();
        // Example: success holding mobiles a and b, and an empty fail list, gives the success
        // prefix followed by "a\nb\n".
        if (successList != null && successList.size() != 0) {
            sBuilder.append(getString(R.string.add_success_pre));
            for (int i = 0; i < successList.size(); i++) {
                sBuilder.append(successList.get(i).mobile).append("\n");
            }
        }
        if (failList != null && failList.size() != 0) {
            sBuilder.append(getString(R.string.add_fail_pre));
            for (int i = 0; i < failList.size(); i++) {
                sBuilder.append(failList.get(i).mobile).append("\n");
            }
        }
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.add_patient_dialog, null);
        TextView textView = (TextView) view.findViewById(R.id.simple_text_view);
        textView.setText(sBuilder.toString());
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // finish runs before dismiss, so OK leaves the add screen as well
                                // as closing the dialog.
                                finish();
                                dialog.dismiss();
                            }
                        }).setView(view).create();
        dialog.show();
    }

    /**
     * Example: for surgeries ["A", placeholder, "B"], the dialog shows ["A", "B"] and positions is
     * [0, 2], so tapping "B" sets mPosition to 2.
     */
    private void showPopListDialog(String[] data) {
        ArrayList<String> temp = new ArrayList<String>();
        // positions in the full lists of the entries that are shown
        final ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < data.length; i++) {
            // Entries equal to the placeholder text for an empty surgery are hidden, along with
            // their positions.
            if (data[i].equals(getString(R.string.empty))) {
                continue;
            }
            temp.add(data[i]);
            positions.add(i);
        }
        String[] array = new String[temp.size()];
        temp.toArray(array);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(array, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // which indexes the shown entries, so it is mapped back to the
                                // full-list index that both views and onAddClick use.
                                int position = positions.get(which);
                                mPosition = position;
                                mDiseaseView.setText(mDiseaseArray.get(position));
                                msurgeryView.setText(mSurgeryArray.get(position));
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    }
}
