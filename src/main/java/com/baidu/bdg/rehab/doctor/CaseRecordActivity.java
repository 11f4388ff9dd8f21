/*
 * Offers three ways to add a record by hand. A case or a checkup opens RecordDetailActivity as an
 * empty manual form of the chosen type, and a test result opens ExamAddActivity. The screen joins
 * ActivityCollector when it is created and leaves it when it is destroyed, and the close button
 * just finishes it.
 */
package com.baidu.bdg.rehab.doctor;

import android.os.Bundle;
import android.view.View;

import com.baidu.bdg.rehab.doctor.util.ActivityCollector;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.ParamOddException;

/**
 * 手动录入：选择新建病历、检查报告（RecordDetailActivity 手动录入页）或检验（ExamAddActivity）。
 * Opened from the camera screen's word button.
 */
public class CaseRecordActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_record_layout);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.rela_case).setOnClickListener(this);
        findViewById(R.id.rela_checkup).setOnClickListener(this);
        findViewById(R.id.rela_checkout).setOnClickListener(this);
        // Part of the add-record flow, so a successful save closes it with the others.
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed here so the collector does not keep this finished screen in its list.
        ActivityCollector.removeActivity(this);
    }

    @Override
    protected boolean showActionBar() {
        // No action bar is shown; the layout's own close view dismisses the screen.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.rela_case:
                showManualRecord(RecordDetailActivity.CASE_TYPE);
                break;
            case R.id.rela_checkup:
                showManualRecord(RecordDetailActivity.JIANCHA_TYPE);
                break;
            case R.id.rela_checkout:
                ActivityUtil.showActivity(this, ExamAddActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * The manual type is sent as the case type of the empty form that RecordDetailActivity asks
     * for.
     */
    private void showManualRecord(int caseType) {
        try {
            // Extras are given as key and value pairs after the class, and both values are turned
            // into strings: the manual-create mode and the chosen type, CASE_TYPE for a case or
            // JIANCHA_TYPE for a checkup.
            ActivityUtil.showActivity(this, RecordDetailActivity.class,
                    RecordDetailActivity.TYPE_STRING, String.valueOf(RecordDetailActivity.MANUAL_CREATE),
                    RecordDetailActivity.MANUAL_TYPE, String.valueOf(caseType));
        } catch (ParamOddException e) {
            // The exception is only printed; the user sees no message.
            e.printStackTrace();
        }
    }
}
