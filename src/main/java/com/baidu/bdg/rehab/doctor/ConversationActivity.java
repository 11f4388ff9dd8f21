/*
 * Runs one chat screen: it binds the conversation from the IM client, lists its messages and sends
 * new ones. New and changed messages arrive through the IMConversationListener only between
 * onResume and onPause, where the listener is set and cleared. onResume rebuilds mMsgList from the
 * conversation's whole history each time. Typed text, a picture picked in MediaChoseActivity, a
 * reminder from PreviewNoticeActivity and hold-to-talk voice are handed to MessageUtil. From touch
 * down to touch up the record panel, a one-second tick and the AudioMessage recorder run together.
 * ChatMsgAdapter draws rows from mMsgList and mPlayingPath, so every change to either is followed
 * by notifyDataSetChanged.
 */
package com.baidu.bdg.rehab.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.data.ChatMsgEntity;
import com.baidu.bdg.rehab.doctor.data.Clock;
import com.baidu.bdg.rehab.doctor.data.PatientProperty;
import com.baidu.bdg.rehab.doctor.manager.AccountManager;
import com.baidu.bdg.rehab.doctor.util.Const;
import com.baidu.bdg.rehab.doctor.util.MessageUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.utils.ScheduleUtil;
import com.baidu.bdg.rehab.doctor.view.photogallery.MediaChoseActivity;
import com.baidu.imc.IMPlusSDK;
import com.baidu.imc.client.IMConversation;
import com.baidu.imc.listener.IMConversationListener;
import com.baidu.imc.message.IMMessage;
import com.baidu.imc.message.content.ImageMessageContent;
import com.baidu.imc.message.content.VoiceMessageContent;
import com.example.audiomessage.AudioMessage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A conversation with one patient. Extras: CONVERSATION_ID ("USER:" + the patient's IM id),
 * CURRENT_ACCOUNT (the doctor's name, sent as the addresser name), CURRENT_ID (the doctor's IM
 * id), PTIENT (PatientProperty), and clock with key "come_from_previewactivity" to send that
 * reminder on opening. Text, picture, voice and reminder messages are sent through MessageUtil;
 * while the screen shows, the conversation's listener adds new messages and updates the status
 * of sent ones.
 */
public class ConversationActivity extends BaseActivity implements View.OnClickListener, IMConversationListener {
    /**
     * Request codes that onActivityResult tells apart.
     */
    private static final int REQUEST_PICTURE = 1;
    private static final int REQUEST_NOTICE = 2;

    private String mCurrentAccount;
    private String mCurrentId;
    private PatientProperty mPatient;
    private IMConversation mConversation;

    /**
     * Rebuilt in onResume and changed in place by MessageUtil; ChatMsgAdapter reads this same list
     * directly.
     */
    private List<ChatMsgEntity> mMsgList = new ArrayList<ChatMsgEntity>();
    private ChatMsgAdapter mAdapter;

    private ListView mListView;
    private EditText mEditText;
    private Button mSwitchVoiceButton;
    private Button mVoiceButton;
    private View mExpendLayout;
    private View mVoiceProgressView;
    private TextView mVoiceProgressText;

    /**
     * Created with the activity on the main thread; it runs the record tick and the step posted
     * after a recording stops.
     */
    private Handler mHandler = new Handler();
    /**
     * Path of the recording in progress. stopRecord copies it before posting, so a later recording
     * cannot change which file is sent or deleted.
     */
    private String mVoicePath;
    /**
     * Seconds shown on the record panel, counted by mRecordTick; the length that is sent is read
     * from the file, not taken from this count.
     */
    private int mRecordSeconds;
    /**
     * The voice file that is playing, null when none.
     */
    private String mPlayingPath;

    /**
     * Reposts itself every second until stopRecord removes it, so after three ticks the panel
     * reads 3 seconds.
     */
    private Runnable mRecordTick = new Runnable() {
        @Override
        public void run() {
            mRecordSeconds++;
            mVoiceProgressText.setText("已录" + mRecordSeconds + "秒\n松开发送");
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, whose setTitle shows the patient's name.
        Intent intent = getIntent();
        String conversationId = intent.getStringExtra("CONVERSATION_ID");
        mCurrentAccount = intent.getStringExtra("CURRENT_ACCOUNT");
        mCurrentId = intent.getStringExtra("CURRENT_ID");
        mPatient = (PatientProperty) intent.getSerializableExtra("PTIENT");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The id must resolve to a conversation: onResume, onPause and every send use
        // mConversation without a null check.
        mConversation = IMPlusSDK.getImpClient().getConversation(conversationId);
        initViews();

        // A reminder made for this patient (PreviewNoticeActivity through PatientActivity and
        // PatientDetailActivity) is sent as soon as the conversation opens.
        if ("come_from_previewactivity".equals(intent.getStringExtra("key"))) {
            Clock clock = (Clock) intent.getSerializableExtra("clock");
            if (clock != null) {
                MessageUtil.sendNoticeMessage(this, clock, mCurrentAccount, mConversation);
            }
        }
    }

    private void initViews() {
        TextView sexView = (TextView) findViewById(R.id.chat_patient_sex);
        TextView ageView = (TextView) findViewById(R.id.chat_patient_age);
        TextView diseaseView = (TextView) findViewById(R.id.chat_patient_disease);
        // Without a patient, the header fields keep whatever the layout gives them.
        if (mPatient != null) {
            sexView.setText(mPatient.getSexString());
            ageView.setText(mPatient.age + "岁");
            diseaseView.setText(mPatient.disease);
        }

        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new ChatMsgAdapter();
        mListView.setAdapter(mAdapter);

        mEditText = (EditText) findViewById(R.id.et_sendmessage);
        mSwitchVoiceButton = (Button) findViewById(R.id.switch_input_voice);
        mSwitchVoiceButton.setOnClickListener(this);
        mVoiceButton = (Button) findViewById(R.id.voice_btn);
        mVoiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true claims the whole gesture, so the button receives the UP or CANCEL
                // that ends a recording begun on DOWN.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecord();
                        break;
                    case MotionEvent.ACTION_UP:
                        stopRecord(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled touch stops the recorder and drops the file instead of
                        // sending it.
                        stopRecord(false);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        findViewById(R.id.switch_choice_image).setOnClickListener(this);
        findViewById(R.id.switch_send_btn).setOnClickListener(this);
        mExpendLayout = findViewById(R.id.bottom_expend);
        findViewById(R.id.bottom_send_pic).setOnClickListener(this);
        findViewById(R.id.bottom_send_notice).setOnClickListener(this);

        // The recording panel lies over the whole screen while the voice button is held.
        FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
        // Inflated with content as parent so that FrameLayout params apply, then added as the last
        // child so it draws above the chat layout.
        mVoiceProgressView = LayoutInflater.from(this).inflate(R.layout.layout_voice_progress, content, false);
        mVoiceProgressText = (TextView) mVoiceProgressView.findViewById(R.id.txt_voice_progress);
        mVoiceProgressView.setVisibility(View.GONE);
        content.addView(mVoiceProgressView);
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        if (mPatient != null) {
            mTitle.setText(mPatient.name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the listener set the conversation counts as read. The list is taken after it, so
        // nothing added in between is missed (onNewMessage skips what the list already holds).
        mConversation.setIMConversationListener(this);
        // Cleared first so each resume rebuilds the history rather than appending it again.
        mMsgList.clear();
        for (IMMessage message : mConversation.getMessageList()) {
            MessageUtil.receiveMessage(mMsgList, message);
        }
        mAdapter.notifyDataSetChanged();
        // Scrolls to the last row, which holds the newest message.
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so a hidden screen gets no updates; onResume reloads whatever arrived meanwhile.
        mConversation.setIMConversationListener(null);
        // A voice that is still playing is stopped when the screen leaves.
        if (mPlayingPath != null) {
            AudioMessage.getInstance().stopVoicePlay();
        }
    }

    @Override
    public void onNewMessage(IMMessage message) {
        // A message already in the list is updated in place rather than added a second time.
        if (findMessage(message.getMessageID()) != null) {
            MessageUtil.updateMessage(mMsgList, message);
        } else {
            MessageUtil.receiveMessage(mMsgList, message);
        }
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    @Override
    public void onMessageChanged(IMMessage message) {
        // Changes such as a sent message's status are applied to the matching entry and redrawn,
        // without scrolling.
        MessageUtil.updateMessage(mMsgList, message);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Linear search by id; returns null when no entry matches.
     */
    private ChatMsgEntity findMessage(long messageID) {
        for (ChatMsgEntity msg : mMsgList) {
            if (msg.getMessageID() == messageID) {
                return msg;
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_send_btn:
                sendText();
                break;
            case R.id.switch_input_voice:
                // Switches between typing and the hold-to-talk button.
                if (mVoiceButton.getVisibility() == View.VISIBLE) {
                    mVoiceButton.setVisibility(View.GONE);
                    mEditText.setVisibility(View.VISIBLE);
                    mSwitchVoiceButton.setText("语音");
                } else {
                    // The keyboard is hidden before the text box goes away, so it does not stay
                    // open over the voice button.
                    MethodUtils.hideSoftInput(mEditText);
                    mEditText.setVisibility(View.GONE);
                    mVoiceButton.setVisibility(View.VISIBLE);
                    mSwitchVoiceButton.setText("键盘");
                }
                break;
            case R.id.switch_choice_image:
                // Shows or hides the panel with the picture and reminder buttons.
                mExpendLayout.setVisibility(mExpendLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.bottom_send_pic: {
                mExpendLayout.setVisibility(View.GONE);
                Intent intent = new Intent(this, MediaChoseActivity.class);
                // chose_mode 0 is passed to the picker as it is; the picked paths come back in the
                // result's data list.
                intent.putExtra("chose_mode", 0);
                startActivityForResult(intent, REQUEST_PICTURE);
            }
                break;
            case R.id.bottom_send_notice: {
                mExpendLayout.setVisibility(View.GONE);
                Intent intent = new Intent(this, PreviewNoticeActivity.class);
                intent.putExtra(Const.PREVIEW_COME_FROME, Const.COM_FROM_CHAT_PAGE);
                // The patient id is null when no patient was passed.
                intent.putExtra("patient_id", mPatient != null ? mPatient.pid : null);
                startActivityForResult(intent, REQUEST_NOTICE);
            }
                break;
            default:
                break;
        }
    }

    /**
     * Blank text is not sent and stays in the box.
     */
    private void sendText() {
        String text = mEditText.getText().toString();
        // Whitespace-only text counts as blank, but text with content is sent untrimmed.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        MessageUtil.sendTextMessage(this, text, mCurrentAccount, mConversation);
        mEditText.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results are ignored for both requests.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PICTURE) {
            ArrayList<String> paths = data.getStringArrayListExtra("data");
            if (paths != null && paths.size() > 0) {
                // Only the first picked path is sent, even if several come back.
                MessageUtil.sendImageMessage(this, paths.get(0), mCurrentAccount, mConversation);
            }
        } else if (requestCode == REQUEST_NOTICE) {
            Clock clock = (Clock) data.getSerializableExtra("clock");
            if (clock != null) {
                MessageUtil.sendNoticeMessage(this, clock, mCurrentAccount, mConversation);
            }
        }
    }

    private void startRecord() {
        // Each recording gets a new file path from AudioMessage, derived from the doctor's IM id.
        mVoicePath = AudioMessage.getInstance().getNewFilePath(mCurrentId);
        AudioMessage.getInstance().beginRecord(mVoicePath);
        mRecordSeconds = 0;
        mVoiceProgressText.setText("已录0秒\n松开发送");
        mVoiceProgressView.setVisibility(View.VISIBLE);
        mVoiceButton.setText("松开 发送");
        // The first tick comes after one second, and mRecordTick reposts itself from then on.
        mHandler.postDelayed(mRecordTick, 1000);
    }

    /**
     * send false (the touch was cancelled) drops the recording.
     */
    private void stopRecord(boolean send) {
        // Removed first so no tick can change the panel after it is hidden.
        mHandler.removeCallbacks(mRecordTick);
        mVoiceProgressView.setVisibility(View.GONE);
        mVoiceButton.setText("按住 说话");
        AudioMessage.getInstance().stopRecord();
        // Copied to a final local so the posted step works on this recording's file even if
        // mVoicePath is replaced.
        final String path = mVoicePath;
        // AudioMessage closes the file on the main thread when the end of the recorded data is
        // reported; posted after that report, the length is read from the finished file.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A cancelled recording is deleted without any length check.
                if (!send) {
                    new File(path).delete();
                    return;
                }
                int len = AudioMessage.getInstance().getWavFileTimeLength(path);
                // A length of zero or less, such as from a very short tap, gets a toast and the
                // file is deleted instead of sent.
                if (len <= 0) {
                    MethodUtils.showToast("说话时间太短", false);
                    new File(path).delete();
                    return;
                }
                MessageUtil.sendVoiceMessage(ConversationActivity.this, path, len, mCurrentAccount, mConversation);
            }
        });
    }

    /**
     * Plays the voice of a row, or stops it when it is the one playing.
     */
    private void playVoice(ChatMsgEntity msg) {
        // Only rows whose big file content is a VoiceMessageContent can play.
        if (!(msg.getBigFileMessageContent() instanceof VoiceMessageContent)) {
            return;
        }
        String path = ((VoiceMessageContent) msg.getBigFileMessageContent()).getFilePath();
        AudioMessage audioMessage = AudioMessage.getInstance();
        // A second tap on the playing row stops it; a tap on any other row starts that one
        // instead.
        if (path.equals(mPlayingPath)) {
            audioMessage.stopVoicePlay();
        } else {
            audioMessage.beginVoicePlay(path, new AudioMessage.OnPlayListener() {
                @Override
                public void onPlayEnd(String path) {
                    // Clears the field only when the finished file is still the one marked as
                    // playing, so an earlier end report cannot clear a newer playback.
                    if (path.equals(mPlayingPath)) {
                        mPlayingPath = null;
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
            // The path is marked as playing only if playback really started, so a failed start
            // leaves the row drawn as not playing.
            if (audioMessage.isVoicePlaying(path)) {
                mPlayingPath = path;
            }
        }
        // Redraws the rows so each play or stop label follows mPlayingPath.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rows by kind (text, picture, voice, reminder) and side: received on the left, sent on the
     * right with their sending or failed state.
     */
    private class ChatMsgAdapter extends BaseAdapter {
        private static final int TYPE_TEXT = 0;
        private static final int TYPE_IMAGE = 1;
        private static final int TYPE_VOICE = 2;
        private static final int TYPE_NOTICE = 3;

        /**
         * Indexed by the TYPE_ constants, so the order of each array must match their values 0 to
         * 3.
         */
        private final int[] LEFT_LAYOUTS = {
                R.layout.chatting_item_msg_text_left, R.layout.chatting_item_msg_image_left,
                R.layout.chatting_item_voice_text_left, R.layout.chatting_item_msg_notice_left
        };
        private final int[] RIGHT_LAYOUTS = {
                R.layout.chatting_item_msg_text_right, R.layout.chatting_item_msg_image_right,
                R.layout.chatting_item_voice_text_right, R.layout.chatting_item_msg_notice_right
        };

        @Override
        public int getCount() {
            return mMsgList.size();
        }

        @Override
        public ChatMsgEntity getItem(int position) {
            return mMsgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Four kinds times two sides gives eight layouts.
            return 8;
        }

        /**
         * Even types are received rows, odd ones sent rows.
         */
        @Override
        public int getItemViewType(int position) {
            ChatMsgEntity msg = getItem(position);
            // getMsgType true means received. A sent voice row is 2 * 2 + 1 = 5 and a received
            // picture is 1 * 2 + 0 = 2; distinct types keep a recycled view from being reused for
            // a row of another layout.
            return getKind(msg) * 2 + (msg.getMsgType() ? 0 : 1);
        }

        private int getKind(ChatMsgEntity msg) {
            String type = msg.getDisplayMsgType();
            if ("image".equals(type)) {
                return TYPE_IMAGE;
            } else if ("voice".equals(type)) {
                return TYPE_VOICE;
            } else if ("notice".equals(type) && msg.getClock() != null) {
                return TYPE_NOTICE;
            }
            return TYPE_TEXT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ChatMsgEntity msg = getItem(position);
            boolean received = msg.getMsgType();
            int kind = getKind(msg);
            // Only new views choose a layout; a recycled one already has the right layout because
            // getItemViewType separates every kind and side.
            if (convertView == null) {
                int layout = received ? LEFT_LAYOUTS[kind] : RIGHT_LAYOUTS[kind];
                convertView = LayoutInflater.from(ConversationActivity.this).inflate(layout, parent, false);
            }

            // The time shows above the first message of each minute.
            TextView timeView = (TextView) convertView.findViewById(R.id.tv_sendtime);
            String time = getMinute(msg.getDate());
            // Each row is compared with the previous one, so messages in the same minute share one
            // time header; the first row always shows it.
            if (position == 0 || !time.equals(getMinute(getItem(position - 1).getDate()))) {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(time);
            } else {
                timeView.setVisibility(View.GONE);
            }

            ImageView headView = (ImageView) convertView.findViewById(R.id.iv_userhead);
            String headPic = null;
            // Received rows use the patient's picture and sent rows the doctor's picture from
            // AccountManager; anything that is not a valid URL, null included, shows the default
            // icon.
            if (received) {
                headPic = mPatient != null ? mPatient.headPic : null;
            } else if (AccountManager.shareManager().docterInfo != null) {
                headPic = AccountManager.shareManager().docterInfo.headPic;
            }
            if (URLUtil.isValidUrl(headPic)) {
                Picasso.with(ConversationActivity.this).load(headPic).into(headView);
            } else {
                headView.setImageResource(R.mipmap.default_icon);
            }

            // Only sent layouts are searched for tv_sendstatus; any other status hides it, so a
            // recycled row drops a stale label.
            if (!received) {
                TextView statusView = (TextView) convertView.findViewById(R.id.tv_sendstatus);
                if ("SENDING".equals(msg.getStatus())) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText("发送中");
                } else if ("SEND_FAILED".equals(msg.getStatus())) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText("发送失败");
                } else {
                    statusView.setVisibility(View.GONE);
                }
            }

            switch (kind) {
                case TYPE_IMAGE: {
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.tv_chatimage);
                    ImageMessageContent thumb = msg.getFileMessageContent();
                    // Loaded from the local thumbnail file and cropped to a 120dp square; without
                    // a path the image is cleared so a recycled row shows no old picture.
                    if (thumb != null && thumb.getFilePath() != null) {
                        int size = MethodUtils.dip2px(120);
                        Picasso.with(ConversationActivity.this).load(new File(thumb.getFilePath()))
                                .resize(size, size).centerCrop().into(imageView);
                    } else {
                        imageView.setImageDrawable(null);
                    }
                }
                    break;
                case TYPE_VOICE: {
                    TextView voiceView = (TextView) convertView.findViewById(R.id.tv_chatvoice);
                    // A row counts as playing when its file path equals mPlayingPath.
                    boolean playing = msg.getBigFileMessageContent() instanceof VoiceMessageContent
                            && ((VoiceMessageContent) msg.getBigFileMessageContent()).getFilePath().equals(mPlayingPath);
                    voiceView.setText((playing ? "■ 播放中 " : "▶ 语音 ") + msg.getDuration() + "''");
                    // The listener is set on every bind so a recycled view plays the message it
                    // shows now, not an earlier one.
                    voiceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playVoice(msg);
                        }
                    });
                }
                    break;
                case TYPE_NOTICE: {
                    // The clock is not null here, because getKind returns TYPE_NOTICE only when a
                    // clock exists.
                    Clock clock = msg.getClock();
                    ((TextView) convertView.findViewById(R.id.tv_notice_time)).setText(clock.date + " " + clock.time);
                    ((TextView) convertView.findViewById(R.id.tv_notice_period)).setText(
                            ScheduleUtil.getInstance().getPeriodName(clock.period));
                    ((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(clock.text);
                }
                    break;
                default:
                    ((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(msg.getText());
                    break;
            }
            return convertView;
        }

        /**
         * "yyyy-MM-dd HH:mm:ss" cut to the minute.
         */
        private String getMinute(String date) {
            // A 19-character time string keeps its first 16 characters, dropping the seconds; a
            // shorter string is kept whole, and null becomes the text null.
            return date != null && date.length() >= 16 ? date.substring(0, 16) : String.valueOf(date);
        }
    }
}
