/*
 * Shows a swipeable first-run guide built from a fixed image list and ends it from a button on the
 * last page. onCreate inflates every page up front into mPageViews, and the inner adapter only
 * attaches and detaches those same views as the ViewPager asks, so pages are never rebuilt. A
 * page-change listener keeps the dot row in step with the selected page, and the enter button
 * stores the guide flag before moving on to login.
 */
package com.baidu.bdg.rehab.doctor;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.bdg.rehab.doctor.data.Constant;
import com.baidu.bdg.rehab.doctor.util.ActivityUtil;
import com.baidu.bdg.rehab.doctor.util.ValueStorage;

import java.util.ArrayList;

/**
 * First-run guide, opened by SplashActivity while the guide flag is not stored. The last page's
 * button stores the flag, so the next launch skips the guide, and opens LoginActivity.
 */
public class GuideActivity extends BaseActivity {
    /**
     * One page each; the last one is the enter page. dot_layout holds one dot per page.
     */
    private static final int[] GUIDE_IMAGES = {
            R.mipmap.home_page_one, R.mipmap.home_page_two, R.mipmap.home_page_three
    };

    private ViewPager mViewPager;
    private LinearLayout mDotLayout;
    /**
     * Filled once in onCreate, in GUIDE_IMAGES order; the adapter's count and positions come
     * straight from this list.
     */
    private ArrayList<View> mPageViews = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mDotLayout = (LinearLayout) findViewById(R.id.dot_layout);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < GUIDE_IMAGES.length; i++) {
            View page;
            // The page at the last index gets the enter layout and its click handler; with three
            // images that is index 2, so pages 0 and 1 use the plain layout.
            if (i == GUIDE_IMAGES.length - 1) {
                page = inflater.inflate(R.layout.fragment_guide_enter, null);
                page.findViewById(R.id.click_enter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enter();
                    }
                });
            } else {
                page = inflater.inflate(R.layout.fragment_guide, null);
            }
            // Both layouts must contain guide_img, since every page sets its picture through that
            // id.
            ImageView imageView = (ImageView) page.findViewById(R.id.guide_img);
            imageView.setImageResource(GUIDE_IMAGES[i]);
            mPageViews.add(page);
        }

        mViewPager.setAdapter(new GuidePagerAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }
        });
        // Setting the adapter does not call onPageSelected for the first page, so the initial dot
        // is selected by hand.
        updateDots(0);
    }

    @Override
    protected boolean showActionBar() {
        return false;
    }

    private void updateDots(int position) {
        // Walks the dots already in dot_layout; none are added here, so a page without a matching
        // child simply shows no selected dot.
        for (int i = 0; i < mDotLayout.getChildCount(); i++) {
            mDotLayout.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Stores the key that SplashActivity reads, then replaces this screen with the login.
     */
    private void enter() {
        ValueStorage.put(Constant.V_1_0_0_GUIDE, true);
        ActivityUtil.showActivity(this, LoginActivity.class, true);
    }

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the prebuilt view as its own key object, which is why isViewFromObject can
            // compare by identity and destroyItem can cast it back to a View.
            View page = mPageViews.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
