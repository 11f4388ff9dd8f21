/*
 * Loads the doctor's medical groups once, in onCreate, and splits them into two lists: the groups
 * the doctor administers and the groups the doctor has joined. Each list has its own
 * DoctorGroupAdapter, filled from the same network response, adminList for the first and group for
 * the second. A tap on a row opens CenterGroupDetailActivity for that row's group id. Only the
 * admin list passes editable.
 */
package com.baidu.bdg.rehab.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.bdg.rehab.doctor.adapter.DoctorGroupAdapter;
import com.baidu.bdg.rehab.doctor.data.DoctorGroup;
import com.baidu.bdg.rehab.doctor.data.GroupItem;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;

/**
 * 医疗小组列表：上面是医生管理的小组，下面是医生加入的小组。点击一行打开小组详情，管理的小组可编辑。
 */
public class CenterGroupActivity extends BaseActivity {

    private Context mContext;
    private ListView mAdminListView;
    private ListView mNormalListView;
    private DoctorGroupAdapter mAdminAdapter;
    private DoctorGroupAdapter mNormalAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        setContentView(R.layout.activity_center_group);
        mAdminListView = (ListView) findViewById(R.id.group_admin_list_view);
        mNormalListView = (ListView) findViewById(R.id.group_normal_list_view);
        mAdminAdapter = new DoctorGroupAdapter(mContext);
        mNormalAdapter = new DoctorGroupAdapter(mContext);
        mAdminListView.setAdapter(mAdminAdapter);
        mNormalListView.setAdapter(mNormalAdapter);
        mAdminListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The admin list passes true, the only place editing is turned on.
                showGroupDetail(mAdminAdapter.getItem(position), true);
            }
        });
        mNormalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Joined groups always open read-only.
                showGroupDetail(mNormalAdapter.getItem(position), false);
            }
        });
        // Requested only here, once each time the screen is created.
        NetworkProvider.getDoctorGroupList(new NetworkCallbackListener<DoctorGroup>() {
            @Override
            public void onSuccess(DoctorGroup response) {
                // Only error 0 with data present counts as success. Any other error code, a null
                // response or null data shows the same toast as a network failure, and the
                // adapters are left untouched.
                if (response != null && response.error == 0 && response.data != null) {
                    mAdminAdapter.setDoctorGroup(response.data.adminList);
                    mNormalAdapter.setDoctorGroup(response.data.group);
                } else {
                    MethodUtils.showToast("获取医疗小组失败", false);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                MethodUtils.showToast("获取医疗小组失败", false);
            }
        }, DoctorGroup.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * CenterGroupDetailActivity turns editing on for any "editable" extra, so it is only put for
     * the groups the doctor administers.
     */
    private void showGroupDetail(GroupItem item, boolean editable) {
        Intent intent = new Intent(mContext, CenterGroupDetailActivity.class);
        // Only the group id travels to the detail screen, not the GroupItem itself.
        intent.putExtra("group_id", item.groupId);
        if (editable) {
            intent.putExtra("editable", true);
        }
        startActivity(intent);
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText("医疗小组");
    }
}
