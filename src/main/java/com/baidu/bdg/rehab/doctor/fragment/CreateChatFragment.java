/*
 * Lets a doctor write a consultation text, attach up to four local pictures and submit them as a
 * new chat topic for the patient and group passed in the fragment arguments. createView builds the
 * text box and a picture grid whose adapter reads the shared mPicPaths list. Tapping the add cell
 * starts the media chooser with request code 1, and onActivityResult appends the returned paths
 * and refreshes the grid. The title bar's right-hand text button checks the text, sends it with
 * the ids and any picture paths through NetworkProvider, and shows a progress bar until the
 * callback hides it.
 */
package com.baidu.bdg.rehab.doctor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.view.photogallery.MediaChoseActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CreateChatFragment extends BaseFragment {
    private static final String LOG_TAG = "CreateChatFragment";

    /**
     * Argument keys read in onCreate; a caller puts the patient and group ids under these keys.
     */
    public static String PATIENT_ID_KEY = "patient_id";
    public static String GROUP_ID_KEY = "group_id";

    private EditText mEdit;
    private String mPatientID;
    private String mGroupID;
    private ProgressBar mProgress;

    GridView mGridView;
    PicsGridViewAdapter mAdapter;
    /**
     * Local file paths of the chosen pictures, in the order they were picked; null until the
     * chooser first returns, and passed as it stands, null included, to the topic request.
     */
    ArrayList<String> mPicPaths;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both ids stay null and are still passed to the request on submit.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPatientID = bundle.getString(PATIENT_ID_KEY);
            mGroupID = bundle.getString(GROUP_ID_KEY);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_createchat, container, false);
        mEdit = (EditText)view.findViewById(R.id.edit);
        mGridView = (GridView)view.findViewById(R.id.gridview);
        mAdapter = new PicsGridViewAdapter();
        mGridView.setAdapter(mAdapter);
        mProgress = (ProgressBar)view.findViewById(R.id.progress);
        return view;
    }

    @Override
    protected void setRightView() {
        super.setRightView();
        mRightTextView.setVisibility(View.VISIBLE);
        mRightTextView.setText("提交");
        mRightTextView.setClickable(true);
        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is refused; text made only of spaces passes this check.
                if (mEdit.getText().toString().isEmpty()) {
                    MethodUtils.showToast("咨询内容不能为空！", true);
                    return;
                }

                NetworkProvider.createChatTopic(new NetworkCallbackListener<ErrorInfo>() {
                    @Override
                    public void onSuccess(ErrorInfo response) {
                        mProgress.setVisibility(View.GONE);
                        // Only error 0 made the topic; a refused one keeps the form to try again.
                        if (response != null && response.error == 0) {
                            getActivity().finish();
                        } else {
                            MethodUtils.showToast("创建话题失败", false);
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        Log.e(LOG_TAG, errorMsg);
                        mProgress.setVisibility(View.GONE);
                        MethodUtils.showToast("创建话题失败", false);
                    }
                }, mEdit.getText().toString(), mPatientID, mGroupID, mPicPaths, ErrorInfo.class);
                // The bar is shown once the request has been issued, and hidden when it is
                // answered; a topic that was made also closes the hosting activity.
                mProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText("病情描述");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves the list unchanged; any other result code is handled as a
        // pick.
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        switch (requestCode) {
            case 1:
                if (mPicPaths == null) {
                    mPicPaths = new ArrayList<String>();
                }
                // Paths are appended to those already chosen. The chooser was asked for at most
                // the remaining slots, so with 1 picture chosen it may return up to 3, giving 4.
                mPicPaths.addAll(data.getStringArrayListExtra("data"));
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    private class PicsGridViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        /**
         * With 4 pictures the add cell is no longer counted, see getCount.
         */
        private static final int MAX_PICS_COUNT = 4;

        private class ViewHolder {
            public ImageView imageView;
        }

        public PicsGridViewAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // One extra cell for the "add picture" button until the limit is reached
            if (mPicPaths == null) {
                return 1;
            } else if (mPicPaths.size() < MAX_PICS_COUNT) {
                // For example, 2 pictures give 3 cells: positions 0 and 1 show pictures and 2 is
                // the add cell; at 4 the count stays 4.
                return mPicPaths.size() + 1;
            } else {
                return mPicPaths.size();
            }
        }

        /**
         * getView reads mPicPaths by position directly, so no item object or id is provided here.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Positions below the list size show a picture; the one after them, present only while
            // under the limit, is the add cell. Each call inflates a fresh view and does not use
            // convertView.
            if (mPicPaths != null && position < mPicPaths.size()) {
                view =  mInflater.inflate(R.layout.layout_pic, null);
                ViewHolder holder = new ViewHolder();
                holder.imageView = (ImageView)view.findViewById(R.id.imageview);
                view.setTag(holder);
                // The path is turned into a file URI and decoded to a 70dp square, center-cropped,
                // so thumbnails stay small.
                Picasso.with(getActivity()).load("file://" + mPicPaths.get(position)).resize(MethodUtils.dip2px(70), MethodUtils.dip2px(70)).centerCrop().into(holder.imageView);
            } else {
                view =  mInflater.inflate(R.layout.layout_add_pic, null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), MediaChoseActivity.class);
                        intent.putExtra("chose_mode", 1);
                        // Remaining slots, e.g. 4 - 3 chosen = 1, so the chooser allows one more
                        // pick.
                        int maxCount = MAX_PICS_COUNT;
                        if (mPicPaths != null) {
                            maxCount = maxCount - mPicPaths.size();
                        }
                        intent.putExtra("max_chose_count", maxCount);
                        // Started from the fragment so that its own onActivityResult receives code
                        // 1.
                        CreateChatFragment.this.startActivityForResult(intent, 1);
                    }
                });
                // The add cell is given the same 70dp square as the thumbnails.
                view.setLayoutParams(new AbsListView.LayoutParams(MethodUtils.dip2px(70), MethodUtils.dip2px(70)));
            }
            return view;
        }
    }
}
