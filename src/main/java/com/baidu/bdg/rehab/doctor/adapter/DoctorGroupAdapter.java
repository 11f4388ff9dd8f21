/*
 * Shows the doctor's task groups as a list of names and puts the row whose groupId equals the
 * group id from MethodUtils.getSelectedGroupId() into the selected state.
 */
package com.baidu.bdg.rehab.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.data.GroupItem;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;

import java.util.ArrayList;

/**
 * <p>任务分组适配，所做的工作是将GroupItem展示到界面上</p>
 *
 */
public class DoctorGroupAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<GroupItem> mGroupItems;
    private LayoutInflater mLayoutInflater;

    /**
     * 构造函数
     */
    public DoctorGroupAdapter(Context context) {
        this.mContext = context;
        mGroupItems = new ArrayList<GroupItem>();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * 保存数据到列表中
     */
    public void setDoctorGroup(ArrayList<GroupItem> group) {
        // Appends to the items already held instead of replacing them, then asks the list to
        // redraw.
        mGroupItems.addAll(group);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGroupItems != null ? mGroupItems.size() : 0;
    }

    @Override
    public GroupItem getItem(int i) {
        // Past the end this returns null; getView uses the result unchecked, so it relies on
        // positions within the count.
        return i < getCount() ? mGroupItems.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.task_doctor_group_item,
                            parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.group_text_view);
        TextView countView = (TextView)convertView.findViewById(R.id.group_count);

        GroupItem item = getItem(position);
        if (!TextUtils.isEmpty(item.groupName)) {
            textView.setText(item.groupName);
        }
        // The selected id must be non-null since equals is called on it; a non-matching row is set
        // unselected, so a recycled view drops an earlier selection.
        String selectedId = MethodUtils.getSelectedGroupId();
        boolean selected = selectedId.equals(item.groupId);
        textView.setSelected(selected);
        return convertView;
    }
}
