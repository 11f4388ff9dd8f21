/*
 * Base for screens that share a custom action-bar layout. onCreate either installs
 * layout_actionbar and runs the setLeftView, setRightView and setTitle hooks, or requests a window
 * without a title when showActionBar returns false. Subclasses override the hooks and call super
 * first so the protected view fields are found before use. The hooks run inside super.onCreate,
 * before a subclass's setContentView. The left view finishes the activity, and a BitmapUtils is
 * created on first request.
 */
package com.baidu.bdg.rehab.doctor;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;

public class BaseActivity extends FragmentActivity {
    protected View mLeftView;
    protected  TextView mLeftText;
    protected TextView mTitle;
    protected ImageView mRightView;
    protected TextView mRightText;
    protected LinearLayout mRightLayout;
    protected ActionBar mActionBar;
    private View mSelfActionBar;
    public static BaseActivity thisActivity;
    public BitmapUtils mBitmapUtils;

    public BitmapUtils getBitmapUtils() {
        // Created on first call and reused for the rest of this activity's life.
        if (mBitmapUtils == null) {
            mBitmapUtils = new BitmapUtils(this);
        }
        return mBitmapUtils;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (showActionBar()) {
            setActionBar();
        } else {
            // requestWindowFeature must come before content is set, which holds because subclasses
            // call super.onCreate before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    protected void setLeftView() {
        mLeftView = findViewById(R.id.left);
        mLeftText= (TextView) findViewById(R.id.left_tv);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    protected void setRightView() {
        mRightLayout= (LinearLayout) findViewById(R.id.right_layout);
        mRightView = (ImageView) findViewById(R.id.right);
        mRightText = (TextView) findViewById(R.id.right_tv);
    }

    protected void setTitle() {
        mTitle = (TextView) findViewById(R.id.title);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setActionBar() {
        mActionBar = getActionBar();
        // Without an action bar the hooks never run, so mLeftView, mRightText and mTitle stay
        // null.
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setCustomView(R.layout.layout_actionbar);
            mActionBar.setDisplayShowCustomEnabled(true);
            setLeftView();
            setRightView();
            setTitle();
        }
    }

    protected boolean showActionBar() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 禁止显示默认标题栏的功能按钮
        return false;
    }

}
