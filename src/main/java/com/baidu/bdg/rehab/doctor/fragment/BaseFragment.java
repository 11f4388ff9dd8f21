/*
 * Base for screens that wrap a subclass's content in a white full-screen frame, optionally under a
 * shared title bar, with a hidden progress overlay on top. onCreateView inflates the title bar and
 * runs the left, right and title hooks, then asks the subclass for its content through createView.
 * Subclasses override the hooks and call super first to get the bound views. They use finish to
 * leave the screen.
 */
package com.baidu.bdg.rehab.doctor.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.TerminalActivity;

public abstract class BaseFragment extends Fragment {

    public static int FRAGEMENT_POSITION_INVALID = -1;

    protected TextView mTitle;

    protected LinearLayout mTitleLeftLayout;
    protected ImageView mLeftView;
    protected TextView mLeftTextView;

    protected LinearLayout mTitleRightLayout;
    protected ImageView mRightView;
    protected TextView mRightTextView;

    protected ImageView mTitleRightVeiw;

    protected FrameLayout mProgressLayout;
    protected View mTitleBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Children of this FrameLayout stack on one another, so the progress layout added last
        // draws over everything else.
        FrameLayout mainLayout = new FrameLayout(getActivity());
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundColor(Color.WHITE);

        // Inflated before either branch, so the overlay exists whether or not there is a title
        // bar.
        mProgressLayout = (FrameLayout) inflater.inflate(R.layout.base_progress_bar, null);
        setProgressLayout();

        // Without a title bar, mTitleBar and the title views stay null, none of the title hooks
        // run, and the content goes straight into the frame.
        if (showTitleBar()) {
            LinearLayout content = new LinearLayout(getActivity());
            LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            content.setLayoutParams(contentLayoutParams);
            content.setOrientation(LinearLayout.VERTICAL);

            // Inflated before the hooks because each hook finds its views inside it.
            mTitleBar = inflater.inflate(R.layout.layout_actionbar, null);
            // These hooks run before createView, so views a subclass makes in createView don't
            // exist yet inside them.
            setLeftView();
            setRightView();
            setTitle();
            content.addView(mTitleBar);

            View view = createView(inflater, container, savedInstanceState);
            // A MATCH_PARENT height in this vertical layout gives the content all the space left
            // under the title bar.
            content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            mainLayout.addView(content);
        } else {
            View view = createView(inflater, container, savedInstanceState);
            mainLayout.addView(view);
        }

        // Added last so it sits on top of the content when it is shown.
        mainLayout.addView(mProgressLayout);

        return mainLayout;
    }

    abstract public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);


    /**
     * Hidden by default; a subclass can override this to show or style the overlay.
     */
    protected void setProgressLayout() {
        mProgressLayout.setVisibility(View.GONE);
    }

    protected void setLeftView() {
        mTitleLeftLayout = (LinearLayout) mTitleBar.findViewById(R.id.left_layout);
        mLeftView = (ImageView) mTitleBar.findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLeftTextView = (TextView) mTitleBar.findViewById(R.id.left_tv);
        // Hidden by default; a subclass that needs this text shows it after calling super.
        mLeftTextView.setVisibility(View.GONE);
    }

    protected void setRightView() {
        mTitleRightLayout = (LinearLayout) mTitleBar.findViewById(R.id.right_layout);
        mRightView = (ImageView) mTitleBar.findViewById(R.id.right);
        mRightTextView = (TextView) mTitleBar.findViewById(R.id.right_tv);
        mRightTextView.setVisibility(View.GONE);
    }

    protected void setTitle() {
        mTitle = (TextView) mTitleBar.findViewById(R.id.title);
        mTitleRightVeiw = (ImageView) mTitleBar.findViewById(R.id.title_right_view);
    }

    public boolean showTitleBar() {
        return true;
    }

    public void groupChange(String groupId) {
    }

    /**
     * Inside TerminalActivity only the top fragment is removed; in any other host the whole
     * activity closes.
     */
    public void finish() {
        Activity act = getActivity();
        if (act instanceof TerminalActivity) {
            ((TerminalActivity) act).popFragment();
        } else {
            act.finish();
        }
    }
}
