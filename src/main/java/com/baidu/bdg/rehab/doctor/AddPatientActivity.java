/*
 * Collects a new patient's phone number, name and symptom and submits them to the server. Each
 * form row opens TextInputActivity with its own request code and the field's current text, and
 * onActivityResult writes the returned "data" extra back into the matching TextView. The title
 * bar's "完成" text runs finishInput, which checks the three fields in order and calls
 * NetworkProvider.addNewPatient only when all are filled. When launched with IS_ADD_RECORD set,
 * the screen also reads case records and picture extras from the intent and stays open after a
 * successful add instead of finishing.
 */
package com.baidu.bdg.rehab.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.AddPatient;
import com.baidu.bdg.rehab.doctor.data.CaseItemData;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.ActivityCollector;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.ParamOddException;

import java.util.ArrayList;

/**
 * 添加患者界面
 */
public class AddPatientActivity extends BaseActivity implements View.OnClickListener {
    private TextView iphoneTextView;
    private TextView nameTextView;
    private TextView symptomTextView;
    private TextView originTextView;
    /**
     * Filled only in add-record mode, and only when the intent carries a bundle under RECORD_DATA.
     */
    private ArrayList<CaseItemData> mRecordData;
    private String picIdEn;
    private String picURL;
    /**
     * Intent extra keys that callers use to launch this screen. RECORD_DATA names both the bundle
     * extra and the parcelable list inside that bundle.
     */
    public static final String IS_ADD_RECORD = "is_add_record";
    public static final String RECORD_DATA = "record_data";
    public static final String PIC_ID_EN = "picIdEn";
    public static final String PIC_URL="pic_url";
    /**
     * Chooses what happens after a successful add: disable the submit text and stay open, or
     * refresh the patient list and finish.
     */
    private Boolean mIsAddRecord = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addpatient_layout);
        iphoneTextView = (TextView) findViewById(R.id.iphone);
        nameTextView = (TextView) findViewById(R.id.name);
        symptomTextView = (TextView) findViewById(R.id.symptom);
        originTextView = (TextView) findViewById(R.id.origin);
        findViewById(R.id.relative_iphone).setOnClickListener(this);
        findViewById(R.id.relative_name).setOnClickListener(this);
        findViewById(R.id.relative_symptom).setOnClickListener(this);
        findViewById(R.id.relative_origin).setOnClickListener(this);
        // The record and picture extras are read only in add-record mode and are ignored
        // otherwise.
        mIsAddRecord = getIntent().getBooleanExtra(IS_ADD_RECORD, false);
        if (mIsAddRecord) {
            Bundle bundle = getIntent().getBundleExtra(RECORD_DATA);
            if (bundle != null) {
                mRecordData = bundle.getParcelableArrayList(RECORD_DATA);
            }
            if (getIntent().getStringExtra(PIC_ID_EN) != null) {
                picIdEn = getIntent().getStringExtra(PIC_ID_EN) ;
            }
            if (getIntent().getStringExtra(PIC_URL) != null) {
                picURL = getIntent().getStringExtra(PIC_URL) ;
            }
        }
        // Registered with ActivityCollector here and removed in onDestroy, so the collector only
        // holds live instances.
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

    @Override
    protected void setLeftView() {
        super.setLeftView();
    }

    @Override
    protected void setRightView() {
        super.setRightView();
        // This runs from BaseActivity.setActionBar, so mRightText is the action bar's right_tv.
        // Because this activity is its listener, taps arrive in onClick under the R.id.right_tv
        // case.
        mRightText.setText("完成");
        mRightText.setVisibility(View.VISIBLE);
        mRightText.setOnClickListener(this);
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText("创建患者");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relative_iphone:
                //修改号码
                clickIphone();
                break;
            case R.id.relative_name:
                //修改姓名
                clickName();
                break;
            case R.id.relative_symptom:
                //选择症状
                clickDisease();
                break;
            case R.id.right_tv:
                //创建患者完成，提交信息
                finishInput();
                break;
            default:
                break;
        }
    }

    /**
     * Fields are checked phone first, then name, then symptom, and only the first empty one is
     * reported. For example, a filled phone with an empty name shows "姓名不能为空" and sends nothing.
     */
    private void finishInput() {
        if (iphoneTextView.getText().toString().isEmpty()) {
            MethodUtils.showToast("手机号不能为空", false);
        } else {
            if (nameTextView.getText().toString().isEmpty()) {
                MethodUtils.showToast("姓名不能为空", false);
            } else {
                if (symptomTextView.getText().toString().isEmpty()) {
                    MethodUtils.showToast("病症不能为空", false);
                } else {
                    NetworkProvider.addNewPatient(iphoneTextView.getText().toString(), nameTextView.getText().toString(), symptomTextView.getText().toString(),AddPatient.class,new NetworkCallbackListener<AddPatient>() {
                        @Override
                        public void onSuccess(AddPatient response) {
                            // Success requires a non-null response with error 0 and non-null data.
                            // Anything else shows the failure toast, with an empty message when
                            // the response itself is null.
                            if (response!=null&&response.error==0&&response.data!=null){
                                MethodUtils.showToast("添加患者成功",false);
                                // In add-record mode the submit text is disabled so it cannot send
                                // the same patient again, and the screen stays open.
                                if(mIsAddRecord)
                                    mRightText.setEnabled(false);
                                else {
                                    // PatientActivity is reached through its static thisActivity.
                                    // Posting on its refresh layout queues getPatientList on the
                                    // UI thread about 100 ms later, after finish has been
                                    // requested here.
                                    if (PatientActivity.thisActivity != null) {
                                        ((PatientActivity) PatientActivity.thisActivity).mRefreshLayout.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((PatientActivity)PatientActivity.thisActivity).getPatientList();
                                            }
                                        }, 100);
                                    }
                                    finish();
                                }
                            }else
                               MethodUtils.showToast("添加患者失败,"+(response != null ? response.errorMessage : ""),false);
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            // The server's errorMsg is not shown; every failure displays the
                            // generic no-network string.
                            MethodUtils.showToast(getResources().getString(R.string.no_network_toast),false);
                        }
                    });
                }
            }
        }
    }

    private void clickIphone() {
        String tempPhone=iphoneTextView.getText().toString();
        try {
            // Request code 1 routes the result to the phone field. The array holds alternating
            // keys and values, and "type" "2" is passed through to TextInputActivity unchanged.
            ActivityUtil.showActivity(this, TextInputActivity.class, 1, new String[]{"content", tempPhone, "title", "输入手机号", "type", "2"});
        } catch (ParamOddException e) {
            e.printStackTrace();
        }
    }


    private void clickName() {
        String tempName=nameTextView.getText().toString();
        try {
            // Request code 2 routes the result to the name field, with input limited to 16.
            ActivityUtil.showActivity(this, TextInputActivity.class, 2, new String[]{"content", tempName, "title", "修改姓名", "limit","16"});
        } catch (ParamOddException e) {
            e.printStackTrace();
        }
    }
    private void clickDisease() {
        String tempSymptom=symptomTextView.getText().toString();
        try {
            // Request code 3 routes the result to the symptom field, with input limited to 32.
            ActivityUtil.showActivity(this, TextInputActivity.class, 3, new String[]{"content", tempSymptom, "title", "修改病症", "limit","32"});
        } catch (ParamOddException e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK updates a field, so backing out of TextInputActivity leaves the previous
        // text.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                iphoneTextView.setText(data.getStringExtra("data"));
            } else if (requestCode == 2) {
                nameTextView.setText(data.getStringExtra("data"));
            }else if(requestCode==3){
                symptomTextView.setText(data.getStringExtra("data"));
            }
        }
    }
}
