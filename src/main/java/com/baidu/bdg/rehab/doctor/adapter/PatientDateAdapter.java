/*
 * Backs an alphabetical patient list with a fast-scroll index: positions listed in mSectionIndex
 * render as a plain letter header, and every other position as a patient row with photo, name,
 * age, sex, disease and time. setListCollection replaces rows, section letters and section start
 * positions together, and the SectionIndexer methods translate between section numbers and
 * positions through those same lists. getItemViewType drives both the layout choice in getView and
 * the recycle pools that getViewTypeCount sizes at two. Subclasses share the protected lists,
 * inflater, bitmap loader and ViewHolder.
 */
package com.baidu.bdg.rehab.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.data.PatientProperty;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.view.RoundedImageView;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class PatientDateAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * View type of a section header row; TYPE_ITEM marks patient rows.
     */
    protected static final int TYPE_INDEX = 0;

    protected static final int TYPE_ITEM = 1;

    /**
     * Rows in display order with header rows included, so the positions in mSectionIndex index
     * into this list too.
     */
    protected List<PatientProperty> mDataList = new ArrayList<>();

    protected Context mContext;

    protected BitmapUtils mBitmapUtils;

    protected LayoutInflater mInflater;

    /**
     * Section letters; entry i names the section whose first position is entry i of mSectionIndex.
     */
    protected List<String> mAlpList = new ArrayList<>();

    /**
     * Start position of each section in section order; a position found here is drawn as a header
     * row.
     */
    protected List<Integer> mSectionIndex = new ArrayList<>();

    /**
     * False unless the three-argument constructor is given true.
     */
    protected boolean isSelectPatient;

    /**
     * The rows are copied into the adapter's own list, so later changes to dataList are not seen;
     * the section lists start empty, so every row is a patient row until setListCollection runs.
     */
    public PatientDateAdapter(Context context, ArrayList<PatientProperty> dataList) {
        this.mDataList.addAll(dataList);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mBitmapUtils = new BitmapUtils(mContext);
    }

    public PatientDateAdapter(Context context, ArrayList<PatientProperty> dataList, boolean isSelectPatient) {
        this.mDataList.addAll(dataList);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mBitmapUtils = new BitmapUtils(mContext);
        this.isSelectPatient = isSelectPatient;
    }

    public void setListCollection(List<PatientProperty> data, List<String> alplist, List<Integer> index) {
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
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public PatientProperty getItem(int position) {
        // A position at or past the end gives null instead of throwing.
        return (position < getCount()) ? mDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // E.g. with section positions [0, 3], position 3 is TYPE_INDEX and position 4 is
        // TYPE_ITEM; contains scans the whole list on each call.
        return mSectionIndex.contains(position) ? TYPE_INDEX : TYPE_ITEM;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        PatientProperty data = getItem(position);
        if (type == TYPE_INDEX) {
            // A recycled patient row cannot serve as a header, so a new TextView layout is
            // inflated; the header text comes from the row's firstLetter, not from mAlpList.
            if (convertView == null || !(convertView instanceof TextView)) {
                convertView = mInflater.inflate(R.layout.simple_text_view_layout, parent, false);
            }
            TextView textview = (TextView) convertView.findViewById(R.id.simple_text_view);
            textview.setText(data.firstLetter);
        } else {
            final ViewHolder viewHolder;
            if (convertView == null || !(convertView instanceof RelativeLayout)) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.patient_list_item_include, parent, false);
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

            // An empty headPic sets the default icon, replacing whatever photo the recycled row
            // last showed.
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

        }
        return convertView;

    }


    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Object[] getSections() {
        // The section objects are the letter strings themselves, which the fast-scroll overlay
        // shows through toString.
        if (mAlpList != null) {
            return mAlpList.toArray();
        }
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mSectionIndex.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Only exact start positions match, so any position inside a section gives -1.
        return mSectionIndex.indexOf(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Child views of a patient row, cached as its tag; mLabel is the in-row letter label that
     * PatientAdapter fills.
     */
    protected class ViewHolder {

        public RoundedImageView mProfile;

        public TextView mLabel;

        public TextView mNameText;

        public TextView mAgeText;

        public TextView mSexText;

        public TextView mDiseaseText;

        public TextView mTimeText;

        /** The line above the first row (PatientAdapter), added to a row once. */
        public View mBorder;

    }

}
