/*
 * Shows the not-yet-activated patients of the selected group and lets the doctor remind them,
 * either one row at a time or all shown rows at once. Each resume reloads mDataList from the
 * server and copies it into mTempList. The adapter, row clicks and the remind-all button all read
 * mTempList. Typing starts a background scan of a copy of mDataList, and its matches replace
 * mTempList unless the box text has changed since. A reminder marks rows at once and then sends
 * their ids, and a failed send restores the rows' flags through unmark.
 */
package com.baidu.bdg.rehab.doctor.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.TerminalActivity;
import com.baidu.bdg.rehab.doctor.data.RemindList;
import com.baidu.bdg.rehab.doctor.data.RemindResult;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.AppUtils;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.view.RoundedImageView;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 未激活页面当前是搜索结果的从mTempList 所有内容的从mDataList
 * 
 */
public class ActivationFragment extends BaseFragment implements TextWatcher {

    private ListView mListView;
    private EditText mSearchView;
    private ArrayList<RemindList.Item> mDataList;
    /**
     * The adapter counts and draws these rows, and row clicks index into them, so list-view
     * positions are positions in this list.
     */
    private ArrayList<RemindList.Item> mTempList;
    private MyAdapter mAdapter;
    /**
     * Last trimmed, non-empty search text. The search task takes it as its key when it starts.
     */
    private String mOldQuery;
    private BitmapUtils mBitmapUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataList = new ArrayList<RemindList.Item>();
        mTempList = new ArrayList<RemindList.Item>();
        mBitmapUtils = new BitmapUtils(getActivity());
        // The lists and the adapter are built here, before createView, so the adapter exists when
        // the list view is wired to it.
        mAdapter = new MyAdapter(getActivity());
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activate_layout, container,
                false);
        mListView = (ListView) root.findViewById(R.id.patient_list_view);
        mSearchView = (EditText) root.findViewById(R.id.search_edit_view);
        // The fragment is its own watcher, so every edit of the search box reaches onTextChanged.
        mSearchView.addTextChangedListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The position comes from mTempList, the same list the adapter counts, so a tap on
                // a filtered row opens that row's item.
                RemindList.Item data = mTempList.get(position);
                Bundle bundle = new Bundle();
                // The item is passed as a Serializable under the key "data" to
                // RemindContentFragment, which TerminalActivity shows.
                bundle.putSerializable("data", data);
                TerminalActivity.showWithFragment(getActivity(),
                        RemindContentFragment.class, bundle);
            }
        });
        return root;
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        mTitle.setText(R.string.no_activated);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from a detail screen shows the server's current
        // list.
        getDataList();
    }

    @Override
    protected void setRightView() {
        super.setRightView();
        mRightTextView.setVisibility(View.VISIBLE);
        mRightTextView.setText(R.string.remind_all_activate);
        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> ids = new ArrayList<String>();
                // gid starts as the selected group and is overwritten by each shown item's
                // groupId, so the request carries the group of the last shown row. With no rows,
                // ids stays empty and gid stays the selected group.
                String gid = MethodUtils.getSelectedGroupId();
                int size = mTempList.size();
                for (int i = 0; i < size; i++) {
                    RemindList.Item data = mTempList.get(i);
                    // The flag is set on the item object itself. The lists hold references, so an
                    // item that is also in mDataList stays marked after the reset below.
                    data.isRemind = true;
                    ids.add(data.id);
                    gid = data.groupId;
                }
                remindPatient(ids, gid);
                // After reminding, any search result is dropped and the full list is shown again,
                // without recomputing flags.
                mTempList.clear();
                mTempList.addAll(mDataList);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text restores the full list, and no search task runs.
        if (TextUtils.isEmpty(s) || s.equals(mOldQuery)) {
            mTempList.clear();
            mTempList.addAll(mDataList);
            mAdapter.notifyDataSetChanged();
            return;
        }
        // Each new text starts its own task. A task whose text is outdated by the time it finishes
        // is dropped in onPostExecute.
        mOldQuery = s.toString().trim();
        new MyAsyncTask().execute(mOldQuery);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void getDataList() {
        NetworkProvider.getNoActivatedList(
                new NetworkCallbackListener<RemindList>() {
                    @Override
                    public void onSuccess(RemindList response) {
                        // A null or error reply leaves the current lists as they are, with no
                        // message.
                        if (response == null || response.error != 0) {
                            return;
                        }
                        mDataList.clear();
                        mDataList.addAll(response.data);
                        // The list version of notifyDataSetChanged replaces the shown rows and
                        // recomputes their flags, so an active search result is replaced by the
                        // full list.
                        notifyDataSetChanged(mDataList);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        Toast.makeText(getActivity(), errorMsg,
                                Toast.LENGTH_LONG).show();
                    }
                }, MethodUtils.getSelectedGroupId(), RemindList.class);
    }

    /**
     * Holds the row's views and is stored as the row's tag, so a recycled row finds its holder.
     */
    private class ViewHolder {
        public RoundedImageView mProfile;
        public TextView mNameView;
        public TextView mContextView;
        public TextView mButton;
    }

    private class MyAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        public MyAdapter(Context ctx) {
            mContext = ctx;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mTempList.size();
        }

        @Override
        public RemindList.Item getItem(int position) {
            // Out of range gives null, and getView then leaves the row's old content in place.
            return position < mTempList.size() ? mTempList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. The click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder viewholder;
            if (convertView == null) {
                viewholder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.activate_list_item_layout, parent, false);
                convertView.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }
            // The holder's fields are looked up again on every call, for recycled rows too.
            viewholder.mProfile = (RoundedImageView) convertView
                    .findViewById(R.id.active_profile);
            viewholder.mNameView = (TextView) convertView
                    .findViewById(R.id.active_item_name);
            viewholder.mContextView = (TextView) convertView
                    .findViewById(R.id.active_item_context);
            viewholder.mButton = (TextView) convertView
                    .findViewById(R.id.active_remind);
            final RemindList.Item data = getItem(position);
            if (data != null) {
                if (!TextUtils.isEmpty(data.user.cover)) {
                    mBitmapUtils.display(viewholder.mProfile, data.user.cover);
                } else {
                    // as a new row shows it: no picture over the grey
                    viewholder.mProfile.setImageDrawable(null);
                }
                // The name view shows the user's mobile.
                viewholder.mNameView.setText(data.user.mobile);
                // A reminded row's button is disabled, so the row cannot send twice until unmark
                // or a flag recompute clears the mark.
                viewholder.mButton.setEnabled(!data.isRemind);
                viewholder.mButton
                        .setText(data.isRemind ? getString(R.string.has_remind)
                                : getString(R.string.remind));
                viewholder.mButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row is marked before the request. A failed request reverts
                                // the mark through unmark.
                                data.isRemind = true;
                                ArrayList<String> ids = new ArrayList<String>();
                                ids.add(data.id);
                                // The item is also marked in mDataList so it stays reminded when
                                // the full list comes back. An index of -1 means it is not in that
                                // list.
                                int index = mDataList.indexOf(data);
                                if (index != -1) {
                                    mDataList.get(index).isRemind = true;
                                }
                                remindPatient(ids, data.groupId);
                                // This is the adapter's own no-argument refresh, which redraws the
                                // rows without recomputing flags, unlike the fragment's
                                // notifyDataSetChanged(list).
                                notifyDataSetChanged();
                            }
                        });
            }
            return convertView;
        }

    }

    /**
     * Sends one reminder request for all ids in group gid. The same ids list is what a failure
     * unmarks.
     */
    private void remindPatient(final List<String> ids, String gid) {
        NetworkProvider.remindPatientActive(
                new NetworkCallbackListener<RemindResult>() {
                    @Override
                    public void onSuccess(RemindResult response) {
                        // Any other answer than error 0 is a failure, as below.
                        if (response == null || response.error != 0) {
                            // A server error also goes through onFailure, so the rows are
                            // unmarked. A null reply adds an empty message to the failure text.
                            onFailure(response != null ? response.errorMessage : "");
                            return;
                        }
                        Toast.makeText(getActivity(),
                                getString(R.string.remind_success),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        unmark(ids);
                        Toast.makeText(getActivity(),
                                getString(R.string.remind_failed) + errorMsg,
                                Toast.LENGTH_LONG).show();
                    }
                }, gid, ids, RemindResult.class);
    }

    /**
     * A reminder that was not sent: its rows show what they showed before the tap (reminded only
     * when alertTime is today), so they can be reminded again.
     */
    private void unmark(List<String> ids) {
        // Only mDataList is walked. Shown rows that came from it are the same objects, so they
        // change too.
        for (RemindList.Item data : mDataList) {
            if (ids.contains(data.id)) {
                // Example: an item whose alertTime is today stays marked as reminded, and any
                // other item becomes remindable again.
                data.isRemind = AppUtils.isToday(data.alertTime);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private class MyAsyncTask extends AsyncTask<String, Void, Void> {

        /**
         * Matches of the scan. They are collected off the UI thread and shown only in
         * onPostExecute.
         */
        private List<RemindList.Item> mList;
        private List<RemindList.Item> mItems;
        private String mKey;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mList = new ArrayList<RemindList.Item>();
            // The scan reads its own copy, which a reload on the UI thread cannot change under it.
            mItems = new ArrayList<RemindList.Item>(mDataList);
            // mKey equals the value passed to execute, so onPostExecute compares the key that was
            // actually searched.
            mKey = mOldQuery;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Without a key the scan is skipped and mList stays empty.
            if (params == null || params.length == 0) {
                return null;
            }
            // The scan of the copy runs inside the fragment's monitor.
            synchronized (ActivationFragment.this) {
                String key = params[0];
                int size = mItems.size();

                for (int i = 0; i < size; i++) {
                    RemindList.Item data = mItems.get(i);
                    // Example: the key "ab" looks for "AB" inside each mobile, while digit keys
                    // are unchanged by upper-casing.
                    if (data.user.mobile.contains(key.toUpperCase())) {
                        mList.add(data);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread. It replaces the shown list with the matches and recomputes
            // their flags, unless the box no longer holds this search's text.
            if (!mKey.equals(mSearchView.getText().toString().trim())) {
                // Example: typing "13" and then "138" quickly; when the "13" task finishes, the
                // box holds "138", so its result is dropped.
                return;
            }
            notifyDataSetChanged(mList);
        }
    }

    /**
     * Replaces the shown rows with list, then sets each shown row's flag from its alertTime. A row
     * counts as reminded only when alertTime is today, so marks from earlier taps are overwritten.
     */
    private void notifyDataSetChanged(List<RemindList.Item> list) {
        mTempList.clear();
        mTempList.addAll(list);
        int size = mTempList.size();
        for (int i = 0; i < size; i++) {
            RemindList.Item data = mTempList.get(i);
            data.isRemind = AppUtils.isToday(data.alertTime);
        }
        mAdapter.notifyDataSetChanged();
    }
}
