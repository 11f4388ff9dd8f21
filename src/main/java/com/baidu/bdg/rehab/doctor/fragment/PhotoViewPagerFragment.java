/*
 * Shows a swipeable gallery of image URLs passed in the arguments under "data", opening at the
 * position given under "index". onAttach creates the BitmapUtils loader that the pager adapter
 * later uses to fill each page, a zoomable PhotoView, from its URL. onResume jumps to the start
 * page without animation once the pager exists.
 */
package com.baidu.bdg.rehab.doctor.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.view.MyViewPager;
import com.lidroid.xutils.BitmapUtils;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewPagerFragment extends BaseFragment {

    private String[] mUrlList;
    private MyViewPager mViewPager;
    private MyPagerAdapter mAdapter;
    private BitmapUtils bitmapUtils;
    /**
     * -1 means no start page; onResume moves the pager only for an index inside the URL array.
     */
    private int mIndex = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mUrlList = bundle.getStringArray("data");
        mIndex = bundle.getInt("index");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        bitmapUtils = new BitmapUtils(activity);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewPager =  (MyViewPager)inflater.inflate(R.layout.photo_view_layout, container, false);
        mAdapter = new MyPagerAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setScrollable(true);
        return mViewPager;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIndex != -1 && mUrlList != null && mIndex < mUrlList.length) {
            // This runs on every resume, so coming back to the fragment returns to the start page.
            mViewPager.setCurrentItem(mIndex, false);
        }
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText("查看");
    }

    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mUrlList != null ? mUrlList.length : 0;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each position gets a new view that destroyItem removes again; the view itself is the
            // key object, matched by identity in isViewFromObject.
            PhotoView imageView = new PhotoView(container.getContext());
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            bitmapUtils.display(imageView, mUrlList[position]);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
