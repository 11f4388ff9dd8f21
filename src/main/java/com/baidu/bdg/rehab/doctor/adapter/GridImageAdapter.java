/*
 * Feeds a grid of images from a list of path strings, each cell loaded through xUtils BitmapUtils.
 */
package com.baidu.bdg.rehab.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.baidu.bdg.rehab.doctor.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

/**
 * 病例记录中的图片网格
 */
public class GridImageAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Owned by the adapter; setImageList copies into it, so later changes to the caller's list do
     * not show until it is called again.
     */
    private ArrayList<String> mImageList = new ArrayList<String>();
    private BitmapUtils mBitmapUtils;

    public GridImageAdapter(Context context) {
        mContext = context;
        mBitmapUtils = new BitmapUtils(mContext);
    }

    /**
     * Copies the entries; a null list empties the grid.
     */
    public void setImageList(ArrayList<String> list) {
        mImageList.clear();
        if (list != null) {
            mImageList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mImageList.size();
    }

    @Override
    public Object getItem(int position) {
        return mImageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.layout_pic, null);
            // The tag stores the cell's ImageView so a recycled cell needs no second lookup.
            convertView.setTag(convertView.findViewById(R.id.imageview));
        }
        ImageView imageView = (ImageView) convertView.getTag();
        // BitmapUtils loads the string at this position into the cell, whether the cell is new or
        // recycled.
        mBitmapUtils.display(imageView, mImageList.get(position));
        return convertView;
    }

}
