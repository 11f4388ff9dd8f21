/*
 * Shows the doctor's notices in a paged, pull-to-refresh list and lets the user mark them read or
 * delete them. getDataFromServer pages by the id of the last notice loaded. The load-more footer
 * stays only while full pages come back, and stopping a scroll on the last row requests the next
 * page. The title bar's "编辑" toggles edit mode: in edit mode a tap toggles a notice's "isSelected"
 * flag and its place in selectList, otherwise it opens a detail screen chosen by notice type. The
 * bottom bar sends the selected ids, or an "all" action when none are selected, through
 * editHomeNotice, then reloads this list and TabWorkFragment's.
 */
package com.baidu.bdg.rehab.doctor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bdg.rehab.doctor.adapter.MessageAdapter;
import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.baidu.bdg.rehab.doctor.data.HomeNoticeList;
import com.baidu.bdg.rehab.doctor.data.PatientMsgList;
import com.baidu.bdg.rehab.doctor.data.PatientProperty;
import com.baidu.bdg.rehab.doctor.fragment.TabWorkFragment;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.ParamOddException;

import java.util.ArrayList;
import java.util.HashMap;

public class AllMessageActivity extends BaseActivity implements View.OnClickListener {
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Paging cursor, null until the first non-empty page arrives. A refresh ignores it but still
     * overwrites it with the new last id.
     */
    private String lastNoticeId;//最后一个id
    /**
     * A page of exactly this size means more may follow; a shorter one ends paging.
     */
    private int pageSize = 10;
    /**
     * Null once the last page is known, which also stops the scroll listener from loading more.
     */
    private View footView;
    private TextView loadMoreText;
    private ListView mListView;
    private boolean isLoading = false;

    private View bottomBar;
    private TextView readText, deleteText;
    /**
     * Set in onClick to one of "read", "readall", "del" or "delall", depending on the button and
     * on whether anything is selected.
     */
    private String action;//删除或已读形式
    /**
     * Holds the notice maps currently marked "1"; its size decides between per-item and "all"
     * actions.
     */
    private ArrayList selectList = new ArrayList();
    private MessageAdapter messageAdapter;
    private boolean isEditing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_msg_layout);
        mListView = (ListView) findViewById(R.id.first_list_view);
        bottomBar = findViewById(R.id.bottom_bar);
        readText = (TextView) findViewById(R.id.readed_text);
        readText.setOnClickListener(this);
        deleteText = (TextView) findViewById(R.id.delete_text);
        deleteText.setOnClickListener(this);
        messageAdapter = new MessageAdapter(this);
        mListView.setAdapter(messageAdapter);
        // Inflated here but attached to the list only when a refresh returns a full page.
        footView = View.inflate(this, R.layout.load_more, null);
        loadMoreText = (TextView) footView.findViewById(R.id.load_more_text);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataFromServer(true);
            }
        });
        getDataFromServer(true);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page only when scrolling stops with the last row, the footer
                // included, in view, while a footer still exists and no request is in flight.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && footView != null && view.getLastVisiblePosition() == (view.getCount() - 1) && !isLoading) {
                    getDataFromServer(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position <= messageAdapter.mListViewData.size()) {
                    HashMap<String, Object> noticeData = (HashMap) messageAdapter.getItem(position);
                    if (isEditing) {
                        // "isSelected" is stored as the string "1" or "0", and a missing key
                        // counts as unselected. Deselecting the last item switches the bar back to
                        // the "all" labels.
                        Object object = noticeData.get("isSelected");
                        if (object == null) {
                            noticeData.put("isSelected", "1");
                            selectList.add(noticeData);
                            handelBottomBar(false);
                        } else {
                            if (object.toString().equals("0")) {
                                noticeData.put("isSelected", "1");
                                selectList.add(noticeData);
                                handelBottomBar(false);
                            } else {
                                noticeData.put("isSelected", "0");
                                selectList.remove(noticeData);
                                if (selectList.size() == 0) {
                                    handelBottomBar(true);
                                }
                            }
                        }
                        messageAdapter.notifyDataSetChanged();
                    } else {
                        // Types 1 to 3 open the linked medical case, type 5 opens the patient, and
                        // any other type does nothing.
                        String stringType = noticeData.get("type").toString();
                        int type = Integer.parseInt(stringType);
                        HashMap ext = (HashMap) noticeData.get("ext");
                        if (type == 1 || type == 2 || type == 3) {
                            // These types carry ext.patient.pid and
                            // ext.medical_case.medical_case_id, which open RecordDetailActivity in
                            // VIEW_DETAIL mode with "connected" set to "1".
                            HashMap patient = (HashMap) ext.get("patient");
                            HashMap medicalCase = (HashMap) ext.get("medical_case");
                            String pid = patient.get("pid").toString();
                            String caseid = medicalCase.get("medical_case_id").toString();
                            try {
                                ActivityUtil.showActivity(AllMessageActivity.this, RecordDetailActivity.class, new String[]{"type", String.valueOf(RecordDetailActivity.VIEW_DETAIL), "patientid", pid, "connected", "1", "caseid", caseid});
                            } catch (ParamOddException e) {
                                e.printStackTrace();
                            }
                        } else if (type == 5) {
                            String pid = ((HashMap) ((HashMap) noticeData.get("ext")).get("patient")).get("pid").toString();
                            // Looks the patient up by pid and opens PatientDetailActivity with the
                            // first match; an empty result opens nothing.
                            NetworkProvider.getPatientMsgList(PatientMsgList.class, new NetworkCallbackListener<PatientMsgList>() {
                                @Override
                                public void onSuccess(PatientMsgList response) {
                                    if (response != null && response.data != null && response.data.size() != 0) {
                                        PatientProperty data = response.data.get(0);
                                        ActivityUtil.showActivity(AllMessageActivity.this, PatientDetailActivity.class, "data", data);
                                    }
                                }

                                @Override
                                public void onFailure(String errorMsg) {
                                    Toast.makeText(AllMessageActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }, pid);
                        }
                    }
                }
            }
        });
    }

    /**
     * true shows the "all" labels used when nothing is selected, and false shows the per-item
     * labels. For example, selecting one notice turns "全部删除" into "删除".
     */
    private void handelBottomBar(boolean isAll) {
        if (isAll) {
            readText.setText("全部标记已读");
            deleteText.setText("全部删除");
        } else {
            readText.setText("标记已读");
            deleteText.setText("删除");
        }
    }


    @Override
    public void onClick(View v) {
        // Only readText and deleteText use this listener, so one branch always sets action and
        // title.
        String title = null;
        if (v.getId() == R.id.readed_text) {
            if (selectList.size() == 0) {
                action = "readall";
            } else {
                action = "read";
            }
            title = "正在标记...";
            Log.d("allMsg", "read");

        } else if (v.getId() == R.id.delete_text) {
            Log.d("allMsg", "delete");
            if (selectList.size() == 0) {
                action = "delall";
            } else {
                action = "del";
            }
            title = "正在删除...";
        }
        // Ids are joined with a trailing comma, for example "12,15,". With no selection the string
        // is empty and the "all" action applies.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < selectList.size(); i++) {
            HashMap<String, Object> noticeData = (HashMap) selectList.get(i);
            buffer.append(noticeData.get("id").toString() + ",");
        }
        // The dialog cannot be dismissed by an outside touch and is closed in both callbacks.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(title);
        progressDialog.show();
        NetworkProvider.editHomeNotice(buffer.toString(), action, new NetworkCallbackListener<ErrorInfo>() {
            @Override
            public void onSuccess(ErrorInfo response) {
                // On success the selection is cleared and both this list and TabWorkFragment's
                // static instance reload from the first page. Edit mode itself stays on.
                if (response.error == 0) {
                    selectList.clear();
                    getDataFromServer(true);
                    TabWorkFragment.thisFragment.getDataFromServer();
                } else {
                    Toast.makeText(AllMessageActivity.this, response.errorMessage, Toast.LENGTH_LONG).show();
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(String errorMsg) {
                Toast.makeText(AllMessageActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * A refresh drops the cursor and fetches the newest page; otherwise loading continues after
     * lastNoticeId. isLoading blocks overlapping load-more calls and is cleared on both success and
     * failure.
     */
    public void getDataFromServer(final boolean isRefresh) {
        String tempId = lastNoticeId;
        if (isRefresh) {
            tempId = null;
        }
        isLoading = true;
        NetworkProvider.getHomeNoticeList(tempId, pageSize, new NetworkCallbackListener<HomeNoticeList>() {
            @Override
            public void onSuccess(HomeNoticeList response) {
                // An empty page after the first, or a failed one, leaves the cursor, the footer and
                // the list unchanged, but still stops the spinner.
                if (response != null && response.data != null && response.error == 0 && response.data.size() > 0) {
                    // The last notice of the page becomes the cursor for the next load-more.
                    HashMap<String, Object> noticeData = response.data.get(response.data.size() - 1);
                    lastNoticeId = noticeData.get("id").toString();
                    if (isRefresh) {
                        // After a refresh, exactly pageSize items re-create and attach the footer
                        // if none is attached. Fewer remove it; for example, 7 items drop the
                        // footer and scrolling stops loading.
                        if (response.data.size() == pageSize) {
                            if (mListView.getFooterViewsCount() == 0) {
                                footView = View.inflate(AllMessageActivity.this, R.layout.load_more, null);
                                mListView.addFooterView(footView, null, false);
                            }
                        } else {
                            if (footView != null) {
                                mListView.removeFooterView(footView);
                                footView = null;
                            }
                        }
                    } else {
                        //小于10，已没有更多
                        if (response.data.size() < pageSize) {
                            if (footView != null) {
                                mListView.removeFooterView(footView);
                                footView = null;
                            }
                        }
                    }
                    messageAdapter.reloadData(response.data, isRefresh);
                } else if (isRefresh && response != null && response.error == 0) {
                    // A refresh that finds no notices (all deleted) empties the list.
                    messageAdapter.reloadData(new ArrayList(), true);
                }
                mRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onFailure(String errorMsg) {
                mRefreshLayout.setRefreshing(false);
                isLoading = false;
            }
        });
    }


    @Override
    protected void setLeftView() {
        super.setLeftView();
    }

    @Override
    protected void setRightView() {
        super.setRightView();
        mRightText.setText("编辑");
        mRightText.setVisibility(View.VISIBLE);
        mRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEditing) {
                    mRightText.setText("完成");
                    messageAdapter.startEdit(true);
                    bottomBar.setVisibility(View.VISIBLE);
                    if (selectList.size() > 0) {
                        handelBottomBar(false);
                    }
                } else {
                    mRightText.setText("编辑");
                    messageAdapter.startEdit(false);
                    bottomBar.setVisibility(View.GONE);

                }
                isEditing = !isEditing;
            }
        });
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText("更多动态");
    }

    /**
     * Keeps the default true, so BaseActivity installs the custom action bar for this screen.
     */
    @Override
    protected boolean showActionBar() {
        return super.showActionBar();
    }
}
