/*
 * Feeds an expandable list with patients grouped under section labels by splitting one flat
 * patient list with a parallel list of start offsets, one offset per label. setListCollection
 * replaces labels, offsets and patients together and then notifies the list. Each group's children
 * run from its offset up to the next group's offset, or to the end of the list for the last group.
 * Group rows show the label and the child count. Child rows show the photo, name, age, sex,
 * disease and time of one patient.
 */
package com.baidu.bdg.rehab.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.data.PatientProperty;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.view.RoundedImageView;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class PatientDepartmentAdapter extends BaseExpandableListAdapter {
    protected static final int TYPE_INDEX = 0;
    protected static final int TYPE_ITEM = 1;

    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * Patients in display order; each group's children are a contiguous slice of this list.
     */
    protected List<PatientProperty> mDataList = new ArrayList<PatientProperty>();
    protected List<String> mAlpList = new ArrayList<String>();
    /**
     * Start index in mDataList of each group, kept parallel to mAlpList so entry i belongs to
     * label i.
     */
    protected List<Integer> mSectionIndex = new ArrayList<Integer>();

    protected BitmapUtils mBitmapUtils;
    protected boolean isSelectPatient;

    /**
     * Only the patients are filled here; labels and offsets stay empty, so getGroupCount is 0
     * until setListCollection runs.
     */
    public PatientDepartmentAdapter(Context context, ArrayList<PatientProperty> data) {
        mDataList.addAll(data);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mBitmapUtils = new BitmapUtils(mContext);
    }

    public PatientDepartmentAdapter(Context context, ArrayList<PatientProperty> data,
            boolean isSelectPatient) {
        mDataList.addAll(data);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mBitmapUtils = new BitmapUtils(mContext);
        this.isSelectPatient = isSelectPatient;
    }

    /**
     * All three lists are copied rather than kept, so the caller can change its own lists
     * afterwards without touching the adapter.
     */
    public void setListCollection(List<PatientProperty> list, List<String> alplist,
            List<Integer> sectionIndex) {
        mAlpList.clear();
        mAlpList.addAll(alplist);
        mSectionIndex.clear();
        mSectionIndex.addAll(sectionIndex);
        mDataList.clear();
        mDataList.addAll(list);
        notifyDataSetChanged();
    }

    public Object[] getSections() {
        return mAlpList != null ? mAlpList.toArray() : new Object[0];
    }

    public int getPositionForSection(int sectionIndex) {
        // Throws IndexOutOfBoundsException for a section that has no offset.
        return mSectionIndex.get(sectionIndex);
    }

    public int getSectionForPosition(int position) {
        // Gives -1 unless the position is exactly the first entry of some group.
        return mSectionIndex.indexOf(position);
    }

    @Override
    public int getGroupCount() {
        return mAlpList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        // With no offsets every group reports zero children, and an offset that does not ascend
        // also yields zero.
        if (mSectionIndex.size() != 0) {
            int posStart = mSectionIndex.get(groupPosition);
            int posEnd = mDataList.size();
            if (groupPosition + 1 < mSectionIndex.size()) {
                posEnd = mSectionIndex.get(groupPosition + 1);
            }
            int diff = posEnd - posStart;
            if (diff > 0) {
                count = diff;
            }
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        String label = null;
        try {
            label = mAlpList.get(groupPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return label;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // This lookup sits outside the try, so a bad group index throws; only a bad child index is
        // caught and returns null.
        int posStart = this.getPositionForSection(groupPosition);
        int pos = posStart + childPosition;
        PatientProperty patient = null;
        try {
            patient = mDataList.get(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return patient;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position inside the group, so the same id appears in every group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        View view = convertView;
        // A new row is inflated when there is nothing to recycle or the recycled view is not a
        // TextView.
        if (view == null || !(view instanceof TextView)) {
            view = mInflater.inflate(R.layout.layout_patient_group_textview, parent, false);
        }

        TextView label = (TextView) view.findViewById(R.id.simple_text_view);
        label.setText(mAlpList.get(groupPosition));
        TextView countLabel = (TextView) view.findViewById(R.id.doctor_patient_num);
        // The count shown is the same slice length that getChildrenCount computes.
        countLabel.setText(String.valueOf(getChildrenCount(groupPosition)));

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        PatientProperty data = (PatientProperty) getChild(groupPosition, childPosition);
        ViewHolder holder = null;
        View view = convertView;
        // A recycled RelativeLayout already carries its ViewHolder as its tag, so the findViewById
        // lookups are skipped.
        if (view != null && view instanceof RelativeLayout) {
            holder = (ViewHolder) view.getTag();
        } else {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.patient_list_item_department, parent, false);
            holder.mProfile = (RoundedImageView) view.findViewById(R.id.patient_profile);
            holder.mNameText = (TextView) view.findViewById(R.id.name);
            holder.mAgeText = (TextView) view.findViewById(R.id.age);
            holder.mSexText = (TextView) view.findViewById(R.id.sex);
            holder.mDiseaseText = (TextView) view.findViewById(R.id.disease);
            holder.mTimeText = (TextView) view.findViewById(R.id.time);
            holder.mLabel = (TextView) view.findViewById(R.id.simple_text_view);

            view.setTag(holder);
        }

        // A null or empty picture URL shows the bundled default icon instead of loading through
        // BitmapUtils.
        if (!TextUtils.isEmpty(data.headPic)) {
            mBitmapUtils.display(holder.mProfile, data.headPic);
        } else {
            holder.mProfile.setImageResource(R.mipmap.default_icon);
        }
        holder.mNameText.setText(data.name);
        // The age is followed by the Chinese unit for years.
        holder.mAgeText.setText(data.age + "岁");
        String sex = MethodUtils.getDispSex(data.sex);
        holder.mSexText.setText(sex);
        holder.mDiseaseText.setText(data.disease);
        holder.mTimeText.setText(MethodUtils.getTimeFromTs(data.connCreateAt));

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    protected class ViewHolder {
        public RoundedImageView mProfile;
        public TextView mNameText;
        public TextView mAgeText;
        public TextView mSexText;
        public TextView mDiseaseText;
        public TextView mTimeText;
        public TextView mLabel;
    }
}
