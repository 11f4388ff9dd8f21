/*
 * Lets a doctor dictate a reminder by voice, preview what was parsed from it, and choose who
 * receives it. initData reads the calling page and patient id from the intent, and initView hides
 * the rows that this caller cannot use. goVoice opens the speech dialog; its listener parses the
 * first recognized string into mClock and shows it through refreshView. Each recipient button
 * needs mClock to be set. It tags the clock's remindType and then either opens the next screen or
 * returns the clock to the caller as the activity result.
 */
package com.baidu.bdg.rehab.doctor;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bdg.rehab.doctor.data.Clock;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.parse.BaiduVoiceParser;
import com.baidu.bdg.rehab.doctor.utils.ClockMgr;
import com.baidu.voicerecognition.android.ui.BaiduASRDigitalDialog;
import com.baidu.voicerecognition.android.ui.DialogRecognitionListener;

import java.util.ArrayList;

public class PreviewNoticeActivity extends BaseActivity implements View.OnClickListener{

    private TextView mPreviewCloseNotice;
    private TextView mPreviewNoticeText;
    private TextView mPreviewTime;
    private TextView mPreviewDate;
    private TextView mPreviewEvent;
    private TextView mPreviewOnlyMyself;
    private TextView mPreviewOnlyPatient;
    private TextView mPreviewMeAndPatient;
    private TextView mPreviewVoice;
    private TextView mFirstCloseNotice;
    /**
     * Stays null until a recognition parses successfully, which is why every recipient button
     * checks it before use.
     */
    private Clock mClock;
    /**
     * Calling page, read from the "preview_come_from" extra. It decides both which rows initView
     * hides and where onClick goes after a recipient is chosen.
     */
    private String mComeFrom;
    /**
     * Created on the first goVoice call and reused on later calls.
     */
    private BaiduASRDigitalDialog mDialog = null;
    /**
     * Patient id from the intent, sent with the voice notice when the patient-only or both-parties
     * choice is made.
     */
    private String pid;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_notice);
        // initData must run before initView, because the switch in initView reads mComeFrom.
        initData();
        initView();
    }

    private void initData() {
        mComeFrom = getIntent().getStringExtra("preview_come_from");
        pid = getIntent().getStringExtra("patient_id");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initView() {
        mActionBar.hide();
        mPreviewCloseNotice = (TextView)findViewById(R.id.preview_close);
        mPreviewNoticeText = (TextView)findViewById(R.id.preview_notice_text);
        mPreviewTime = (TextView)findViewById(R.id.preview_notice_time);
        mPreviewDate = (TextView)findViewById(R.id.preview_notice_date);
        mPreviewEvent = (TextView)findViewById(R.id.preview_notice_event);
        mPreviewOnlyMyself = (TextView)findViewById(R.id.preview_notice_only_myself);
        mPreviewOnlyPatient = (TextView)findViewById(R.id.preview_notice_only_patient);
        mPreviewMeAndPatient = (TextView)findViewById(R.id.preview_notice_me_and_patient);
        mPreviewVoice = (TextView)findViewById(R.id.preview_voice);
        mFirstCloseNotice = (TextView)findViewById(R.id.preview_first_close);
        mPreviewCloseNotice.setOnClickListener(this);
        mPreviewOnlyMyself.setOnClickListener(this);
        mPreviewOnlyPatient.setOnClickListener(this);
        mPreviewMeAndPatient.setOnClickListener(this);
        mPreviewVoice.setOnClickListener(this);
        mFirstCloseNotice.setOnClickListener(this);
        
        // "first_page" keeps every row. From the calendar page only the doctor-only choice stays.
        // From the chat page the doctor-only row is hidden, leaving the patient-only and
        // both-parties choices.
        switch (mComeFrom) {
            case "first_page":
                break;
            case "calender_page":
                mPreviewNoticeText.setVisibility(View.GONE);
                findViewById(R.id.preview_top_line).setVisibility(View.GONE);
                findViewById(R.id.preview_notice_only_patient_line).setVisibility(View.GONE);
                findViewById(R.id.preview_notice_me_and_patient_line).setVisibility(View.GONE);
                mPreviewOnlyPatient.setVisibility(View.GONE);
                mPreviewMeAndPatient.setVisibility(View.GONE);
                break;
            case "chat_page":
                mPreviewNoticeText.setVisibility(View.GONE);
                findViewById(R.id.preview_top_line).setVisibility(View.GONE);
                findViewById(R.id.preview_notice_only_myself_line).setVisibility(View.GONE);
                mPreviewOnlyMyself.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.preview_close:
                finish();
                break;
            case R.id.preview_notice_only_myself:
                // Pressing a recipient before any successful recognition only shows a toast and
                // keeps the screen open.
                if (mClock == null) {
                    Toast.makeText(this, "请先建立有效提醒", Toast.LENGTH_LONG).show();
                    return ;
                }
                mClock.remindType = "doctorOnly";
                // The doctor-only reminder is stored locally through ClockMgr. From the first page
                // the flow goes on to the calendar; from any other caller the clock is returned as
                // the result.
                ClockMgr.getInstance().addClock(mClock);
                if("first_page".equals(mComeFrom)){
                    goCalendarActivity();
                }else {
                    goNextView();
                }
                break;
            case R.id.preview_notice_only_patient:
                if (mClock == null) {
                    Toast.makeText(this, "请先建立有效提醒", Toast.LENGTH_LONG).show();
                    return ;
                }
                // The patient-only branch does not add the clock to ClockMgr; it only sends the
                // notice for the patient.
                mClock.remindType = "patientOnly";
                if("first_page".equals(mComeFrom)) {
                    goPatientListActivity();
                } else {
                    goNextView();
                }
                // This runs after the navigation call. finish() only schedules the teardown, so
                // the notice with the clock text is still sent for pid.
                NetworkProvider.addVoiceNotice(pid, mClock.text, null);
                break;
            case R.id.preview_notice_me_and_patient:
                if (mClock == null) {
                    Toast.makeText(this, "请先建立有效提醒", Toast.LENGTH_LONG).show();
                    return ;
                }
                // The both-parties choice does both things: it stores the clock locally and sends
                // the notice for the patient.
                mClock.remindType = "both";
                ClockMgr.getInstance().addClock(mClock);
                if("first_page".equals(mComeFrom)) {
                    goPatientListActivity();
                } else {
                    goNextView();
                }
                NetworkProvider.addVoiceNotice(pid, mClock.text, null);
                break;
            case R.id.preview_first_close:
                finish();
                break;
            case R.id.preview_voice:
                goVoice();
                break;
            default:
                break;
        }
    }

    /**
     * Hands the clock and an origin marker to the patient list, then finishes so that back does
     * not return to this preview.
     */
    private void goPatientListActivity() {
        Intent intent = new Intent(PreviewNoticeActivity.this, PatientActivity.class);
        intent.putExtra("clock", mClock);
        intent.putExtra("key", "come_from_previewactivity");
        startActivity(intent);
        finish();
    }

    /**
     * Same hand-off as goPatientListActivity, but to the calendar. It is used only for doctor-only
     * reminders started from the first page.
     */
    private void goCalendarActivity() {
        Intent intent = new Intent(PreviewNoticeActivity.this, CalendarActivity.class);
        intent.putExtra("clock", mClock);
        intent.putExtra("key", "come_from_previewactivity");
        startActivity(intent);
        finish();
    }
    
    /**
     * For callers that started this screen for a result: returns RESULT_OK with the clock under
     * "clock".
     */
    private void goNextView(){
        Intent data = new Intent();
        data.putExtra("clock", mClock);
        setResult(RESULT_OK, data);
        finish();
    }

    private void goVoice() {
        // Switches back to the prompt panel before each recognition, so an earlier result stays
        // hidden until a new one parses.
        findViewById(R.id.preview_preview).setVisibility(View.VISIBLE);
        findViewById(R.id.preview_result).setVisibility(View.GONE);
        // The first call builds the dialog with its keys and options and attaches
        // mRecognitionListener. Later calls dismiss the existing dialog before showing it again.
        if (mDialog == null) {
            Bundle params = new Bundle();
            // 此处可以改为申请的appId
            params.putString("open_api_key", "YOUR_API_KEY");
            params.putString("open_secret_key", "YOUR_SECRET_KEY");
            params.putInt("BaiduASRDigitalDialog_theme", 0x1000001);
            params.putBoolean("partial_results", true);
            params.putInt("resource_type", 1);
            params.putBoolean("nlu_enable", true);
            params.putBoolean("start_tone_enable", true);
            params.putBoolean("end_tone_enable", true);
            params.putBoolean("BaiduASRDigitalDialog_showHelp", true);
            params.putStringArray("BaiduASRDigitalDialog_tips", getResources().getStringArray(R.array.speechTips));
            mDialog = new BaiduASRDigitalDialog(this, params);
            mDialog.setDialogRecognitionListener(mRecognitionListener);
        } else {
            mDialog.dismiss();
        }
        // These two parameters are set on every call, after either branch, so they apply to a new
        // dialog and a reused one alike.
        mDialog.getParams().putInt("prop", 10005);
        mDialog.getParams().putString("language", "cmn-Hans-CN");
        mDialog.show();

    }

    private DialogRecognitionListener mRecognitionListener = new DialogRecognitionListener() {

        @Override
        public void onResults(final Bundle results) {
            // Only the first candidate is parsed. Null or empty results do nothing, not even show
            // the failure toast.
            ArrayList<String> rs = results != null ? results.getStringArrayList("results_recognition") : null;
            if (rs != null && rs.size() > 0) {
                String s = rs.get(0);
                BaiduVoiceParser baiduVoiceParser = new BaiduVoiceParser();
                int parseResult = baiduVoiceParser.parser(PreviewNoticeActivity.this, s);
                if (parseResult == BaiduVoiceParser.SUCCESS) {
                    // 创建成功
                    Toast.makeText(PreviewNoticeActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
                    // A later successful dictation replaces the earlier clock, so the buttons
                    // always act on the newest one.
                    mClock = baiduVoiceParser.getClock();
                    refreshView();
                } else {
                    Toast.makeText(PreviewNoticeActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
                }
            }
        }

    };

    /**
     * Swaps the prompt panel for the result panel and fills the four text views from mClock. It is
     * called only after mClock has been set.
     */
    private void refreshView() {
        findViewById(R.id.preview_preview).setVisibility(View.GONE);
        findViewById(R.id.preview_result).setVisibility(View.VISIBLE);
        mPreviewNoticeText.setText(mClock.text);
        mPreviewTime.setText(mClock.time);
        mPreviewDate.setText(mClock.date);
        mPreviewEvent.setText(mClock.event);
    }

}
