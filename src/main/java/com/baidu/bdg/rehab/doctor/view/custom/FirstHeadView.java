/*
 * Builds the header once, then gets filled from outside through two calls in any order:
 * updateContent with the doctor's profile and setAdData with the banner's ads. Taps on the QR
 * entry go to the static thisFragment, and every other wired entry is routed through
 * FirstNavView.openEntry, which shares the screen mapping with the navigation bar. The banner is a
 * ViewPager whose inner adapter reads the mAds list directly, so that list is the one state shared
 * between setAdData and the pages.
 */
package com.baidu.bdg.rehab.doctor.view.custom;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.LearnActivity;
import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.data.AdData;
import com.baidu.bdg.rehab.doctor.data.NDocterInfo;
import com.baidu.bdg.rehab.doctor.fragment.TabWorkFragment;
import com.baidu.bdg.rehab.doctor.view.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Header of the work tab's list (first_headview_layout): the doctor's picture, name, title,
 * hospital and counts, the QR code entry, the navigation entries (opened through
 * FirstNavView.openEntry) and the banner of ads, each opening its link.
 */
public class FirstHeadView extends LinearLayout implements View.OnClickListener {

    /**
     * The work tab that shows this header; the QR entry calls its showTwoCode.
     */
    public static TabWorkFragment thisFragment;

    private RoundedImageView mHeadImage;
    private TextView mName;
    private View mAuthView;
    private TextView mTitle;
    private TextView mHospital;
    private TextView mPatientNum;
    private TextView mCaseNum;
    private ViewPager mSlider;
    /**
     * The adapter's only data; setAdData refills this same list in place instead of replacing it,
     * so the adapter never holds a stale list.
     */
    private ArrayList<AdData.Ad> mAds = new ArrayList<AdData.Ad>();
    private AdPagerAdapter mAdAdapter;

    public FirstHeadView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.first_headview_layout, this);
        mHeadImage = (RoundedImageView) findViewById(R.id.user_head_image);
        mName = (TextView) findViewById(R.id.user_name);
        mAuthView = findViewById(R.id.user_auth_image);
        mTitle = (TextView) findViewById(R.id.user_title);
        mHospital = (TextView) findViewById(R.id.hospital);
        mPatientNum = (TextView) findViewById(R.id.user_patient_num);
        mCaseNum = (TextView) findViewById(R.id.user_case_num);
        findViewById(R.id.user_two_code_code).setOnClickListener(this);
        findViewById(R.id.case_record).setOnClickListener(this);
        findViewById(R.id.audio_helper).setOnClickListener(this);
        findViewById(R.id.my_patient_view).setOnClickListener(this);
        findViewById(R.id.my_schedule_view).setOnClickListener(this);

        mSlider = (ViewPager) findViewById(R.id.slider);
        mAdAdapter = new AdPagerAdapter();
        mSlider.setAdapter(mAdAdapter);
    }

    @Override
    public void onClick(View v) {
        // Every id wired in the constructor other than the QR entry has a matching case in
        // openEntry; an id added there without a case is silently ignored.
        if (v.getId() == R.id.user_two_code_code) {
            thisFragment.showTwoCode();
        } else {
            FirstNavView.openEntry(getContext(), v.getId());
        }
    }

    /**
     * An empty or null headPic loads the bundled default icon directly; otherwise the URL loads
     * with that icon as the placeholder until the download ends.
     */
    public void updateContent(NDocterInfo.DocterInfo docterInfo) {
        if (TextUtils.isEmpty(docterInfo.headPic)) {
            Picasso.with(getContext()).load(R.mipmap.default_icon).into(mHeadImage);
        } else {
            Picasso.with(getContext()).load(docterInfo.headPic).placeholder(R.mipmap.default_icon).into(mHeadImage);
        }
        mName.setText(docterInfo.name);
        // Only the exact string "1" shows the certified badge; any other value, null included,
        // hides it, since "1".equals(null) is false.
        mAuthView.setVisibility("1".equals(docterInfo.certifyStatus) ? View.VISIBLE : View.GONE);
        mTitle.setText(docterInfo.titleName);
        mHospital.setText(docterInfo.hospitalName);
        mPatientNum.setText(getCount(docterInfo.patientCount));
        mCaseNum.setText(getCount(docterInfo.medicalCaseCount));
    }

    /**
     * Null or empty counts show as "0"; any other text is shown unchanged, so "12" stays "12" and
     * a non-numeric value is not checked.
     */
    private static String getCount(String count) {
        return TextUtils.isEmpty(count) ? "0" : count;
    }

    /**
     * Shows the ads' pictures in the banner; the banner is hidden when there are none.
     */
    public void setAdData(ArrayList<AdData.Ad> ads) {
        // A null argument behaves like an empty list: the old ads are dropped and the banner is
        // hidden.
        mAds.clear();
        if (ads != null) {
            mAds.addAll(ads);
        }
        // The adapter is told first, so the pager has rebuilt its pages from the new list before
        // it is shown again.
        mAdAdapter.notifyDataSetChanged();
        mSlider.setVisibility(mAds.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private class AdPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mAds.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new ImageView; the ad is captured as final so the click handler
            // keeps the ad of this page even after mAds is refilled.
            final AdData.Ad ad = mAds.get(position);
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // An ad without picUrl still gets a page and stays tappable, it just shows no picture.
            if (!TextUtils.isEmpty(ad.picUrl)) {
                Picasso.with(getContext()).load(ad.picUrl).into(imageView);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on an ad with no link does nothing.
                    if (!TextUtils.isEmpty(ad.link)) {
                        LearnActivity.show(getContext(), ad.link, ad.title, true);
                    }
                }
            });
            // The page must be added to the container here; the returned view is also the key that
            // destroyItem removes and isViewFromObject compares.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt when the ads change.
            return POSITION_NONE;
        }
    }
}
