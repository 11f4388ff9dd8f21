/*
 * Shows patients with one row layout for every position, where a section-head row shows its letter
 * on a label inside the row instead of as a separate header view. Data arrives through
 * setListCollection as three matching lists: patient rows, section letters and the position where
 * each section starts. getView checks getItemViewType and getSectionForPosition against those
 * lists to decide the label, and isEnabled stops taps on rows flagged isIndex. The first row also
 * gets a border view added at the top.
 */
package com.baidu.bdg.rehab.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.data.PatientProperty;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class PatientAdapter extends PatientDateAdapter {

    public PatientAdapter(Context context, ArrayList<PatientProperty> dataList) {
        super(context, dataList);
    }

    @Override
    public void setListCollection(List<PatientProperty> data, List<String> alplist, List<Integer> index) {
        // All three lists are replaced before the one notifyDataSetChanged, so the list never
        // redraws with letters from one load and positions from another; alplist entry i must be
        // the letter of the section starting at index entry i.
        mAlpList.clear();
        mAlpList.addAll(alplist);
        mSectionIndex.clear();
        mSectionIndex.addAll(index);
        mDataList.clear();
        mDataList.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public PatientProperty getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PatientProperty data = getItem(position);
        final int type = getItemViewType(position);
        final ViewHolder viewHolder;
        // A recycled view that is not a RelativeLayout is not reused as a patient row; a new one
        // is inflated instead.
        if (convertView == null || !(convertView instanceof RelativeLayout)) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.patient_list_item_layout, parent, false);
            viewHolder.mProfile = (RoundedImageView) convertView.findViewById(R.id.patient_profile);
            viewHolder.mNameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.mAgeText = (TextView) convertView.findViewById(R.id.age);
            viewHolder.mSexText = (TextView) convertView.findViewById(R.id.sex);
            viewHolder.mDiseaseText = (TextView) convertView.findViewById(R.id.disease);
            viewHolder.mTimeText = (TextView) convertView.findViewById(R.id.time);
            viewHolder.mLabel = (TextView) convertView.findViewById(R.id.simple_text_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (!TextUtils.isEmpty(data.headPic)) {
            mBitmapUtils.display(viewHolder.mProfile, data.headPic);
        } else {
            viewHolder.mProfile.setImageResource(R.mipmap.default_icon);
        }
        viewHolder.mNameText.setText(data.name);
        viewHolder.mAgeText.setText(data.age + "岁");
        final String dispSex = MethodUtils.getDispSex(data.sex);
        viewHolder.mSexText.setText(dispSex);
        viewHolder.mDiseaseText.setText(data.disease);
        viewHolder.mTimeText.setText(MethodUtils.getTimeFromTs(data.connCreateAt));
        // E.g. with letters [A, B] and positions [0, 3], row 3 is TYPE_INDEX,
        // getSectionForPosition(3) is 1, so its label reads B while rows 1, 2 and 4 hide the
        // label.
        if (type == TYPE_INDEX) {
            int sectionIndex = getSectionForPosition(position);
            viewHolder.mLabel.setText(mAlpList.get(sectionIndex));
            viewHolder.mLabel.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mLabel.setVisibility(View.GONE);
        }
        // A row gets the border once and shows it only while it is the first row.
        if (position == 0 && viewHolder.mBorder == null) {
            viewHolder.mBorder = mInflater.inflate(R.layout.border, null);
            ((ViewGroup) convertView).addView(viewHolder.mBorder, 0);
        }
        if (viewHolder.mBorder != null) {
            viewHolder.mBorder.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // getItem gives null past the end and such positions stay enabled; rows flagged isIndex
        // cannot be tapped.
        PatientProperty data = getItem(position);
        return (data == null || !data.isIndex);
    }

    @Override
    public Object[] getSections() {
        if (mAlpList != null) {
            return mAlpList.toArray();
        }
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // sectionIndex must lie within the loaded sections, otherwise List.get throws
        // IndexOutOfBoundsException.
        return mSectionIndex.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Gives -1 for a position that does not start a section; getView calls it only for
        // TYPE_INDEX rows, whose positions are always in the list.
        return mSectionIndex.indexOf(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

}
