/*
 * Lists inbox conversations, one row per patient with avatar, name, age, a description line, a
 * time and an unread badge. setDataList replaces the data; each row's widgets are found once and
 * kept in a ViewHolder on the view, and binding copies a PatientProperty's fields into them,
 * loading the avatar through xUtils BitmapUtils.
 */
package com.baidu.bdg.rehab.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.data.PatientProperty;
import com.baidu.bdg.rehab.doctor.view.RoundedImageView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.util.ArrayList;
import java.util.List;

/**
 * 收信箱消息记录列表。
 */
public class InboxListAdapter extends BaseAdapter {

    private Context mContext;
    private List<PatientProperty> mDataList = new ArrayList<PatientProperty>();
    private BitmapUtils mBitmapUtils;
    private BitmapDisplayConfig mConfig;

    /**
     * 构造函数
     */
    public InboxListAdapter(Context ctx) {
        mContext = ctx;
        mBitmapUtils = new BitmapUtils(mContext);
        mConfig = new BitmapDisplayConfig();
        mConfig.setBitmapMaxSize(new BitmapSize(50, 50));
    }

    /**
     * 设置收信箱数据列表
     */
    public void setDataList(List<PatientProperty> dataList) {
        // The list is copied, and no redraw is triggered here, so notifyDataSetChanged has to
        // follow for the rows to update.
        mDataList.clear();
        mDataList.addAll(dataList);
    }

    @Override
    public int getCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public PatientProperty getItem(int i) {
        return i < getCount() ? mDataList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Inflating with the parent and false gives the row the parent's layout params without
            // attaching it, which the ListView does itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_list_item_layout, parent, false);
            holder = new ViewHolder();
            holder.mProfile = (RoundedImageView) convertView.findViewById(R.id.inbox_item_img);
            holder.mPatientName = (TextView) convertView.findViewById(R.id.inbox_item_patient_name);
            holder.mPatientAge = (TextView) convertView.findViewById(R.id.inbox_item_patient_age);
            holder.mMainTitle = (TextView) convertView.findViewById(R.id.inbox_item_title_view);
            holder.mTimeView = (TextView) convertView.findViewById(R.id.inbox_item_time);
            holder.mRedView = (TextView) convertView.findViewById(R.id.inbox_item_red_point);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PatientProperty property = getItem(position);
        if (property != null) {
            // Text fields are set only when non-empty, so a blank value leaves whatever text the
            // view already held.
            if (!TextUtils.isEmpty(property.name)) {
                holder.mPatientName.setText(property.name);
            }

            if (!TextUtils.isEmpty(property.age)){
                // Age gets the 岁 suffix, e.g. "35" shows as "35岁".
                holder.mPatientAge.setText(property.age + "岁");
            }

            if (!TextUtils.isEmpty(property.description)) {
                holder.mMainTitle.setText(property.description);
            }

            if (!TextUtils.isEmpty(property.time)) {
                holder.mTimeView.setText(property.time);
            }

            // Only a URL that URLUtil accepts is loaded; anything else, null included, falls back
            // to the default icon, which also replaces a picture left on a recycled view.
            if (URLUtil.isValidUrl(property.headPic)) {
                mBitmapUtils.display(holder.mProfile, property.headPic);
            } else {
                holder.mProfile.setImageResource(R.mipmap.default_icon);
            }

            // The badge is hidden when there is nothing new, so a recycled row doesn't keep an old
            // count.
            if (property.haveNews) {
                holder.mRedView.setVisibility(View.VISIBLE);
                holder.mRedView.setText(property.count);
            } else {
                holder.mRedView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Static, so it holds no reference to the adapter; it is stored as the row view's tag and read
     * back on reuse.
     */
    public static class ViewHolder {
        public RoundedImageView mProfile;
        public TextView mPatientName;
        public TextView mPatientAge;
        public TextView mMainTitle;
        public TextView mTimeView;
        public TextView mRedView;
    }
}
