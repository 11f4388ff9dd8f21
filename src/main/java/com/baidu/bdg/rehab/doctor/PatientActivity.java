/*
 * Shows a doctor's patients in one of three groupings (by date added, by name initial, or by
 * sub-department doctor), and in select mode lets the user pick a patient to attach a passed-in
 * medical record to. Tab clicks in onClick set mOrderBy and mAdapter, then getPatientList loads
 * grouped data. That data is flattened into mAllPatientList, with section labels in mCharsList and
 * section start positions in mSectionIndex. The result is copied into mTempPatientList, the one
 * list instance that all three adapters share. Typing in the search box filters a snapshot of
 * mAllPatientList on a background task, and clearing the box restores the full list.
 */
package com.baidu.bdg.rehab.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.adapter.PatientAdapter;
import com.baidu.bdg.rehab.doctor.adapter.PatientDateAdapter;
import com.baidu.bdg.rehab.doctor.adapter.PatientDepartmentAdapter;
import com.baidu.bdg.rehab.doctor.data.Clock;
import com.baidu.bdg.rehab.doctor.data.DepartmentPatientList;
import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.baidu.bdg.rehab.doctor.data.MedicalCase;
import com.baidu.bdg.rehab.doctor.data.NDocterInfo;
import com.baidu.bdg.rehab.doctor.data.PatientList;
import com.baidu.bdg.rehab.doctor.data.PatientProperty;
import com.baidu.bdg.rehab.doctor.manager.AccountManager;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.ActivityCollector;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.StringUtil;
import com.baidu.bdg.rehab.doctor.view.SideBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * 患者页面
 */
public class PatientActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * Label used for the new-patient row when the caller passes no name; getPatientList also
     * treats a selectedName equal to this as nothing to search for.
     */
    private static final String DEFAULT_SELECTED_NAME = "患者";

    /**
     * Used twice: as the intent extra holding a Bundle, and as the key of the parcelable record
     * inside that Bundle.
     */
    public static final String RECORD_TO_ADD = "record_to_add";

    public static final String SELECTED_NAME = "selectedName";

    /**
     * Read with getStringExtra and then Boolean.parseBoolean, so the caller must pass a string
     * such as "true"; a missing extra parses to false.
     */
    public static final String IS_SELECT_PATIENT = "isSelectPatient";

    private boolean isSelectPatient;//是否是向患者添加病历

    /**
     * Section labels in display order, paired by index with mSectionIndex. Depending on mOrderBy
     * they are name initials, date group labels or doctor names; the SideBar handler looks touched
     * letters up here with indexOf.
     */
    private List<String> mCharsList;//首字母集合

    /**
     * Start row of each section in mAllPatientList. For example, groups of 3 and 2 patients give
     * entries 0 and 3.
     */
    private List<Integer> mSectionIndex;

    /**
     * Adapter currently bound to mListView, either mDateAdapter or mPatientAdapter; null means the
     * department view is showing, and several branches test for exactly that.
     */
    private PatientDateAdapter mAdapter;

    private PatientDateAdapter mDateAdapter;

    private PatientAdapter mPatientAdapter;

    private PatientDepartmentAdapter mDeparentAdapter;

    /**
     * The one list instance handed to every adapter. It holds either the full load or the current
     * search matches, and it is cleared and refilled in place rather than replaced, so the
     * adapters keep seeing it.
     */
    private ArrayList<PatientProperty> mTempPatientList;

    /**
     * Flattened result of the last successful load, including date header rows; search runs over a
     * copy of it, and an emptied search box restores from it.
     */
    private ArrayList<PatientProperty> mAllPatientList;

    /**
     * Sort tabs: index 0 is by date, index 1 is by name.
     */
    private View[] mTabViews = new View[2];

    /**
     * Patient and department header tabs; they are only looked up and wired outside select mode.
     */
    private View[] mHeadTabViews = new View[2];

    private EditText mSearchView;

    private ListView mListView;

    /**
     * Holder of the sort tabs; it is hidden in the department view and in select mode.
     */
    private View mLayoutTabOrder;

    /**
     * Grouping key sent to the server, which also picks how getPatientList parses the reply:
     * "conn_create_at", "name" or "sub_departments".
     */
    private String mOrderBy = "conn_create_at";

    /**
     * Last list sort picked on a sort tab, restored when the patient header tab is clicked again.
     * It stays empty until a sort tab has been clicked.
     */
    private String mLastOrderBy = "";

    /**
     * Trimmed text of the search box; MyAsyncTask compares its own query with this to drop results
     * that are out of date.
     */
    private String mCurrentQuery;

    private LayoutInflater mInflater;

    private SideBar mSideBar;

    private ExpandableListView mExpListView;

    /**
     * Index of the tab clicked during setup; select mode sets it to 1, so the name sort starts
     * selected.
     */
    private int initTab = 0;//初始选中的Tab

    public SwipeRefreshLayout mRefreshLayout;

    private SwipeRefreshLayout mRefreshLayoutExp;

    private ImageView mVoiceView;

    private TextView mToastView;

    private String picURL, picIdEn;



    /**
     * Record to attach in select mode; while it is null, addCaseToPatient does nothing.
     */
    private MedicalCase.MedicalCaseData mRecordData;

    private View mAddPatientView;

    /**
     * Name given by the caller in select mode, or DEFAULT_SELECTED_NAME. It is used to create a
     * new patient and to prefill the search after each load.
     */
    private String selectedName;

    private boolean isComFromePreview = false;      // 标识是否来自预览页
    private Clock mClock;                           // 预览页传入的Clock实体


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The intent is read before super.onCreate, so isSelectPatient is already set when the
        // overridden setTitle and setRightView, which branch on it, are run.
        Intent intent = getIntent();
        isSelectPatient = Boolean.parseBoolean(intent
                .getStringExtra(IS_SELECT_PATIENT));
        if (isSelectPatient) {
            Bundle extras = intent
                    .getBundleExtra(RECORD_TO_ADD);
            if (extras != null) {
                mRecordData = extras.getParcelable(RECORD_TO_ADD);
            }
        }

        // A flat-list click forwards mClock only to the first patient detail it opens; after that
        // the flag is cleared.
        if (intent != null && "come_from_previewactivity".equals(intent.getStringExtra("key"))) {
            mClock = (Clock)intent.getSerializableExtra("clock");
            isComFromePreview = true;
        }

        super.onCreate(savedInstanceState);
        thisActivity = PatientActivity.this;

        setContentView(R.layout.tab_patient_layout);

        // These lists are created once here and only ever cleared and refilled, because the
        // adapters built below hold references to them.
        mCharsList = new ArrayList<>();
        mSectionIndex = new ArrayList<>();
        mTempPatientList = new ArrayList<>();
        mAllPatientList = new ArrayList<>();

        // All three adapters share mTempPatientList, so refilling it affects each one once it is
        // passed back through setListCollection.
        mPatientAdapter = new PatientAdapter(this, mTempPatientList);
        mDateAdapter = new PatientDateAdapter(this, mTempPatientList);
        mDeparentAdapter = new PatientDepartmentAdapter(this, mTempPatientList);


        String[] arrayItems = getResources().getStringArray(
                R.array.patient_item_group);

        // One item per entry of the string array, with only the first one marked selected.
        mItemArray = new ItemObject[arrayItems.length];
        for (int i = 0; i < arrayItems.length; i++) {
            mItemArray[i] = new ItemObject();
            mItemArray[i].name = arrayItems[i];
            mItemArray[i].selected = (i == 0);
        }


        mListView = (ListView) findViewById(R.id.patient_list_view);
        mLayoutTabOrder = findViewById(R.id.layout_tab_order);
        mExpListView = (ExpandableListView) findViewById(R.id.patient_exp_list_view);
        // setIndicatorBoundsRelative exists only from API 18, so older devices use the absolute
        // bounds call with the same values.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { //android4.3以下版本
            mExpListView.setIndicatorBounds(MethodUtils.dip2px(20), MethodUtils.dip2px(30));
        } else {
            mExpListView.setIndicatorBoundsRelative(MethodUtils.dip2px(20), MethodUtils.dip2px(30));
        }
        // 搜索框
        mSearchView = (EditText) findViewById(R.id.search_edit_view);
        // The activity itself is the watcher; onClick detaches it while clearing the box so the
        // clear does not start a search.
        mSearchView.addTextChangedListener(this);
        // 语音视图
        mVoiceView = (ImageView) findViewById(R.id.voice_view);

        mSideBar = (SideBar) findViewById(R.id.sidebar);
        mToastView = (TextView) findViewById(R.id.dialog);
        mSideBar.setTextView(mToastView);

        // A touched letter maps to a section index through mCharsList, and then to a row through
        // the active adapter. For example, with labels ["A","B","#"], touching "B" gives index 1
        // and jumps to the first row of B. Letters with no section are ignored.
        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                int position;
                int index = mCharsList.indexOf(s);
                if (index == -1) {
                    return;
                }
                // With no flat adapter the department adapter is asked instead, since it was given
                // the same label and index lists.
                if (mAdapter == null) {
                    position = mDeparentAdapter
                            .getPositionForSection(index);
                } else {
                    position = mAdapter.getPositionForSection(index);
                }
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked position is used directly as an index into mTempPatientList. Rows
                // with isIndex set are date headers and do nothing on click.
                final PatientProperty data = mTempPatientList.get(position);
                if (!data.isIndex) {
                    if (isSelectPatient) {
                        addCaseToPatient(data);
                    } else {
                        Intent jumpIntent = new Intent(PatientActivity.this, PatientDetailActivity.class);
                        jumpIntent.putExtra("data", data);
                        if (isComFromePreview) {
                            jumpIntent.putExtra("clock", mClock);
                            jumpIntent.putExtra("key", "come_from_previewactivity");
                            isComFromePreview = false;    // 页面跳转事件触发后把之前的标识清空
                        }
                        startActivity(jumpIntent);
                    }
                }
            }
        });


        // Clicking a child in the department list always opens the patient detail, whether or not
        // the screen is in select mode.
        mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                PatientProperty data = (PatientProperty) mDeparentAdapter.getChild(groupPosition, childPosition);
                ActivityUtil.showActivity(PatientActivity.this, PatientDetailActivity.class, "data", data);
                return true;
            }
        });


        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // Pulling the flat list shows it and reloads using the current mOrderBy.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mExpListView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                getPatientList();
            }
        });


        mRefreshLayoutExp = (SwipeRefreshLayout) findViewById(R.id.refresh_layout_exp);
        // Pulling the department list shows it and reloads. getPatientList stops both spinners on
        // failure, but stops only this one after a department load succeeds.
        mRefreshLayoutExp
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        mListView.setVisibility(View.GONE);
                        mExpListView.setVisibility(View.VISIBLE);
                        getPatientList();
                    }
                });

        if (isSelectPatient) {
            // Registered so that ActivityCollector.finishAll after a successful attach also closes
            // this screen; onDestroy removes it again.
            ActivityCollector.addActivity(this);

            mOrderBy = "name";

            initTab = 1;
            mTabViews[0] = findViewById(R.id.patient_tab_date);
            mTabViews[1] = findViewById(R.id.patient_tab_name);

            for (View tab : mTabViews) {
                tab.setOnClickListener(this);
            }
            // performClick runs onClick, which binds mPatientAdapter and performs the first load.
            mTabViews[initTab].performClick();
            // onClick has just made the sort tabs visible, so they are hidden again here, after
            // it.
            mLayoutTabOrder.setVisibility(View.GONE);

            mAddPatientView = findViewById(R.id.new_patient_layout);
            TextView patientNameView = (TextView) mAddPatientView.findViewById(R.id.patient_name);

            selectedName = intent.getStringExtra(SELECTED_NAME);
            selectedName = TextUtils.isEmpty(selectedName) ? DEFAULT_SELECTED_NAME : selectedName;
            patientNameView.setText(selectedName);
            mAddPatientView.setVisibility(View.VISIBLE);
            mAddPatientView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Creates a patient that is not connected, then attaches the record to it,
                    // using the id returned in response.data as fpid.
                    NetworkProvider.addFreePatient(selectedName, ErrorInfo.class, new NetworkCallbackListener<ErrorInfo>() {
                        @Override
                        public void onSuccess(ErrorInfo response) {
                            if (response.error != 0) {
                                MethodUtils.showToast(response.errorMessage, false);
                            } else {
                                // Only the fields that addCaseToPatient and the detail screen need
                                // are filled; isConned "0" makes the attach use fpid.
                                PatientProperty data = new PatientProperty();
                                data.isConned = "0";
                                data.sex = "1";
                                data.age = "0";
                                data.fpid = String.valueOf(response.data);
                                data.name = selectedName;
                                addCaseToPatient(data);
                            }
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            MethodUtils.showToast("添加患者:" + selectedName + " 失败!", false);
                        }
                    });
                }
            });
        } else {

            mHeadTabViews[0] = findViewById(R.id.tab_patient);
            mHeadTabViews[1] = findViewById(R.id.tab_department);
            for (View tab : mHeadTabViews) {
                tab.setOnClickListener(this);
            }
            // At startup this clicks the patient header while mLastOrderBy is still empty, so
            // onClick returns early without loading. The date tab click below then sets
            // "conn_create_at" and performs the first load.
            mHeadTabViews[initTab].performClick();

            mTabViews[0] = findViewById(R.id.patient_tab_date);
            mTabViews[1] = findViewById(R.id.patient_tab_name);
            for (View tab : mTabViews) {
                tab.setOnClickListener(this);
            }
            mTabViews[initTab].performClick();
            NDocterInfo.DocterInfo docterInfo = AccountManager.shareManager().docterInfo;
            // The department header and its border are hidden when the account has no sub doctors.
            if (docterInfo.subDoctor.size() == 0) {
                mHeadTabViews[1].setVisibility(View.GONE);
                findViewById(R.id.tab_border).setVisibility(View.GONE);
            }
        }

    }

    /**
     * Connected patients (isConned "1") are sent by pid with the flag true, and others by fpid
     * with the flag false. Each outcome then opens the patient detail; only a reply with error 0
     * runs finishAll first.
     */
    private void addCaseToPatient(final PatientProperty data) {
        if (mRecordData != null) {
            NetworkProvider.addPatientCase(PatientActivity.this,
                    mRecordData.type, data.isConned.equals("1") ? data.pid : data.fpid,
                    data.isConned.equals("1"), mRecordData.items, mRecordData.user,
                    mRecordData.picUrl, new NetworkCallbackListener<ErrorInfo>() {
                        @Override
                        public void onSuccess(ErrorInfo response) {
                            if (response != null && response.error == 0) {
                                MethodUtils.showToast("添加成功", false);
                                // finishAll closes the registered activities, this one included in
                                // select mode, before the detail screen opens.
                                ActivityCollector.finishAll();
                                ActivityUtil.showActivity(PatientActivity.this, PatientDetailActivity.class, "data", data);
                            } else {
                                MethodUtils.showToast("添加失败", false);
                                ActivityUtil.showActivity(PatientActivity.this, PatientDetailActivity.class, "data", data);
                            }
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
                            ActivityUtil.showActivity(PatientActivity.this, PatientDetailActivity.class, "data", data);
                        }
                    }, ErrorInfo.class);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only select mode registers with ActivityCollector, so only select mode removes itself.
        if (isSelectPatient) {
            ActivityCollector.removeActivity(this);
        }
    }

    /**
     * Loads the list for mOrderBy and rebuilds the label, index and patient lists from the reply.
     * The department reply produces one section per doctor, in the order of the map's key set.
     * Other replies are ordered by the switch below before they are flattened.
     */
    public void getPatientList() {

        if (mOrderBy.equals("sub_departments")) {
            NetworkProvider.getDepartmentPatientList(new NetworkCallbackListener<DepartmentPatientList>() {
                @Override
                public void onSuccess(DepartmentPatientList response) {
                    if (response != null && response.data != null) {
                        String[] alpArray = new String[response.data.keySet()
                                .size()];
                        response.data.keySet()
                                .toArray(alpArray);

                        int size = alpArray.length;
                        mCharsList.clear();
                        mSectionIndex.clear();
                        mAllPatientList.clear();

                        for (int i = 0; i < size; i++) {
                            // Empty keys are skipped, so they add no section and no label.
                            if (!TextUtils.isEmpty(alpArray[i])) {
                                DepartmentPatientList.DepartmentOnePatient onePatient = response.data.get(alpArray[i]);
                                String doctorName = (String) onePatient.doctor.get("name_verbal");
                                String did = (String) onePatient.doctor.get("did");
                                mCharsList.add(doctorName);
                                // A section starts at the list size before its patients are added,
                                // so the first section starts at 0.
                                mSectionIndex.add(mAllPatientList.size());

                                if (onePatient.patientsList.size() > 0) {
                                    for (int s = 0; s < onePatient.patientsList.size(); s++) {
                                        // Each patient is stamped with its doctor's did, which the
                                        // department reply carries only on the doctor entry.
                                        onePatient.patientsList.get(s).did = did;
                                    }
                                    mAllPatientList.addAll(onePatient.patientsList);
                                }
                            }
                        }

                        mTempPatientList.clear();
                        mTempPatientList.addAll(mAllPatientList);
                        mDeparentAdapter.setListCollection(mTempPatientList, mCharsList, mSectionIndex);
                    }
                    // Department results never use the SideBar.
                    mSideBar.setVisibility(View.GONE);
                    mRefreshLayoutExp.setRefreshing(false);

                }

                @Override
                public void onFailure(String errorMsg) {
                    mRefreshLayout.setRefreshing(false);
                    mRefreshLayoutExp.setRefreshing(false);
                    MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);

                }
            }, DepartmentPatientList.class, mOrderBy);
        } else {
            NetworkProvider.getPatientList(new NetworkCallbackListener<PatientList>() {
                @Override
                public void onSuccess(PatientList response) {
                    if (response != null && response.data != null) {
                        Set<String> groupKeys = response.data.keySet();
                        String[] alpArray = new String[groupKeys.size()];
                        int size = alpArray.length;
                        // Name keys are sorted naturally, where "#" sorts before letters; a
                        // leading "#" is then moved to the end. For example, ["#","A","C"] becomes
                        // ["A","C","#"].
                        switch (mOrderBy) {
                            case "name":
                                groupKeys.toArray(alpArray);
                                Arrays.sort(alpArray);
                                // "#" 分组排到最后
                                if (size > 0 && alpArray[0].equals("#")) {
                                    int j;
                                    for (j = 0; j < size - 1; j++) {
                                        alpArray[j] = alpArray[j + 1];
                                    }
                                    alpArray[j] = "#";
                                }
                                break;
                            // Keeps the three fixed date labels in their fixed order and drops any
                            // the reply lacks. alpArray is sized to all reply keys, so unused
                            // slots stay null and the loop below skips them; keys beyond these
                            // three are never shown.
                            case "conn_create_at":
                                List<String> standardKeys = Arrays.asList(new String[]
                                        {"今日添加", "本周添加", "更早添加"});
                                ArrayList<String> presentKeys = new ArrayList<String>(standardKeys.size());
                                for (int i = 0; i < standardKeys.size(); i++) {
                                    if (groupKeys.contains(standardKeys.get(i))) {
                                        presentKeys.add(standardKeys.get(i));
                                    }
                                }
                                presentKeys.toArray(alpArray);
                                break;
                            // For any other key every slot stays null, so the loop adds nothing
                            // and the lists end up empty.
                            default:
                                break;
                        }
                        mCharsList.clear();
                        mSectionIndex.clear();
                        mAllPatientList.clear();

                        for (int i = 0; i < size; i++) {
                            if (!TextUtils.isEmpty(alpArray[i])) {
                                mCharsList.add(alpArray[i]);
                                mSectionIndex.add(mAllPatientList.size());

                                // In date mode a header row (isIndex true, with firstLetter set to
                                // the label) is inserted at each section start, so the section
                                // index points at the header. Name mode adds no header rows.
                                if (mOrderBy == "conn_create_at") {
                                    PatientProperty patient = new PatientProperty();
                                    patient.isIndex = true;
                                    patient.firstLetter = alpArray[i];
                                    mAllPatientList.add(patient);
                                }

                                ArrayList<PatientProperty> groupPatients = response.data
                                        .get(alpArray[i]);
                                if (groupPatients.size() > 0) {
                                    mAllPatientList.addAll(groupPatients);
                                }
                            }
                        }

                        mTempPatientList.clear();
                        mTempPatientList.addAll(mAllPatientList);
                        // A null mAdapter means department mode, so the department adapter
                        // receives the rebuilt lists.
                        if (mAdapter == null) {
                            mDeparentAdapter.setListCollection(mTempPatientList,
                                    mCharsList, mSectionIndex);
                        } else {
                            mAdapter.setListCollection(mTempPatientList,
                                    mCharsList, mSectionIndex);
                        }

                        if (mOrderBy.equals("name")) {
                            // In name mode the SideBar's static letters are set to the same sorted
                            // keys as mCharsList, so every letter it shows has a section.
                            SideBar.letters = alpArray;
                            mSideBar.setVisibility(View.VISIBLE);
                        } else {
                            mSideBar.setVisibility(View.GONE);
                        }
                    }

                    mRefreshLayout.setRefreshing(false);
                    mRefreshLayoutExp.setRefreshing(false);

                    // This runs after every successful reply, even one with no data. setText fires
                    // onTextChanged, which filters the fresh list by the caller's name; outside
                    // select mode selectedName is null, so this is skipped.
                    if (!TextUtils.isEmpty(selectedName) && !selectedName.equals(DEFAULT_SELECTED_NAME)) {
                        mSearchView.setText(selectedName);
                        mSearchView.setSelection(mSearchView.getText().length());
                        //让EditText获取焦点
                        MethodUtils.showSoftInput(mSearchView);

                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    mRefreshLayout.setRefreshing(false);
                    mRefreshLayoutExp.setRefreshing(false);
                    MethodUtils.showToast(getResources().getString(R.string.no_network_toast), false);
                }
            }, PatientList.class, mOrderBy);
        }
    }


    @Override
    protected void setTitle() {
        super.setTitle();

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Select mode keeps the plain title; otherwise the title is hidden and the header tab
        // layout is inserted first in the action bar.
        if (isSelectPatient) {
            mTitle.setText("保存到患者");
        } else {
            ViewGroup actionBarRootView = (ViewGroup) findViewById(R.id.action_bar);
            findViewById(R.id.layout_title).setVisibility(View.GONE);
            View tabView = mInflater.inflate(R.layout.layout_patient_center, actionBarRootView, false);
            actionBarRootView.addView(tabView, 0);
        }
    }

    @Override
    protected void setRightView() {
        super.setRightView();
        // Select mode hides the right-hand text; otherwise the right image opens
        // AddPatientActivity.
        if (isSelectPatient) {
            mRightText.setVisibility(View.GONE);
        } else {
            mRightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtil.showActivity(PatientActivity.this, AddPatientActivity.class);
                }
            });
            mRightView.setImageResource(R.mipmap.add_patient);
            mRightView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each change starts its own MyAsyncTask, and tasks that finish with an out-of-date query
     * discard their results. An emptied box restores the full list; in department mode it only
     * shows the department list again.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        mCurrentQuery = s.toString()
                .trim();

        if (!TextUtils.isEmpty(mCurrentQuery)) {
            // Pull-to-refresh is disabled while filtering, so a reload cannot replace the matches;
            // the empty branch turns it back on.
            mRefreshLayout.setEnabled(false);
            mSideBar.setVisibility(View.GONE);
            new MyAsyncTask().execute(mCurrentQuery);
        } else {
            if (mAdapter == null) {
                mRefreshLayoutExp.setVisibility(View.VISIBLE);
                mRefreshLayout.setVisibility(View.GONE);
            } else {
                // The SideBar comes back only in name mode, the only mode in which getPatientList
                // shows it.
                if (mOrderBy.equals("name")) {
                    mSideBar.setVisibility(View.VISIBLE);
                }
                mTempPatientList.clear();
                mTempPatientList.addAll(mAllPatientList);
                mAdapter.setListCollection(mTempPatientList, mCharsList, mSectionIndex);
                mRefreshLayout.setEnabled(true);


            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Each tab sets mOrderBy and mAdapter, then the shared steps after the switch show the
     * matching list, set padding, reload and clear the search box. A sort tab also records its
     * order in mLastOrderBy, and the header tabs read that value back.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab_patient:
                mHeadTabViews[1].setSelected(false);
                view.setSelected(true);

                // Returning to the patient header restores the last sort. If no sort tab has been
                // clicked yet, mOrderBy is left empty and the method returns before any view
                // change or load.
                mOrderBy = mLastOrderBy;
                if (mLastOrderBy.equals("conn_create_at")) {
                    mAdapter = mDateAdapter;
                } else if (mLastOrderBy.equals("name")) {
                    mAdapter = mPatientAdapter;
                } else {
                    return;
                }
                break;
            case R.id.tab_department:
                mHeadTabViews[0].setSelected(false);
                view.setSelected(true);

                mOrderBy = "sub_departments";
                // A null mAdapter is how every other method recognises the department view.
                mAdapter = null;
                break;
            case R.id.patient_tab_date:
                mTabViews[1].setSelected(false);
                view.setSelected(true);

                mOrderBy = "conn_create_at";
                mLastOrderBy = mOrderBy;
                mAdapter = mDateAdapter;
                break;

            case R.id.patient_tab_name:
                mTabViews[0].setSelected(false);
                view.setSelected(true);

                mOrderBy = "name";
                mLastOrderBy = mOrderBy;
                mAdapter = mPatientAdapter;
                break;
        }
        if (mAdapter == null) {
            mRefreshLayoutExp.setVisibility(View.VISIBLE);
            mRefreshLayout.setVisibility(View.GONE);
            // The department adapter is bound only once; later loads update it through
            // setListCollection.
            if (mExpListView.getAdapter() == null) {
                mExpListView.setAdapter(mDeparentAdapter);
            }
            mLayoutTabOrder.setVisibility(View.GONE);
        } else {
            mRefreshLayoutExp.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.VISIBLE);
            mListView.setAdapter(mAdapter);
            mLayoutTabOrder.setVisibility(View.VISIBLE);
        }

        // Name mode gets extra top padding on the flat list; the other modes have none.
        if (mOrderBy == "name") {
            mListView.setPadding(MethodUtils.dip2px(10), MethodUtils.dip2px(10), MethodUtils.dip2px(20), 0);
        } else {
            mListView.setPadding(MethodUtils.dip2px(10), 0, MethodUtils.dip2px(20), 0);
        }
        getPatientList();
        mRefreshLayout.setEnabled(true);

        // 清空输入框
        mSearchView.removeTextChangedListener(this);
        mSearchView.setText("");
        mSearchView.addTextChangedListener(this);

    }


    /**
     * Filters patients on a background thread. A query containing Chinese characters is matched as
     * a substring of the name; any other query is matched, ignoring case, as a substring of
     * pinYinName. For example, "zh" matches a pinyin name "zhangsan" because both sides are
     * uppercased.
     */
    private class MyAsyncTask extends AsyncTask<String, Void, Void> {

        private List<String> mAlpList;
        private List<Integer> mIndexList;
        private List<PatientProperty> mPatients;
        private List<PatientProperty> mMatches;
        private String mQuery;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mAlpList = new ArrayList<>();
            mIndexList = new ArrayList<>();
            // The background pass reads its own copy of the full list and fills its own list of
            // matches, so a reload or the next keystroke on the UI thread changes neither under it.
            mPatients = new ArrayList<>(mAllPatientList);
            mMatches = new ArrayList<>();
            // The query is captured when the task starts so onPostExecute can compare it with
            // whatever mCurrentQuery holds by then.
            mQuery = mCurrentQuery;
        }

        @Override
        protected Void doInBackground(String... params) {
            if (params == null || params.length == 0) {
                return null;
            }
            // Tasks from consecutive keystrokes lock the activity, so their filtering passes run
            // one at a time.
            synchronized (PatientActivity.this) {
                String query = params[0];
                int size = mPatients.size();
                if (StringUtil.isContainsChinese(query)) {
                    for (int index = 0; index < size; index++) {
                        PatientProperty data = mPatients.get(index);
                        if (data.name != null && data.name.contains(query)) {
                            mMatches.add(data);
                        }
                    }
                } else {
                    for (int index = 0; index < size; index++) {
                        PatientProperty data = mPatients.get(index);
                        // Patients with no pinyin name never match a query without Chinese
                        // characters.
                        if (data.pinYinName != null) {
                            String dataPinyin = data.pinYinName.toUpperCase();
                            if (dataPinyin.contains(query.toUpperCase())) {
                                mMatches.add(data);
                            }
                        }
                    }
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A query that the box no longer holds shows nothing: a later one, or the cleared
            // box's full list, is what stays.
            if (!mQuery.equals(mCurrentQuery)) {
                return;
            }
            // Matches replace the shared list's contents in place, so the adapter keeps the same
            // list instance.
            mTempPatientList.clear();
            mTempPatientList.addAll(mMatches);
            PatientDateAdapter tmpAdapter = (PatientDateAdapter) mListView.getAdapter();
            mRefreshLayoutExp.setVisibility(View.GONE);
            mRefreshLayout.setVisibility(View.VISIBLE);
            // Empty label and index lists are passed, so matches show as one ungrouped list.
            tmpAdapter.setListCollection(mTempPatientList, mAlpList, mIndexList);
        }
    }

    private ItemObject[] mItemArray;

    /**
     * An item whose toString returns its name, so a view showing it displays the name text.
     */
    private class ItemObject {
        public String name;
        public boolean selected = false;

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Orders patients by uppercased pinYinName, one char at a time, returning the first char
     * difference; when one name is a prefix of the other, the shorter comes first. For example,
     * "LI" against "LIU" returns 2 - 3 = -1. Both names must have a non-null pinYinName.
     */
    private Comparator<PatientProperty> comparator = new Comparator<PatientProperty>() {
        @Override
        public int compare(PatientProperty lhs, PatientProperty rhs) {
            String name1 = lhs.pinYinName.toUpperCase();
            String name2 = rhs.pinYinName.toUpperCase();

            int len1 = name1.length();
            int len2 = name2.length();
            int lim = Math.min(len1, len2);

            int k = 0;
            char c1;
            char c2;

            char[] v1 = name1.toCharArray();
            char[] v2 = name2.toCharArray();
            while (lim-- != 0) {
                c1 = v1[k];
                c2 = v2[k];
                if (c1 != c2) {
                    return c1 - c2;
                }
                k++;
            }
            return len1 - len2;
        }
    };

    /**
     * Compares like String.compareTo: the first differing char values are subtracted, otherwise
     * the lengths are. For example, "A" against "B" returns -1.
     */
    private Comparator<String> alpComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            String name1 = lhs;
            String name2 = rhs;
            int len1 = name1.length();
            int len2 = name2.length();
            int lim = Math.min(len1, len2);

            int k = 0;
            char c1;
            char c2;

            char[] v1 = name1.toCharArray();
            char[] v2 = name2.toCharArray();
            while (lim-- != 0) {
                c1 = v1[k];
                c2 = v2[k];
                if (c1 != c2) {
                    return c1 - c2;
                }
                k++;
            }
            return len1 - len2;
        }
    };
}
