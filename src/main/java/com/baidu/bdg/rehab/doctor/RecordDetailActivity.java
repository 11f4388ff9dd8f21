/*
 * Shows one medical record as two lists, basic patient info and record content, for checking an
 * OCR scan, filling an empty manual form, or viewing, editing and deleting a saved record. The
 * page type, ids and flags come from string intent extras, read before anything else. onCreate
 * then takes one of four paths and fills the shared ocrResult from one of three sources: the
 * parcel passed in, the empty-form request or the record-detail request. It hands ocrResult's
 * items and user lists to the two adapters. Saving, updating, adding pictures and picking a
 * patient all read or change that same ocrResult, so every later step works from what the lists
 * show.
 */
package com.baidu.bdg.rehab.doctor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.adapter.MedicalRecordDetailAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Each page type sets up its own title-bar buttons: the custom layout_title bar for OCR_RESULT,
 * and the base action bar for the other types.
 */
public class RecordDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView mCustomTitleText;
    private TextView mCustomLeftText;
    private TextView mCustomRightText;
    private RelativeLayout mLayoutTitle;

    /**
     * True for every page type except VIEW_DETAIL, as set in onCreate. It only decides whether a
     * missing picture list becomes an empty one after the detail request.
     */
    private boolean isEdit = false;
    /**
     * Holds the page type parsed from the TYPE_STRING extra. It stays MANUAL_CREATE when the extra
     * is missing or not a number.
     */
    private int typePage = MANUAL_CREATE;
    private ListView mContentListView;
    private ProgressDialog progressDialog;
    private MedicalRecordDetailAdapter mContentAdapter;

    /**
     * These are the theme's close-animation resource ids, read once in onCreate and applied in
     * finish. They stay 0 until onCreate has read them.
     */
    protected int activityCloseEnterAnimation;
    protected int activityCloseExitAnimation;
    /**
     * This is the one record model that the adapters display and that the update, add and
     * patient-search calls send. It comes from the intent bundle, the empty-form request or the
     * detail request, and onActivityResult creates it if it is still null.
     */
    private MedicalCase.MedicalCaseData ocrResult;
    private static final String LOG_TAG = "RecordDetailActivity";
    private MedicalRecordDetailAdapter mUserAdapter;
    private ListView mUserListView;
    /**
     * This is the case type sent with the empty-form request and passed to the content adapter. It
     * comes from the MANUAL_TYPE extra and is replaced by the response's type after an OCR or
     * detail load; an unparsable value leaves it at 0.
     */
    private int caseType = 0; // 单据类型
    /**
     * All of these extra keys except BUNDLE_STRING are read with getStringExtra, so callers must
     * put the values as strings. For example, the page type is the text "2", not the int 2.
     */
    public static final String PATIENTID_STRING = "patientid";
    public static final String CASEID_STRING = "caseid";
    public static final String OCR_STRING = "ocr_result";
    public static final String TYPE_STRING = "type";
    public static final String MANUAL_TYPE = "manual_type";
    public static final String CONNECTED = "connected";
    public static final String BUNDLE_STRING = "bundle";
    private Button recordDelete;

    /**
     * OCR_RESULT, VIEW_DETAIL, EDIT_DETAIL and MANUAL_CREATE are page types. CASE_TYPE,
     * JIANCHA_TYPE and JIANYAN_TYPE are case types, which share the same numbers (OCR_RESULT and
     * CASE_TYPE are both 1, EDIT_DETAIL and JIANYAN_TYPE are both 3), so the two sets must not be
     * mixed.
     */
    public static final int OCR_RESULT = 1;
    public static final int VIEW_DETAIL = 2;
    public static final int CASE_TYPE = 1;
    public static final int JIANCHA_TYPE = 2; // 检查报告
    public static final int JIANYAN_TYPE = 3; // 检验报告
    public static final int EDIT_DETAIL = 3;
    public static final int MANUAL_CREATE = 4;

    private String strPatientId;
    private String strCaseId;
    private ImageView mBigImageView;
    /**
     * This is false only when the CONNECTED extra is exactly "0". It is passed to the detail,
     * update and delete requests.
     */
    private boolean mIsConnected = true;
    private TextView noDataText;
    private ScrollView mScrollView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent is read before super.onCreate, so typePage is already set whenever the
        // overridden hooks below that branch on it (showActionBar, setTitle, setLeftView,
        // setRightView) are called.
        getDataFromIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_record_detail);
        initView();
        if (typePage == VIEW_DETAIL) {
            isEdit = false;
        } else {
            isEdit = true;
        }


        if (typePage == OCR_RESULT) {
            mLayoutTitle.setVisibility(View.VISIBLE);
            mCustomTitleText.setText("扫描结果核对");
            mCustomLeftText.setText("重新拍摄");
            mCustomRightText.setText("保存");

            if (ocrResult != null) {

                if (ocrResult.items != null) {
                    for (int i = 0; i < ocrResult.items.size(); i++) {
                        CaseItemData item = ocrResult.items.get(i);
                        // An eight-character date field is split into year, month and day. For
                        // example, "20150312" becomes "2015-03-12". Values of any other length or
                        // type are left unchanged.
                        if (item.fieldType.equals("1") && item.fieldValue instanceof String && ((String) item.fieldValue).length() == 8) {
                            item.fieldValue = String.format("%s-%s-%s", ((String) item.fieldValue).substring(0, 4), ((String) item.fieldValue).substring(4, 6), ((String) item.fieldValue).substring(6, 8));
                        }
                    }

                    caseType= getCaseType(ocrResult.type);

                    mContentAdapter.updateData(ocrResult.items, ocrResult.picUrl,caseType);
                }

                // When the flow started from a patient's detail page, any scanned basic info is
                // replaced by that patient's name, sex and age held in GlobalManager. This keeps
                // the record tied to the chosen patient.
                if(GlobalManager.getShareManager().isFromPatientDetail){
                    if (ocrResult.user == null) {
                        ocrResult.user = new ArrayList<CaseItemData>();
                    }
                    ocrResult.user.clear();
                    CaseItemData nameItem = new CaseItemData();
                    nameItem.fieldName = "姓名";
                    nameItem.fieldType = "2";
                    nameItem.fieldValue = GlobalManager.getShareManager().patientName;
                    ocrResult.user.add(nameItem);
                    CaseItemData sexItem = new CaseItemData();
                    sexItem.fieldName = "性别";
                    sexItem.fieldType = "4";
                    // The sex code "1" shows as 男 and "2" as 女. Any other code leaves fieldValue
                    // as the new item set it.
                    if (GlobalManager.getShareManager().patientSex.equals("1")){
                        sexItem.fieldValue = "男";
                    }else if (GlobalManager.getShareManager().patientSex.equals("2")){
                        sexItem.fieldValue = "女";
                    }

                    ocrResult.user.add(sexItem);
                    CaseItemData ageItem = new CaseItemData();
                    ageItem.fieldName = "年龄";
                    ageItem.fieldType = "2";
                    ageItem.fieldValue = GlobalManager.getShareManager().patientAge;
                    ocrResult.user.add(ageItem);
                }
                // The user list is shown only if one exists, either scanned or built above.
                // Otherwise the basic-info list keeps the empty adapter from initView.
                if (ocrResult.user != null) {
                    mUserAdapter.updateData(ocrResult.user, null, 0);
                }
            }
        } else if (typePage == MANUAL_CREATE) {
            mLayoutTitle.setVisibility(View.GONE);
            // Both lists stay empty until the empty-form request answers.
            getOCREmptyForm();
        }  else if (typePage == VIEW_DETAIL || typePage == EDIT_DETAIL) {
            // 病历档案3查看详情，直接显示详细信息
            mLayoutTitle.setVisibility(View.GONE);
            if (typePage == EDIT_DETAIL){
                // Only the edit page shows the delete button. Its click reaches
                // deleteMedicalRecord through onViewClick.
                findViewById(R.id.delete_case).setVisibility(View.VISIBLE);
            }
            getMedicalRecordDetailList();
        }

        // This is a two-step theme lookup. First it reads the theme's windowAnimationStyle
        // resource id, then it reads the close enter and exit animations from that style. Each
        // TypedArray is recycled before the variable is reused.
        TypedArray activityStyle = this.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowAnimationStyle });
        int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
        activityStyle.recycle();

        activityStyle = this.getTheme().obtainStyledAttributes(windowAnimationStyleResId, new int[] {
                android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation });
        activityCloseEnterAnimation = activityStyle.getResourceId(0, 0);
        activityCloseExitAnimation = activityStyle.getResourceId(1, 0);
        activityStyle.recycle();

        // Only the OCR page shows the custom title bar, so only that page slides it in.
        // setFillAfter keeps both views at their end positions.
        if (mLayoutTitle.getVisibility() == View.VISIBLE) {
            Animation animInFromTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
            animInFromTop.setFillAfter(true);
            mLayoutTitle.startAnimation(animInFromTop);
        }

        Animation animInFromBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        animInFromBottom.setFillAfter(true);
        mScrollView.startAnimation(animInFromBottom);

        // The collector lets saveRecordDetail close this page together with the other collected
        // activities after a successful add. onDestroy removes it again.
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }


    @Override
    public void finish() {
        // The close transition is set after super.finish, using the ids read in onCreate, so that
        // the back-and-close paths here use the theme's close animations.
        super.finish();
        this.overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }

    /**
     * Handles clicks on the custom title bar's texts and on the delete button. The right text
     * follows the same choice as the MANUAL_CREATE save button but reads isFromPatientDetail at
     * click time.
     */
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.left_text:
                ActivityUtil.showActivity(this,MyCameraActivity.class,true);

                break;
            case R.id.right_text:
                if(GlobalManager.getShareManager().isFromPatientDetail){
                    saveRecordDetail();
                }else{
                    findPatientToAdd();
                }
                break;
            case R.id.delete_case:
                deleteMedicalRecord();
                break;
            default:
                break;
        }
    }

    /**
     * Builds both lists, each with its own title header. Only the content adapter gets the big
     * image view, which it can show and which onClick hides. The progress dialog is shared by
     * every request on this page, and a tap outside it does not dismiss it.
     */
    private void initView() {
        mLayoutTitle = (RelativeLayout) findViewById(R.id.layout_title);
        mCustomTitleText = (TextView) findViewById(R.id.title);
        mCustomLeftText = (TextView) findViewById(R.id.left_text);
        mCustomRightText = (TextView) findViewById(R.id.right_text);
        noDataText = (TextView) findViewById(R.id.no_data_text);

        mScrollView = (ScrollView) findViewById(R.id.scroll_ocr_detail);
        mBigImageView = (ImageView)findViewById(R.id.iv_big_img);
        // The layout may lack the big image view, so a listener is added only when it is found.
        if (mBigImageView != null){
            mBigImageView.setOnClickListener(this);
        }
        mContentListView = (ListView) findViewById(R.id.record_detail_list_view);
        mContentAdapter = new MedicalRecordDetailAdapter(this, null, null,mBigImageView,typePage);
        View headerView = LayoutInflater.from(this).inflate(R.layout.layout_ocr_item_title, null);
        ((TextView) headerView.findViewById(R.id.content)).setText("单据内容");
        mContentListView.addHeaderView(headerView);
        mContentListView.setAdapter(mContentAdapter);

        mUserListView = (ListView) findViewById(R.id.user_list_view);
        View userHeaderView = LayoutInflater.from(this).inflate(R.layout.layout_ocr_item_title, null);
        ((TextView) userHeaderView.findViewById(R.id.content)).setText("基本信息");
        mUserListView.addHeaderView(userHeaderView);
        mUserAdapter = new MedicalRecordDetailAdapter(this, null, null, null,typePage);
        mUserListView.setAdapter(mUserAdapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在加载...");
    }

    /**
     * Parses a numeric type string. For example, "2" gives 2. Null, empty or non-numeric text
     * gives 0; for non-numeric text the exception is printed and then swallowed.
     */
    private int getCaseType(String item_type) {
        int type = 0;
        if (!TextUtils.isEmpty(item_type)) {
            try {
                type = Integer.valueOf(item_type);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return type;
    }

    /**
     * 获取手动录入空表单
     */
    private void getOCREmptyForm() {
        // The shared progress dialog is dismissed in both callbacks.
        progressDialog.show();
        NetworkProvider.getOCREmptyForm(new NetworkCallbackListener<MedicalCase>() {
            @Override
            public void onSuccess(MedicalCase response) {
                progressDialog.dismiss();
                // Only a reply with error 0 and a non-null item list is used. Anything else shows
                // the no-network toast and leaves the lists empty.
                if (response != null && response.error == 0 && response.data != null && response.data.items != null) {

                    ocrResult = response.data;

                    // The form's first three items become the basic-info list. Every later item of
                    // type "3" is removed and collapsed into one 医嘱 table item, and the table goes
                    // to the end of the list. For example, [A, B, C, D(2), E(3), F(3)] gives user
                    // [A, B, C] and items [D, 医嘱{E, F}].
                    ocrResult.user = new ArrayList<>();
                    int index = 0;
                    Iterator<CaseItemData> iter = ocrResult.items.iterator();
                    CaseItemData item;
                    CaseItemData dataChart = null;

                    // 前三项为基本信息，其余的"3"类型字段合并为一个医嘱表格
                    while (iter.hasNext()) {
                        item = iter.next();
                        // index counts positions in the original list, so it goes up for every
                        // item, including removed ones. The iterator's remove keeps the loop valid
                        // while items are taken out.
                        if (index < 3) {
                            ocrResult.user.add(item);
                            iter.remove();
                        } else if (item.fieldType.equals("3")) {
                            item.fieldValue = "";
                            if (dataChart == null) {
                                dataChart = new CaseItemData();
                                dataChart.fieldType = "3";
                                dataChart.fieldName = "医嘱";
                                dataChart.fieldValue = new ArrayList<HashMap<String, String>>();
                            }
                            // Each collapsed field becomes one table row with type "2", an empty
                            // value and the field's name as its label.
                            HashMap<String, String> listItem = new HashMap<String, String>();
                            listItem.put("field_type", "2");
                            listItem.put("field_value", "");
                            listItem.put("field_name", item.fieldName);
                            ((ArrayList<HashMap<String, String>>) dataChart.fieldValue).add(listItem);
                            iter.remove();
                        }
                        index++;
                    }
                    if (dataChart != null) {
                        ocrResult.items.add(dataChart);
                    }
                    // The content adapter always gets a picture list here, empty if the form had
                    // none. The list is not put back into ocrResult, so ocrResult.picUrl stays
                    // null until onActivityResult creates it.
                    ArrayList<String> chartPicUrls = ocrResult.picUrl;
                    if(chartPicUrls == null){
                        chartPicUrls = new ArrayList<>();
                    }
                    // For a patient already chosen, the three form fields moved to user above are
                    // dropped and replaced by that patient's name, sex and age.
                    if(GlobalManager.getShareManager().isFromPatientDetail){
                        if (ocrResult.user == null) {
                            ocrResult.user = new ArrayList<CaseItemData>();
                        }
                        ocrResult.user.clear();
                        CaseItemData nameItem = new CaseItemData();
                        nameItem.fieldName = "姓名";
                        nameItem.fieldType = "2";
                        nameItem.fieldValue = GlobalManager.getShareManager().patientName;
                        ocrResult.user.add(nameItem);
                        CaseItemData sexItem = new CaseItemData();
                        sexItem.fieldName = "性别";
                        sexItem.fieldType = "4";
                        if (GlobalManager.getShareManager().patientSex.equals("1")){
                            sexItem.fieldValue = "男";
                        }else if (GlobalManager.getShareManager().patientSex.equals("2")){
                            sexItem.fieldValue = "女";
                        }

                        ocrResult.user.add(sexItem);
                        CaseItemData ageItem = new CaseItemData();
                        ageItem.fieldName = "年龄";
                        ageItem.fieldType = "2";
                        ageItem.fieldValue = GlobalManager.getShareManager().patientAge;
                        ocrResult.user.add(ageItem);
                    }


                    mContentAdapter.updateData(ocrResult.items, chartPicUrls, caseType);
                    mUserAdapter.updateData(ocrResult.user, null, 0);
                } else {
                    MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                progressDialog.dismiss();
                MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
            }
        }, caseType, MedicalCase.class);

    }

    /**
     * @brief 读取病例的详细信息
     */
    private void getMedicalRecordDetailList() {
        progressDialog.show();

        // The case id, patient id and connected flag all come from the intent.
        NetworkProvider.getRecordDetail(strCaseId,strPatientId, mIsConnected,MedicalCase.class, new NetworkCallbackListener<MedicalCase>() {
            @Override
            public void onSuccess(MedicalCase response) {
                progressDialog.dismiss();
                if (response != null) {
                    if (response.error == 0 && response.data != null) {

                        ocrResult = response.data;

                        if (ocrResult.items != null) {
                            // Any exception while reformatting dates is printed and swallowed, so
                            // the record still shows with the dates left as they came.
                            try {
                                for (int i = 0; i < ocrResult.items.size(); i++) {
                                    CaseItemData item = ocrResult.items.get(i);
                                    if (item.fieldType.equals("1") && item.fieldValue instanceof String && ((String) item.fieldValue).length() == 8) {
                                        item.fieldValue = String.format("%s-%s-%s", ((String) item.fieldValue).substring(0, 4), ((String) item.fieldValue).substring(4, 6), ((String) item.fieldValue).substring(6, 8));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        ArrayList<String> chartPicUrls = ocrResult.picUrl;
                        // On the edit page a missing picture list becomes an empty one. On the
                        // view page it stays null when passed to the adapter.
                        if(chartPicUrls == null && isEdit){
                            chartPicUrls = new ArrayList<>();
                        }

                        // The case type is taken from the loaded record before the content adapter
                        // is filled, so the adapter gets the record's own type.
                        caseType = getCaseType(ocrResult.type);

                        mContentAdapter.updateData(ocrResult.items, chartPicUrls, caseType);

                        if (ocrResult.user != null) {
                            mUserAdapter.updateData(ocrResult.user, null, 0);
                        }



                    } else {
                        // A reply with a non-zero error shows the server's message in the no-data
                        // text instead of the lists.
                        noDataText.setText(response.errorMessage);
                        noDataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e(LOG_TAG, "response is null");
                    MethodUtils.showToast("获取病历详情失败", false);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                progressDialog.dismiss();
                MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
                Log.e(LOG_TAG, errorMsg);
            }
        });
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.iv_big_img:
                mBigImageView.setVisibility(View.GONE);
                break;
        }
        return;
    }

    /**
     * Reads every extra with a fallback. A missing or non-numeric type leaves MANUAL_CREATE. Null
     * case and patient ids leave the fields unchanged. Any connected value except "0" counts as
     * connected. A missing bundle leaves ocrResult null.
     */
    private void getDataFromIntent(){
        Intent intent = getIntent();
        int type = MANUAL_CREATE;
        String strType = intent.getStringExtra(TYPE_STRING);
        try {
            // Integer.valueOf throws NumberFormatException for null as well as for bad text, so a
            // missing type extra ends in this catch and keeps the default.
            type = Integer.valueOf(strType);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String strCaseIdTmp = intent.getStringExtra(CASEID_STRING);
        String strPatientIdTmp = intent.getStringExtra(PATIENTID_STRING);
        String strManualType = intent.getStringExtra(MANUAL_TYPE);
        String strConnected = intent.getStringExtra(CONNECTED);

        typePage = type;

        if (strCaseIdTmp != null){
            strCaseId = strCaseIdTmp;
        }
        if (strPatientIdTmp != null){
            strPatientId = strPatientIdTmp;
        }
        if (strConnected != null && strConnected.equals("0")){
            mIsConnected = false;
        }else{
            mIsConnected = true;
        }

        Bundle bundle = intent.getBundleExtra(BUNDLE_STRING);
        if (bundle != null) {
            ocrResult = bundle.getParcelable(OCR_STRING);
        }

        if (strManualType != null){
            try {
                caseType = Integer.valueOf(strManualType);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 新增图片返回
        if (1 == requestCode && data != null) {
            if (ocrResult == null) {
                ocrResult = new MedicalCase.MedicalCaseData();
            }
            if (ocrResult.picUrl == null) {
                ocrResult.picUrl = new ArrayList<String>();
            }
            ocrResult.picUrl.addAll(data.getStringArrayListExtra("data"));
            mContentAdapter.updateData(ocrResult.items, ocrResult.picUrl, caseType);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_medical_record_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings menu item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean showActionBar(){
        // The OCR page hides the base action bar because it uses its own layout_title bar.
        return typePage != OCR_RESULT;
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        if (typePage == VIEW_DETAIL || typePage == EDIT_DETAIL) {
            mTitle.setText("编辑详情");
        }else if(typePage == MANUAL_CREATE){
            mTitle.setText("新建病历");
        }
    }

    @Override
    protected void setLeftView() {
        super.setLeftView();
        if (typePage == VIEW_DETAIL || typePage ==MANUAL_CREATE || typePage == EDIT_DETAIL) {
            mLeftView.setVisibility(View.VISIBLE);
            mLeftText.setVisibility(View.GONE);
            if (typePage == MANUAL_CREATE) {
                mLeftView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog dialog = new AlertDialog.Builder(RecordDetailActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("返回将丢失已有内容")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("返回", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).create();
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.show();

                    }
                });
            }
        }
    }

    @Override
    protected void setRightView() {
        super.setRightView();
        // The view page sets the text "复制" but hides it, so it offers no right-hand action.
        if (typePage == VIEW_DETAIL) { // 查看详情
            mRightText.setVisibility(View.GONE);
            mRightText.setText("复制");
        } else if (typePage == EDIT_DETAIL) {
            mRightText.setVisibility(View.VISIBLE);
            mRightText.setText("完成");
            // On the edit page, "完成" sends the current record as an update.
            mRightLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing was loaded to update (the record's load failed or has not answered).
                    if (ocrResult == null) {
                        MethodUtils.showToast("更新失败", false);
                        return;
                    }
                    progressDialog.show();

                    // The update sends the whole current record: items, basic info and pictures,
                    // together with the case id, patient id and connected flag from the intent.
                    NetworkProvider.updateRecordDetail(RecordDetailActivity.this,strPatientId,mIsConnected,strCaseId,ocrResult.items,ocrResult.user,ocrResult.picUrl, new NetworkCallbackListener<MedicalCase>() {
                        @Override
                        public void onSuccess(MedicalCase response) {
                            // Only error 0 is an update; a refused one keeps the edits on screen.
                            if (response != null && response.error == 0) {
                                MethodUtils.showToast("更新成功", false);
                                finish();
                            } else {
                                MethodUtils.showToast("更新失败", false);
                            }
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            progressDialog.dismiss();
                            MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
                        }
                    },MedicalCase.class);
                }
            });
        } else if (typePage == MANUAL_CREATE) {
            mRightText.setVisibility(View.VISIBLE);
            mRightText.setText("保存");
            // isFromPatientDetail is read once here, when the listener is chosen, not at click
            // time. A patient already chosen means save directly; otherwise the user first picks a
            // patient by the record's name.
            if(GlobalManager.getShareManager().isFromPatientDetail){
                mRightLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveRecordDetail();
                    }
                });
            }else{
                mRightLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findPatientToAdd();
                    }
                });
            }

        }
    }
    /**
     * 扫描返回的结果通过姓名查找患者
     */
    private void findPatientToAdd() {
        String userName = null;
        if (ocrResult != null && ocrResult.user != null) {
            for (int i = 0; i < ocrResult.user.size(); i++) {
                if (ocrResult.user.get(i).fieldName.equals("姓名")) {
                    userName = (String) ocrResult.user.get(i).fieldValue;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(userName)){
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage("患者姓名不能为空，请重新填写")
                    .setPositiveButton("确定",null)
                    .create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            return;
        }

        Intent intent = new Intent(this,PatientActivity.class);
        intent.putExtra("isSelectPatient","true");
        intent.putExtra("selectedName",userName);
        // The bundle and the intent extra both use the key "record_to_add". The receiving page
        // must read the extra with getBundleExtra and then the parcel from inside it.
        Bundle bundle = new Bundle();
        if (ocrResult != null){
            bundle.putParcelable("record_to_add",ocrResult);
        }
        intent.putExtra("record_to_add",bundle);

        startActivity(intent);
    }
    /**
     * save记录detail
     */
    private void saveRecordDetail() {
        // Without the empty form (its request failed) there is nothing to add.
        if (ocrResult == null) {
            MethodUtils.showToast("添加失败", false);
            return;
        }
        progressDialog.show();
        NetworkProvider.addPatientCase(this,ocrResult.type,GlobalManager.getShareManager().addPatientId,GlobalManager.getShareManager().isConnected,ocrResult.items,ocrResult.user,ocrResult.picUrl, new NetworkCallbackListener<ErrorInfo>() {
            @Override
            public void onSuccess(ErrorInfo response) {
                progressDialog.dismiss();
                // A successful add refreshes the work tab's header, closes every activity in the
                // collector and then this one, so the whole capture flow ends together.
                if (response != null && response.error == 0){
                    MethodUtils.showToast("添加成功",false);
                    TabWorkFragment.thisFragment.changeViewHeader();
                    ActivityCollector.finishAll();
                    finish();
                }else {
                    MethodUtils.showToast("添加失败", false);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                progressDialog.dismiss();
                MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
            }
        }, ErrorInfo.class);
    }
    /**
     * delete记录detail
     */
    private void deleteMedicalRecord(){
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage("删除该条记录？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressDialog.show();
                        NetworkProvider.deleteRecord(strCaseId,strPatientId, mIsConnected,ErrorInfo.class, new NetworkCallbackListener<ErrorInfo>() {
                            @Override
                            public void onSuccess(ErrorInfo response) {
                                progressDialog.dismiss();
                                // A refused delete keeps the record, here and in the caller's list.
                                if (response == null || response.error != 0) {
                                    MethodUtils.showToast("删除失败", false);
                                    return;
                                }
                                // RESULT_OK tells the calling page that the record is gone, and
                                // the work tab's header is refreshed before this page closes.
                                setResult(RESULT_OK);
                                TabWorkFragment.thisFragment.changeViewHeader();
                                finish();
                            }

                            @Override
                            public void onFailure(String errorMsg) {
                                progressDialog.dismiss();
                                MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
                            }
                        });
                    }
                }).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }
}
