/*
 * Shows the IM inbox as a list of patients and opens a conversation when a row is tapped.
 * loadInbox runs on resume, when the tab becomes visible, on inbox changes and on pull-to-refresh.
 * It joins the entries' peer ids, asks the server for those patients, matches each entry to its
 * patient and passes rows plus conversation ids to showRows. mConversationIds and the adapter's
 * list are always replaced together, so a row position selects both its patient and its
 * conversation. The fragment listens to the inbox only from loadInbox until onPause.
 */
package com.baidu.bdg.rehab.doctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.bdg.rehab.doctor.ConversationActivity;
import com.baidu.bdg.rehab.doctor.MainActivity;
import com.baidu.bdg.rehab.doctor.R;
import com.baidu.bdg.rehab.doctor.TerminalActivity;
import com.baidu.bdg.rehab.doctor.adapter.InboxListAdapter;
import com.baidu.bdg.rehab.doctor.data.ChatMsgEntity;
import com.baidu.bdg.rehab.doctor.data.PatientMsgList;
import com.baidu.bdg.rehab.doctor.data.PatientProperty;
import com.baidu.bdg.rehab.doctor.manager.AccountManager;
import com.baidu.bdg.rehab.doctor.network.NetworkCallbackListener;
import com.baidu.bdg.rehab.doctor.network.NetworkProvider;
import com.baidu.bdg.rehab.doctor.util.AppUtils;
import com.baidu.bdg.rehab.doctor.util.MessageUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.imc.IMPlusSDK;
import com.baidu.imc.client.IMInbox;
import com.baidu.imc.impl.im.message.BDHiIMMessage;
import com.baidu.imc.listener.IMInboxListener;
import com.baidu.imc.message.IMInboxEntry;
import com.baidu.imc.type.UserStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat tab: the IM inbox shown as the patients' rows. The inbox entries' peer ids are the
 * patients' passport ids; a row shows the unread count and the last message, and opens the
 * conversation. The title shows the signed-in doctor.
 */
public class ChatFragment extends BaseFragment implements IMInboxListener {

    /**
     * Static handle to the most recently created instance. It is assigned in createView and not
     * cleared anywhere in this class.
     */
    public static ChatFragment thisFragment = null;

    private ListView mListView;
    private View mNoConversationView;
    private SwipeRefreshLayout mRefreshLayout;
    private InboxListAdapter mAdapter;
    /**
     * The inbox this fragment is registered on as listener. It is null before the first loadInbox
     * and after onPause, and loadInbox compares it by identity.
     */
    private IMInbox mInbox;
    /**
     * Conversation ids in the order of the adapter's rows.
     */
    private List<String> mConversationIds = new ArrayList<String>();

    public ChatFragment() {
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned on every view creation, so after the view is recreated it points at the new
        // instance.
        thisFragment = this;
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        mListView = (ListView) view.findViewById(R.id.listview);
        mNoConversationView = view.findViewById(R.id.no_conversation);
        mAdapter = new InboxListAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes both the adapter and mConversationIds, which showRows keeps
                // in step.
                openConversation(position);
            }
        });
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.rotate_header_list_view_frame);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, the refresh offers to connect the chat service again.
                if (IMPlusSDK.getImpClient().getCurrentUserStatus() != UserStatus.ONLINE) {
                    // The spinner is stopped here because no load will run to stop it.
                    mRefreshLayout.setRefreshing(false);
                    AppUtils.showEroDialog(getString(R.string.hi_offline_notice), getActivity());
                } else {
                    // loadInbox stops the spinner on the empty-inbox shortcut and in both request
                    // callbacks.
                    loadInbox();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the listener again after onPause dropped it, and shows entries that arrived
        // while paused.
        loadInbox();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering stops onInboxChanged from reloading while paused. Clearing mInbox makes
        // the identity check in loadInbox see a change, so the next load registers again.
        if (mInbox != null) {
            mInbox.setIMInboxListener(null);
            mInbox = null;
        }
    }

    /**
     * Reloads when the tab is switched to, so the counts are current.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before createView. A null adapter means the views are not built yet,
        // and onResume will load instead.
        if (isVisibleToUser && mAdapter != null) {
            loadInbox();
        }
    }

    @Override
    public void onInboxChanged() {
        // Every inbox change triggers a full reload, including a server request.
        loadInbox();
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        // Falls back to the tab name while the doctor info is not loaded or has no name.
        if (AccountManager.shareManager().docterInfo != null
                && !TextUtils.isEmpty(AccountManager.shareManager().docterInfo.name)) {
            mTitle.setText(AccountManager.shareManager().docterInfo.name);
        } else {
            mTitle.setText(R.string.tab_chat);
        }
        // This is the task page: a tap on the title drops down MainActivity's group chooser.
        mTitleRightVeiw.setImageResource(R.mipmap.title_down_arrow);
        mTitleRightVeiw.setVisibility(View.VISIBLE);
        // The cast requires the fragment to be hosted by MainActivity.
        mTitleBar.findViewById(R.id.layout_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showDoctorGroup(v);
            }
        });
    }

    /**
     * The task page's entries: on the left the patients invited by phone who have not activated
     * yet, on the right the batch add by phone.
     */
    @Override
    protected void setLeftView() {
        super.setLeftView();
        // The icon slot is hidden so the text entry takes its place.
        mLeftView.setVisibility(View.GONE);
        mLeftTextView.setVisibility(View.VISIBLE);
        mLeftTextView.setText(R.string.no_activated);
        mLeftTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TerminalActivity.showWithFragment(getActivity(), ActivationFragment.class, null);
            }
        });
    }

    @Override
    protected void setRightView() {
        super.setRightView();
        mRightTextView.setVisibility(View.VISIBLE);
        mRightTextView.setText(R.string.add_patient);
        mRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TerminalActivity.showWithFragment(getActivity(), AddPatientFragment.class, null);
            }
        });
    }

    /**
     * Takes the inbox of the user signed in now (the listener follows it), then asks the server
     * for the patients behind its entries.
     */
    private void loadInbox() {
        IMInbox inbox = IMPlusSDK.getImpClient().getIMInbox();
        // The listener is moved only when the client hands back a different inbox object, or when
        // onPause cleared mInbox. Repeated loads therefore do not register again.
        if (inbox != mInbox) {
            if (mInbox != null) {
                // Detaches from the old inbox first, so its changes no longer trigger reloads
                // here.
                mInbox.setIMInboxListener(null);
            }
            mInbox = inbox;
            mInbox.setIMInboxListener(this);
        }
        // Final so the callback below walks the same entries, in the same order, that built the id
        // string.
        final List<IMInboxEntry> entries = inbox.getIMInboxEntryList();
        // An empty inbox makes no request. The rows are cleared and the placeholder is shown
        // directly.
        if (entries.isEmpty()) {
            showRows(new ArrayList<PatientProperty>(), new ArrayList<String>());
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // Ids joined with commas, e.g. "12,15".
        StringBuilder passportIds = new StringBuilder();
        for (IMInboxEntry entry : entries) {
            if (passportIds.length() > 0) {
                passportIds.append(",");
            }
            // Each entry adds its peer id; for example, entry "USER:12" adds "12". Duplicate ids
            // are kept.
            passportIds.append(getPeerId(entry.getID()));
        }
        // Asynchronous. The result arrives in onSuccess or onFailure, and both stop the refresh
        // spinner.
        NetworkProvider.getPatientMsgList(passportIds.toString(), PatientMsgList.class,
                new NetworkCallbackListener<PatientMsgList>() {
                    @Override
                    public void onSuccess(PatientMsgList response) {
                        mRefreshLayout.setRefreshing(false);
                        // An error reply, a missing payload or a detached fragment leaves the
                        // previous rows on screen. The getActivity check keeps the code below from
                        // running once the fragment has no activity.
                        if (response == null || response.error != 0 || response.data == null || getActivity() == null) {
                            return;
                        }
                        List<PatientProperty> rows = new ArrayList<PatientProperty>();
                        List<String> ids = new ArrayList<String>();
                        // Inbox order (latest message first); an entry whose patient the server
                        // does not know is left out.
                        for (IMInboxEntry entry : entries) {
                            // Linear search for each entry, matching the peer id against either
                            // passportId or hiId.
                            PatientProperty patient = findPatient(response.data, getPeerId(entry.getID()));
                            if (patient != null) {
                                // Writes the inbox data into the server's PatientProperty object
                                // itself before it becomes a row.
                                fillRow(patient, entry);
                                rows.add(patient);
                                // Stores the full conversation id, not the peer id, because
                                // openConversation passes it on as CONVERSATION_ID.
                                ids.add(entry.getID());
                            }
                        }
                        // Rows and ids are built in the same loop, so index i of each list refers
                        // to the same entry.
                        showRows(rows, ids);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        mRefreshLayout.setRefreshing(false);
                        if (getActivity() != null) {
                            MethodUtils.showToast(getString(R.string.no_network_toast), false);
                        }
                    }
                });
    }

    private void showRows(List<PatientProperty> rows, List<String> ids) {
        mConversationIds = ids;
        mAdapter.setDataList(rows);
        mAdapter.notifyDataSetChanged();
        // The placeholder is visible exactly when no rows are shown, including when every entry
        // was filtered out.
        mNoConversationView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The unread count, the last message and its time go into the fields InboxListAdapter shows.
     */
    private void fillRow(PatientProperty patient, IMInboxEntry entry) {
        // The cast requires the entry's last message to be a BDHiIMMessage.
        BDHiIMMessage last = (BDHiIMMessage) entry.getLastMessage();
        ChatMsgEntity msg = MessageUtil.getChatMsgEntity(last);
        String desc;
        // The display type picks the summary. Text shows its body; image, voice and notice show
        // fixed bracketed labels; any other type falls back to the message's compatible text.
        if ("text".equals(msg.getDisplayMsgType())) {
            desc = msg.getText();
        } else if ("image".equals(msg.getDisplayMsgType())) {
            desc = "[图片]";
        } else if ("voice".equals(msg.getDisplayMsgType())) {
            desc = "[语音]";
        } else if ("notice".equals(msg.getDisplayMsgType())) {
            desc = "[语音提醒]";
        } else {
            desc = last.getCompatibleText();
        }
        patient.description = desc;
        patient.time = AppUtils.getFormatTime(last.getServerTime());
        // For example, 3 unread messages give haveNews true and count "3", while 0 gives false and
        // "0".
        patient.haveNews = entry.getUnreadCount() > 0;
        patient.count = String.valueOf(entry.getUnreadCount());
    }

    private PatientProperty findPatient(List<PatientProperty> patients, String peerId) {
        for (PatientProperty patient : patients) {
            // The first match wins. peerId comes from substring and so is never null, which lets
            // equals be called on it without checking the patient's fields.
            if (peerId.equals(patient.passportId) || peerId.equals(patient.hiId)) {
                return patient;
            }
        }
        return null;
    }

    /**
     * "USER:123" gives "123".
     */
    private static String getPeerId(String conversationId) {
        // With no colon, indexOf gives -1 and substring(0) keeps the whole id, so "123" stays
        // "123". Only the first colon splits, so "A:B:C" gives "B:C".
        return conversationId.substring(conversationId.indexOf(':') + 1);
    }

    private void openConversation(int position) {
        // A null row is ignored.
        PatientProperty patient = mAdapter.getItem(position);
        if (patient == null) {
            return;
        }
        // The account name is an empty string, never null, when no doctor name is loaded.
        String currentAccount = "";
        if (AccountManager.shareManager().docterInfo != null && AccountManager.shareManager().docterInfo.name != null) {
            currentAccount = AccountManager.shareManager().docterInfo.name;
        }
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        // Same position as the adapter row. This holds because showRows replaced both lists
        // together.
        intent.putExtra("CONVERSATION_ID", mConversationIds.get(position));
        intent.putExtra("CURRENT_ACCOUNT", currentAccount);
        // The current id comes from the IM client, not from AccountManager.
        intent.putExtra("CURRENT_ID", IMPlusSDK.getImpClient().getCurrentUserID());
        intent.putExtra("PTIENT", patient);
        startActivity(intent);
    }
}
