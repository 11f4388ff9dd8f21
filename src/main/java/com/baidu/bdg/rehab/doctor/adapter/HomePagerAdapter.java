/*
 * Supplies the three home tabs to a ViewPager; the fragments are built once in the constructor and
 * held in an array indexed by WORK, TASK and CENTER.
 */
package com.baidu.bdg.rehab.doctor.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.baidu.bdg.rehab.doctor.fragment.BaseFragment;
import com.baidu.bdg.rehab.doctor.fragment.ChatFragment;
import com.baidu.bdg.rehab.doctor.fragment.TabMeFragment;
import com.baidu.bdg.rehab.doctor.fragment.TabWorkFragment;
import com.baidu.bdg.rehab.doctor.manager.GlobalManager;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;

/**
 * 首个页面的数据
 *
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    public static final int WORK = 0; //工作页面
    public static final int TASK = 1; //任务页面
    public static final int CENTER = 2; //个人中心

    private Context mContext;
    private Fragment[] mFragment;

    private static final int TAB_COUNT = 3;

    /**
     * 构造函数
     */
    public HomePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.mContext = context;
        mFragment = new Fragment[TAB_COUNT];
        mFragment[TASK] = new ChatFragment();
        mFragment[WORK] = new TabWorkFragment();
        mFragment[CENTER] = new TabMeFragment();
        // Stored on GlobalManager's shared instance; it is the same object this adapter returns
        // for WORK.
        GlobalManager.getShareManager().tabWorkFragment = (TabWorkFragment)mFragment[WORK];
    }

    @Override
    public Fragment getItem(int i) {
        // i must be 0 to 2; the same fragment object is returned on every call.
        return mFragment[i];
    }

    /**
     * Passes the current selected group id to each tab; every fragment in the array must extend
     * BaseFragment or the cast throws.
     */
    public void docotorGroupChange() {
        int count = getCount();
        for (int i=0;i<count;++i) {
            BaseFragment fragment = (BaseFragment)getItem(i);
            fragment.groupChange(MethodUtils.getSelectedGroupId());
        }
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }
}
