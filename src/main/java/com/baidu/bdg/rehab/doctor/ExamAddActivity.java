/*
 * Builds one lab-exam record from a date, an exam item, a result text and an optional picture, and
 * then saves it or passes it on. The three fields are CaseItemData entries kept at fixed positions
 * 0, 1 and 2 of listUpdateData. A date dialog and the results from VoiceInputActivity and
 * MediaChoseActivity write into those entries. validDataCount tracks how many of item, result and
 * picture are filled, and it turns the right-hand button on or off. When GlobalManager says the
 * screen was opened from a patient detail page, the button saves the record through
 * NetworkProvider.addPatientCase. Otherwise it hands the record to PatientActivity so a patient
 * can be chosen.
 */
package com.baidu.bdg.rehab.doctor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.CaseItemData;
import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.baidu.bdg.rehab.doctor.data.MedicalCase;
import com.baidu.bdg.rehab.doctor.fragment.TabWorkFragment;
import com.baidu.bdg.rehab.doctor.manager.GlobalManager;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.ActivityCollector;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.ParamOddException;
import com.baidu.bdg.rehab.doctor.view.calendar.ExtendedCalendarView;
import com.baidu.bdg.rehab.doctor.view.photogallery.MediaChoseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ExamAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the item and result editors; onActivityResult uses them to pick which list
     * entry and TextView to update.
     */
    private static final int EXAM_TITLE = 31;

    private static final int EXAM_CONTENT = 32;

    /**
     * Request code for the picture chooser, matched in onActivityResult.
     */
    private static final int SELECT_PIC = 33;

    private static final int PATIENT_PAGE = 34;

    /**
     * 外部介入部分
     */
    private ExtendedCalendarView mCalendarView;

    private SimpleDateFormat mDateFormat;

    /*
    住院日期TextView
    */
    private TextView textHospitalDate;

    /*
    检验项目TextView
    */
    private TextView textExamItem;

    /*
    检验结果TextView
    */
    private TextView textExamResult;

    /*
    检验图片View
    */
    private ImageView imgExamImg;

    /*
    检验图片Url
    */
    private String imgUrl;

    /*
    保存所要上传字段的值
    */
    private ArrayList<CaseItemData> listUpdateData;

    /*
    有效数据数量
    */
    private int validDataCount = 0;

    public ExamAddActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_add);

        // The order is fixed: index 0 date, 1 item, 2 result. changeDate and onActivityResult
        // write by these indices, so reordering the adds breaks them.
        listUpdateData = new ArrayList<>();
        CaseItemData objHospitalDate = new CaseItemData();
        CaseItemData objExamItem = new CaseItemData();
        CaseItemData objExamResult = new CaseItemData();

        objHospitalDate.fieldName = "检验日期";
        Date nowDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        objExamItem.fieldName = "检验项目";
        objExamResult.fieldName = "检验结果";
        // Field types as on the server's exam form: a date and two texts. The date starts as shown.
        objHospitalDate.fieldType = "1";
        objHospitalDate.fieldValue = dateFormat.format(nowDate);
        objExamItem.fieldType = "2";
        objExamResult.fieldType = "2";

        listUpdateData.add(objHospitalDate);
        listUpdateData.add(objExamItem);
        listUpdateData.add(objExamResult);

        textHospitalDate = (TextView) findViewById(R.id.hospital_date);
        // The label shows the same formatted date stored in entry 0, so the picker later opens on
        // today.
        textHospitalDate.setText(dateFormat.format(nowDate));
        textExamItem = (TextView) findViewById(R.id.exam_item);
        textExamResult = (TextView) findViewById(R.id.exam_result);
        imgExamImg = (ImageView) findViewById(R.id.exam_img);
        imgExamImg.setOnClickListener(this);

        View hospitalDateRelative = findViewById(R.id.relative_date);
        hospitalDateRelative.setOnClickListener(this);
        View examItemRelative = findViewById(R.id.relative_exam_item);
        examItemRelative.setOnClickListener(this);
        View examResultRelative = findViewById(R.id.relative_exam_result);
        examResultRelative.setOnClickListener(this);

        // Registered so that ActivityCollector.finishAll after a successful save also closes this
        // screen along with the rest of the flow.
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed here so the collector does not keep a destroyed activity in its list.
        ActivityCollector.removeActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText("检验");
    }

    @Override
    protected void setLeftView() {
        super.setLeftView();

        // The left text acts as back and asks first, because finishing discards the fields entered
        // so far.
        mLeftText.setVisibility(View.VISIBLE);
        mLeftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(ExamAddActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("返回将丢失已有内容")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("返回", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
                // Called before show(), because window features must be requested before the
                // dialog installs its content.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();

            }
        });
    }

    @Override
    protected void setRightView() {
        super.setRightView();

        mRightText.setVisibility(View.VISIBLE);
        mRightLayout.setVisibility(View.VISIBLE);
        mRightView.setVisibility(View.GONE);
        // Starts disabled. onActivityResult enables it once item, result or picture is filled, and
        // picking a date alone never enables it.
        mRightText.setEnabled(false);

        // This flag decides between saving directly to a known patient and going on to choose a
        // patient.
        if (GlobalManager.getShareManager().isFromPatientDetail) {
            mRightText.setText("完成");
            mRightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled so a second tap cannot save the exam twice; enabled again on failure.
                    mRightText.setEnabled(false);
                    // Saved straight to the patient whose detail page opened the camera.
                    MedicalCase.MedicalCaseData record = getExamRecord();
                    // The patient id and connection flag come from GlobalManager; the other
                    // arguments come from the record built by getExamRecord.
                    NetworkProvider.addPatientCase(ExamAddActivity.this, record.type, GlobalManager.getShareManager().addPatientId,
                            GlobalManager.getShareManager().isConnected, record.items, record.user, record.picUrl, new NetworkCallbackListener<ErrorInfo>() {
                                @Override
                                public void onSuccess(ErrorInfo response) {
                                    // Only error 0 counts as success; a null response is handled
                                    // like a server error.
                                    if (response != null && response.error == 0) {
                                        MethodUtils.showToast("添加成功", false);
                                        // The work tab header is refreshed before every collected
                                        // activity is finished.
                                        TabWorkFragment.thisFragment.changeViewHeader();
                                        ActivityCollector.finishAll();
                                    } else {
                                        mRightText.setEnabled(true);
                                        MethodUtils.showToast("添加失败", false);
                                    }
                                }

                                @Override
                                public void onFailure(String errorMsg) {
                                    mRightText.setEnabled(true);
                                    // errorMsg is not shown; any failure gets the generic
                                    // no-network text.
                                    MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
                                }
                            }, ErrorInfo.class);
                }
            });
        } else {
            mRightText.setText("下一步");
            mRightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //下一步
                    Intent intent = new Intent(ExamAddActivity.this, PatientActivity.class);
                    // Passed as the string "true", not a boolean, so the reader must compare
                    // strings.
                    intent.putExtra("isSelectPatient", "true");
                    Bundle bundle = new Bundle();
                    // The record is nested inside a Bundle stored under the same key, so the
                    // receiver unwraps the Bundle first.
                    bundle.putParcelable("record_to_add", getExamRecord());
                    intent.putExtra("record_to_add", bundle);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * The exam as a 检验报告 record: the three fields above and the chosen picture, if any.
     */
    private MedicalCase.MedicalCaseData getExamRecord() {
        MedicalCase.MedicalCaseData record = new MedicalCase.MedicalCaseData();
        // The record type is the exam constant from RecordDetailActivity, turned into a string.
        record.type = String.valueOf(RecordDetailActivity.JIANYAN_TYPE);
        // This is the same list object as listUpdateData, not a copy.
        record.items = listUpdateData;
        // addPatientCase numbers the fields after the basic information, so the list must exist.
        record.user = new ArrayList<CaseItemData>();
        record.picUrl = new ArrayList<String>();
        // The picture is added only when one was chosen; otherwise picUrl stays an empty list.
        if (!TextUtils.isEmpty(imgUrl)) {
            record.picUrl.add(imgUrl);
        }
        return record;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relative_date:
                changeDate();
                break;
            case R.id.relative_exam_item:
                changeExamItem();
                break;
            case R.id.relative_exam_result:
                changeExamResult();
                break;
            case R.id.exam_img:
                selectImg();
                break;
            default:
                break;
        }
    }

    /*
    * 日期时间设定
    */
    private void changeDate() {
        // The date currently shown seeds the picker.
        String strHospitalDate = textHospitalDate.getText().toString();
        LinearLayout dateTimeLayout = (LinearLayout) View.inflate(this, R.layout.date_time_picker, null);
        final DatePicker datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
        Calendar calendar = Calendar.getInstance();

        // If the text is empty or fails to parse, date stays null and the calendar keeps today.
        if (!TextUtils.isEmpty(strHospitalDate)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try {
                date = dateFormat.parse(strHospitalDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (null != date) {
                calendar.setTime(date);
            }
        }

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which DatePicker.init also expects, so it passes straight
        // through: March is 2 in both.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // There is no change listener; the picker is read only when the OK button is pressed.
        datePicker.init(year, month, day, null);
        // Limits the picker to today, so a future exam date cannot be chosen.
        datePicker.setMaxDate(Calendar.getInstance().getTime().getTime());

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("编辑检验日期")
                .setView(dateTimeLayout).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Calendar calendar = Calendar.getInstance();
                        // Only the date part is set; the kept time of day does not matter because
                        // only yyyy-MM-dd is formatted.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String value = sdf.format(calendar.getTime());

                        // The entry is written only when the date changed. A date edit never
                        // touches validDataCount.
                        if (!value.equals(textHospitalDate.getText().toString())) {
                            textHospitalDate.setText(value);
                            CaseItemData data = listUpdateData.get(0);
                            data.fieldValue = value;
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();

    }

    private void selectImg() {
        Intent intent = new Intent(this, MediaChoseActivity.class);
        intent.putExtra("chose_mode", 0);
        // The result comes back under SELECT_PIC, where only the first returned path is used.
        startActivityForResult(intent, SELECT_PIC);
    }

    /*
    * 修改检验项目
    */
    private void changeExamItem() {
        String currentText = textExamItem.getText().toString();
        try {
            // The current text goes in as "content" so the editor opens with it. The extras are
            // given as key, value pairs.
            ActivityUtil.showActivity(this, VoiceInputActivity.class, EXAM_TITLE,
                    new String[]{"content", currentText, "title", "检查项目",
                            "type", "1"});
        } catch (ParamOddException e) {
            e.printStackTrace();
        }
    }

    /*
    * 修改检验结果
    */
    private void changeExamResult() {
        String currentText = textExamResult.getText().toString();
        try {
            ActivityUtil.showActivity(this, VoiceInputActivity.class, EXAM_CONTENT,
                    new String[]{"content", currentText, "title", "检查结果",
                            "type", "1"});
        } catch (ParamOddException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK, such as a cancel, leave every field unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == EXAM_TITLE) {
                // The edited text comes back under the "data" extra and is written into entry 1.
                String content = data.getStringExtra("data");
                CaseItemData itemData = listUpdateData.get(1);
                itemData.fieldValue = content;
                String oldContent = textExamItem.getText().toString();
                textExamItem.setText(content);

                // The count changes only when the field goes between blank and non-blank after
                // trim. "" to "CBC" raises it, for example from 0 to 1, and enables the button.
                // "CBC" to "  " lowers it, and at 0 the button is disabled. "CBC" to "WBC" leaves
                // it unchanged.
                if (oldContent.trim().length() == 0 && content.trim().length() > 0) {
                    validDataCount++;
                    mRightText.setEnabled(true);
                } else if (oldContent.trim().length() > 0 && content.trim().length() == 0) {
                    validDataCount--;
                    if (validDataCount == 0) {
                        mRightText.setEnabled(false);
                    }
                }
            } else if (requestCode == EXAM_CONTENT) {
                String content = data.getStringExtra("data");
                // Entry 2 holds the result text; the same blank-to-filled counting as for the item
                // follows.
                CaseItemData itemData = listUpdateData.get(2);
                itemData.fieldValue = content;
                String oldContent = textExamResult.getText().toString();
                textExamResult.setText(content);

                if (oldContent.trim().length() == 0 && content.trim().length() > 0) {
                    validDataCount++;
                    mRightText.setEnabled(true);
                } else if (oldContent.trim().length() > 0 && content.trim().length() == 0) {
                    validDataCount--;
                    if (validDataCount == 0) {
                        mRightText.setEnabled(false);
                    }
                }

            } else if (requestCode == SELECT_PIC) {
                // The chooser returns a list of paths; only the first non-empty one is kept.
                ArrayList<String> picUrls = data.getStringArrayListExtra("data");
                if (null != picUrls && picUrls.size() > 0) {
                    String url = picUrls.get(0);
                    if (!TextUtils.isEmpty(url)) {
                        imgUrl = url;
                        getBitmapUtils().display(imgExamImg, imgUrl);
                        // Each accepted picture adds one to validDataCount and enables the button.
                        validDataCount++;
                        mRightText.setEnabled(true);
                    }
                }
            }
        }
    }
}
