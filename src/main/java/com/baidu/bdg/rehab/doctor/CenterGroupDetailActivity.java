/*
 * Shows one medical group: a header with its picture, name, hospital and department, and a
 * four-column grid of doctors, filled from a group-detail request keyed by the group id extra.
 * When an "editable" extra is present, the grid ends with an add cell and a delete cell. Add opens
 * CenterGroupAddActivity and inserts the member it returns. Delete starts a mode where tapping a
 * non-admin doctor drops its cell and queues its passport id. Save posts the queued ids in one
 * request, and a failure or back press restores the grid from a snapshot taken when the mode
 * began.
 */
package com.baidu.bdg.rehab.doctor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.group.Doctor;
import com.baidu.bdg.rehab.doctor.data.group.GroupDetail;
import com.baidu.bdg.rehab.doctor.network.HttpPostSimple;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.PicassoCircleTransform;
import com.baidu.bdg.rehab.doctor.view.photogallery.MediaChoseActivity;
import com.lidroid.xutils.BitmapUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CenterGroupDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values of a grid map's "type" key; a map without "type" is treated as a doctor, TYPE_DATA.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_DATA = 1;
    public static final int TYPE_BTN = 2;
    /**
     * Values of a button cell's "btn_type" key: BTN_ADD opens the add screen and BTN_SUB starts
     * delete mode.
     */
    public static final int BTN_ADD = 1;
    public static final int BTN_SUB = 2;
    public static final int BTN_SUB_SAVE = 3;
    /**
     * Number of button cells kept at the grid's tail outside delete mode; rmBtn, toggleSub and
     * addOneData all assume the last two entries are exactly these.
     */
    private static final int COUNT_BTN = 2;
    private static final String LOG_TAG = "CenterGroupDetailActivity";
    /**
     * Drawable ids stored in a button cell's "thumb" slot; the binder receives them as decimal
     * strings and loads them as resources.
     */
    private static Integer srcBtnAdd = R.mipmap.plus_circle;
    private static Integer srcBtnDel = R.mipmap.del;
    /**
     * Request code for the photo picker; it differs from 1, which onActivityResult uses for the
     * add screen.
     */
    private static final int TAKE_PHOTO_REQUEST_ID = 3;

    final CharSequence[] items = new CharSequence[TYPE_BTN];
    private View mBtnSubSave;
    private Context mContext;
    private TextView mDepartmentView;
    private String mGroupId;
    private TextView mHeadPhoneView;
    private Handler mHandler;
    private View mHeaderName;
    private View mHeaderThumb;
    private View mHeaderdepartment;
    private View mHeaderhospital;
    private TextView mHospitalView;
    /**
     * True when the launching intent carried any "editable" extra, whatever its value; it decides
     * whether button cells are added and so whether delete mode can start.
     */
    private boolean mEditable = false;
    private TextView mNameView;
    private BitmapUtils bitmapUtils;
    private PicassoCircleTransform mPicassoTransform;
    private ScrollView rootView;
    private SimpleAdapter gridViewAdapter;
    /**
     * Backing list of the adapter; it is changed in place and followed by notifyDataSetChanged,
     * because the adapter reads this same list.
     */
    private List<HashMap<String, Object>> gridViewData;
    private GridView uiGridView;
    private ImageView mThumbView;

    private TextView mSexView;
    private TextView mBirthdayView;
    private TextView mRightView;
    private TextView mFeekbackView;
    private TextView mExitView;

    private String photoPath;
    /**
     * True while delete mode is on: button cells are removed, non-admin doctors show the delete
     * mark, and tapping them queues a removal.
     */
    private boolean mSubRunning = false;
    /**
     * Doctor cells as they stood when delete mode began, used to restore the grid; it holds the
     * same map objects as the grid, not copies.
     */
    private ArrayList<HashMap<String, Object>> mBeforeSubData = new ArrayList<>();
    /**
     * Passport ids tapped for removal in the current delete mode, in tap order; they are joined
     * with commas on save.
     */
    private ArrayList<String> mArrPreSubPassId = new ArrayList<>();


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.get("editable") != null) {
                mEditable = true;
            }
            if (bundle.get("group_id") != null) {
                mGroupId = (String) bundle.get("group_id");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        mPicassoTransform = new PicassoCircleTransform();
        mHandler = new Handler();
        bitmapUtils = new BitmapUtils(mContext);
        // Extras are read before the request below, which needs mGroupId.
        Intent intent = getIntent();
        if (intent != null) {
            onNewIntent(intent);
        }
        setContentView(R.layout.activity_center_group_detail);
        rootView = (ScrollView) findViewById(R.id.root_scrollview);
        initHeader();
        initContent();
        NetworkProvider.getDoctorGroupDetail(new NetworkCallbackListener<GroupDetail>() {
            @Override
            public void onSuccess(GroupDetail response) {
                if (response != null) {
                    // With a non-zero error or null data nothing on screen changes; only a null
                    // response is logged and toasted.
                    if (response.error == 0 && response.data != null) {
                        // A failure while loading the picture is printed and does not stop the
                        // text and grid from being filled.
                        try {
                            if (response.data.pic != null && response.data.pic.length() > 0) {
                                Picasso.with(mContext).load(response.data.pic).fit().centerCrop().transform(mPicassoTransform).into(mThumbView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mNameView.setText(response.data.groupName);
                        mHospitalView.setText(response.data.hospitalName);
                        mDepartmentView.setText(response.data.departmentName);
                        // Clearing first drops any earlier rows, button cells included, so when
                        // editable, addBtn below leaves exactly one pair at the tail.
                        gridViewData.clear();
                        for (Doctor item : response.data.doctor) {
                            HashMap<String, Object> doctorMap = new HashMap<>();
                            doctorMap.put("name", item.doctorName);
                            doctorMap.put("passport_id", item.passportId);
                            doctorMap.put("thumb", item.pic);
                            doctorMap.put("is_admin", item.isAdmin);
                            gridViewData.add(doctorMap);
                        }
                        // Button cells go after every doctor; for example, three doctors give five
                        // entries: d0, d1, d2, add, delete.
                        if (mEditable) {
                            addBtn();
                        }
                        gridViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Log.e(LOG_TAG, "empty group detail response");
                    MethodUtils.showToast("获取分组详细信息失败", false);
                }
            }

            @Override
            public void onFailure(String errorMsg) {

            }
        }, GroupDetail.class, mGroupId);
        super.onCreate(savedInstanceState);
    }

    /**
     * Appends the add cell, then the delete cell; neither has name or is_admin, so the binder
     * leaves their name blank and hides their admin badge.
     */
    private void addBtn() {
        HashMap<String, Object> addBtnMap = new HashMap<>();
        addBtnMap.put("type", TYPE_BTN);
        addBtnMap.put("btn_type", BTN_ADD);
        addBtnMap.put("thumb", srcBtnAdd);
        HashMap<String, Object> delBtnMap = new HashMap<>();
        delBtnMap.put("type", TYPE_BTN);
        delBtnMap.put("btn_type", BTN_SUB);
        delBtnMap.put("thumb", srcBtnDel);
        gridViewData.add(addBtnMap);
        gridViewData.add(delBtnMap);
    }

    /**
     * Removes the last COUNT_BTN entries on the assumption that they are the button cells, so the
     * caller must make sure the tail holds them.
     */
    private void rmBtn() {
        for (int i = 0; i < COUNT_BTN; i++) {
            gridViewData.remove(gridViewData.size() - 1);
        }
    }

    /**
     * Queues the doctor's passport id and drops its cell at once, so the grid shows the pending
     * result; nothing is sent until save, and cancelSubResult brings the cell back.
     */
    private void preSubOneData(int position) {
        mArrPreSubPassId.add((String) gridViewData.get(position).get("passport_id"));
        gridViewData.remove(position);
        gridViewAdapter.notifyDataSetChanged();
    }

    private void initContent() {
        uiGridView = (GridView) findViewById(R.id.group_grid_view);
        uiGridView.setNumColumns(4);
        gridViewData = new ArrayList<>();
        mBtnSubSave = findViewById(R.id.btn_sub_save);
        mBtnSubSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSubResult();
            }
        });
        // Each key in the from array binds to the view at the same index in the to array: thumb to
        // the picture, name to the text, toggle_sub to the delete mark, is_admin to the admin
        // badge.
        gridViewAdapter = new SimpleAdapter(this, gridViewData, R.layout.layout_group_grid_item, new String[]{"thumb", "name", "toggle_sub", "is_admin"}, new int[]{R.id.group_grid_item_thumb, R.id.group_grid_item_name, R.id.toggle_sub, R.id.group_grid_item_admin});
        gridViewAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String value) {
                switch (view.getId()) {
                    case R.id.group_grid_item_thumb: {
                        // the add and delete cells' word on their shape (WordImageView)
                        view.setContentDescription(value.equals(String.valueOf(srcBtnAdd)) ? "+"
                                : value.equals(String.valueOf(srcBtnDel)) ? "-" : null);
                        // With no thumb, returning false leaves the view to SimpleAdapter's
                        // default binding.
                        if (value.length() == 0) {
                            return false;
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                        // a numeric value is a drawable resource, anything else an image URL
                        try {
                            // For the add cell, value is the decimal form of R.mipmap.plus_circle,
                            // which parses and loads as a resource; a doctor's picture URL fails
                            // to parse and is loaded in the catch instead.
                            int resId = Integer.parseInt(value);
                            Picasso.with(mContext).load(resId).fit().centerCrop().transform(mPicassoTransform).into((ImageView) view);
                        } catch (NumberFormatException e) {
                            if (value != null && value.length() > 0) {
                                Picasso.with(mContext).load(value).fit().centerCrop().transform(mPicassoTransform).into((ImageView) view);
                            }
                        }
                        return true;
                    }
                    case R.id.toggle_sub: {
                        ((ImageView) view).setImageResource(R.mipmap.del);
                        if (value.equals("1")) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.INVISIBLE);
                        }
                        return true;
                    }
                    case R.id.group_grid_item_admin: {
                        // The badge shows only for "1"; button cells have no is_admin, so theirs
                        // is GONE.
                        if (value.equals("1")) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                        return true;
                    }

                }
                // Other views, such as the name text, keep SimpleAdapter's default binding.
                return false;
            }
        });
        uiGridView.setAdapter(gridViewAdapter);
        uiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes gridViewData directly, because the adapter is built on that
                // list.
                HashMap<String, Object> itemMap = gridViewData.get(position);
                // Doctor maps carry no type and fall back to TYPE_DATA; the BTN_ADD fallback for
                // btn_type matters only for button cells.
                Integer type = itemMap.get("type") == null ? TYPE_DATA : (Integer) itemMap.get("type");
                Integer btn_type = itemMap.get("btn_type") == null ? BTN_ADD : (Integer) itemMap.get("btn_type");
                switch (type) {
                    case TYPE_BTN: {
                        switch (btn_type) {
                            case CenterGroupDetailActivity.BTN_ADD: {
                                startAddForResult();
                                break;
                            }
                            case CenterGroupDetailActivity.BTN_SUB: {
                                // Guards against starting delete mode twice, which would take a
                                // fresh snapshot and remove two more entries as if they were
                                // buttons.
                                if (!mSubRunning) {
                                    toggleSub(true);
                                }
                                break;
                            }
                        }
                        // Scrolls the outer ScrollView to the bottom after 200 ms, giving the grid
                        // time to change size first.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rootView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        }, 200);
                        gridViewAdapter.notifyDataSetChanged();
                        break;
                    }
                    case TYPE_DATA: {
                        // Doctor taps act only in delete mode, and admin doctors cannot be
                        // removed.
                        if (mEditable && mSubRunning) {
                            if (itemMap.get("is_admin").equals("0")) {
                                preSubOneData(position);
                            }
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * With nothing queued the click does nothing and delete mode stays on.
     */
    private void saveSubResult() {
        if (mArrPreSubPassId.size() > 0) {
            final HttpPostSimple httpPost = new HttpPostSimple("/doctor/api/app_deldoctorgroup");
            httpPost.nameValuePair.add(new BasicNameValuePair("group_id", mGroupId));
            // For example, ids a, b and c are sent as the single passport_id value "a,b,c".
            String passportId = TextUtils.join(",", mArrPreSubPassId);
            httpPost.nameValuePair.add(new BasicNameValuePair("passport_id", passportId));
            // The request runs on its own thread and its answer is read on the UI thread, so the
            // screen stays responsive while the server answers; save waits for it.
            mBtnSubSave.setEnabled(false);
            new Thread() {
                @Override
                public void run() {
                    // Blocking network call off the UI thread; the answer is parsed back on the UI
                    // thread through mHandler.
                    final String response = httpPost.makePostRequest();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mBtnSubSave.setEnabled(true);
                            try {
                                JSONObject json = new JSONObject(response);
                                int errno = json.getInt("errno");
                                if (errno == 0) {
                                    // On success the removed cells stay out; leaving delete mode
                                    // only clears the marks and brings back the buttons.
                                    toggleSub(false);
                                } else {
                                    String msg = json.getString("msg");
                                    // On a server error the snapshot is put back before the toast,
                                    // so the grid again shows every doctor it had before delete
                                    // mode.
                                    cancelSubResult();
                                    onError(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                cancelSubResult();
                                onError("");
                            }
                        }
                    });
                }
            }.start();
        }
    }

    private void onError(String errorMsg) {
        MethodUtils.showToast("删除用户失败", false);
    }

    /**
     * Restores the doctor cells saved when delete mode began, then leaves the mode, which clears
     * their marks and appends the buttons. The copy must come before toggleSub, which clears the
     * snapshot.
     */
    private void cancelSubResult() {
        gridViewData.clear();
        gridViewData.addAll(mBeforeSubData);
        toggleSub(false);
    }

    /**
     * Both directions start by discarding the queued ids and the snapshot, so neither survives a
     * finished or cancelled delete mode.
     */
    private void toggleSub(Boolean toggle) {
        mArrPreSubPassId.clear();
        mBeforeSubData.clear();
        if (toggle) {
            // The snapshot is taken before the marks and buttons change and leaves out the last
            // COUNT_BTN entries, so the two button cells must be at the tail; for example, five
            // entries give a snapshot of the first three.
            mBeforeSubData.addAll(gridViewData.subList(0, gridViewData.size() - COUNT_BTN));
            if (gridViewData.size() > 0) {
                for (HashMap<String, Object> gridItem : gridViewData) {
                    int type = gridItem.get("type") == null ? TYPE_DATA : (Integer) gridItem.get("type");
                    if (type == TYPE_DATA) {
                        // Only non-admin doctors get the mark, matching the tap rule that admins
                        // cannot be removed.
                        if (gridItem.get("is_admin").equals("0")) {
                            gridItem.put("toggle_sub", "1");
                        }
                    }
                }
                rmBtn();
            }
            mSubRunning = true;
            gridViewAdapter.notifyDataSetChanged();
            mBtnSubSave.setVisibility(View.VISIBLE);
        } else {
            if (gridViewData.size() > 0) {
                for (HashMap<String, Object> gridItem : gridViewData) {
                    int type = gridItem.get("type") == null ? TYPE_DATA : (Integer) gridItem.get("type");
                    if (type == TYPE_DATA) {
                        // Without the key the binder sees an empty value and hides the mark.
                        gridItem.remove("toggle_sub");
                    }
                }
            }
            // The buttons return at the tail, after every doctor still in the grid.
            addBtn();
            mSubRunning = false;
            gridViewAdapter.notifyDataSetChanged();
            mBtnSubSave.setVisibility(View.GONE);
        }
    }

    private void startAddForResult() {
        Intent intent = new Intent(mContext, CenterGroupAddActivity.class);
        intent.putExtra("group_id", mGroupId);
        // onActivityResult matches request code 1 and inserts the returned member.
        startActivityForResult(intent, 1);
    }

    /**
     * Turns every extra of the add screen's result into one map, so the cell gets name, thumb,
     * is_admin and passport_id as keys.
     */
    private void addOneData(Bundle bundle) {
        HashMap<String, Object> tmpMap = new HashMap<>();
        for (String key : bundle.keySet()) {
            tmpMap.put(key, bundle.get(key));
        }
        if (mSubRunning) {
            // In delete mode the new doctor is marked removable like the others.
            tmpMap.put("toggle_sub", "1");
        }
        // Before the two button cells at the tail; in delete mode they are gone, so at the end.
        gridViewData.add(gridViewData.size() - (mSubRunning ? 0 : COUNT_BTN), tmpMap);
        gridViewAdapter.notifyDataSetChanged();
        uiGridView.setSelection(gridViewAdapter.getCount() - 1);
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks on the header rows and the save button by view id; the hospital and
        // department rows each offer a fixed two-item list.
        int id = v.getId();
        switch (id) {
            case R.id.layout_thumb: {
                takeOrChoosePhoto();
                break;
            }
            case R.id.layout_name: {
                inputText(mNameView);
                break;
            }
            case R.id.layout_hospital: {
                String[] nameArr = {"医院1", "医院2"};
                selectText(nameArr, mHospitalView);
                break;
            }
            case R.id.layout_department: {
                String[] nameArr = {"部门1", "部门2"};
                selectText(nameArr, mDepartmentView);
                break;
            }
            case R.id.btn_sub_save: {
                saveSubResult();
                break;
            }
        }
    }

    private void initHeader() {
        // 初始化各个layout中的控件
        mHeaderThumb = findViewById(R.id.layout_thumb);
        mThumbView = (ImageView) findViewById(R.id.thumb);
        mHeaderName = findViewById(R.id.layout_name);
        mNameView = (TextView) findViewById(R.id.name);
        mHeaderhospital = findViewById(R.id.layout_hospital);
        mHospitalView = (TextView) findViewById(R.id.hospital);
        mHeaderdepartment = findViewById(R.id.layout_department);
        mDepartmentView = (TextView) findViewById(R.id.department);
        // 去掉箭头图标，并设置不可点击
        ArrayList<View> arrowViews = new ArrayList<View>();
        // Searches the whole window for views whose content description is "clickarrow"; each
        // TextView found loses its drawables, and its parent row stops taking clicks.
        getWindow().getDecorView().getRootView().findViewsWithText(arrowViews, "clickarrow", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : arrowViews) {
            if (v instanceof TextView) {
                ((TextView) v).setCompoundDrawables(null, null, null, null);
                ((ViewGroup) v.getParent()).setClickable(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_center_group_detail, menu);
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

    private void takeOrChoosePhoto() {
        // Opens MediaChoseActivity with chose_mode 0 and crop set; its answer returns under
        // TAKE_PHOTO_REQUEST_ID.
        Intent intent = new Intent(mContext, MediaChoseActivity.class);
        intent.putExtra("chose_mode", 0);
        intent.putExtra("crop", true);
        startActivityForResult(intent, TAKE_PHOTO_REQUEST_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For both requests, a result code other than RESULT_OK is ignored.
        switch (requestCode) {
            case 1: {
                // Add doctor result
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    addOneData(bundle);
                }
                break;
            }
            case TAKE_PHOTO_REQUEST_ID: {
                if (resultCode == RESULT_OK) {
                    // Only the first path of the returned "data" list is used.
                    ArrayList<String> paths = data.getStringArrayListExtra("data");
                    if (paths != null && paths.size() > 0) {
                        photoPath = paths.get(0);
                        Picasso.with(mContext).load("file://" + photoPath).fit().skipMemoryCache().centerCrop().transform(mPicassoTransform).into(mThumbView);
                        updatePatientInfo();
                    }
                }
                break;
            }
        }
    }

    // inputdialog
    private void inputText(final TextView targetView) {
        // Edits targetView's text in a dialog seeded with the current text, all selected so that
        // typing replaces it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.edit_dialog_layout, null);
        ((TextView) view.findViewById(R.id.dialog_head_title)).setText("编辑姓名");
        final EditText editText = (EditText) view.findViewById(R.id.dialog_edit_view);
        String oldText = targetView.getText().toString();
        editText.setText(oldText);
        editText.selectAll();

        builder.setView(view);
        builder.setPositiveButton("取消", null);
        // Only this negative button applies the edit; the positive button has no listener and just
        // closes the dialog.
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input leaves the text as it was.
                if (!TextUtils.isEmpty(editText.getText().toString())) {
                    if (!editText.getText().equals(oldText)) {
                        targetView.setText(editText.getText());
                        updatePatientInfo();
                    }
                }
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        // The keyboard opens when the dialog shows and closes on every dismissal, including a
        // touch outside.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                MethodUtils.showSoftInput(editText);
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MethodUtils.hideSoftInput(editText);
            }
        });
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void selectText(final String[] fillArrText, final TextView targetView) {
        // Lists fillArrText; picking an entry writes it into targetView when it differs from the
        // current text.
        AlertDialog dialog = new AlertDialog.Builder(mContext).setItems(fillArrText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!targetView.getText().equals(fillArrText[which])) {
                    targetView.setText(fillArrText[which]);
                    updatePatientInfo();
                }
                dialog.dismiss();
            }
        }).create();
        dialog.show();

    }


    private void updatePatientInfo() {

    }

    @Override
    public void onBackPressed() {
        // In delete mode, back cancels the mode and restores the grid instead of leaving the
        // screen.
        if (mSubRunning) {
            cancelSubResult();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        // The title depends on mEditable, which comes from the launching intent's extras.
        if (mEditable) {
            mTitle.setText("管理医疗小组");
        } else {
            mTitle.setText("医疗小组详情");
        }
    }
}
