/*
 * Drives the doctor app through Robolectric to check the chat tab and one-to-one conversations
 * with a linked patient. A second ImpClient, logged in as the patient, sends text and custom
 * messages and receives what the doctor sends, so each test can compare the doctor's shown rows
 * with what the patient's client actually holds. Helpers turn list rows into short strings ("<"
 * received, ">" sent, plus any visible send state). They also write noise JPEGs into the public
 * Pictures folder for the gallery, build touch events for voice recording, and fake connectivity
 * broadcasts to exercise reconnecting. Most tests start from patientDetail or conversation, which
 * set up the server link, sign the doctor in and open the patient.
 */
package com.baidu.bdg.rehab.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.bdg.rehab.doctor.fragment.ChatFragment;
import com.baidu.bdg.rehab.doctor.view.photogallery.MediaChoseActivity;
import com.baidu.imc.IMPlusSDK;
import com.baidu.imc.client.ImpClient;
import com.baidu.imc.impl.im.message.BDHiIMImageMessage;
import com.baidu.imc.impl.im.message.BDHiIMMessage;
import com.baidu.imc.impl.im.message.BDHiIMTextMessage;
import com.baidu.imc.impl.im.message.BDHiIMVoiceMessage;
import com.baidu.imc.message.CustomMessage;
import com.baidu.imc.message.IMMessage;
import com.baidu.imc.message.TextMessage;
import com.baidu.imc.type.ClientConnectStatus;
import com.baidu.imc.type.UserStatus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The chat tab, conversations with a patient (text, picture, voice), reconnecting and consultation topics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationTest extends AppTestCase {

    /**
     * Account phone numbers on the fake server; the patient's is turned into an IM login id
     * through server.passportId.
     */
    private static final String DOCTOR = "13800000061";
    private static final String PATIENT = "13900000061";

    @Test
    public void chatTabListsThePatientsWhoWroteWithUnreadCounts() {
        server.patientLinks(DOCTOR, "张三", PATIENT, 0);
        signInWithProfile(DOCTOR);
        ImpClient patient = patient();
        // The patient writes before the chat tab is opened, and the row still appears with an
        // unread count of 1.
        says(patient, "医生您好");
        click(R.id.task_layout);
        assertEquals("王医生", texts(ChatFragment.thisFragment.getView(), R.id.title));
        inboxShows("[张三: 医生您好 (1)]");
        says(patient, "膝盖还有点疼");
        inboxShows("[张三: 膝盖还有点疼 (2)]");

        ListView list = (ListView) ChatFragment.thisFragment.getView().findViewById(R.id.listview);
        // Opening the conversation reads its messages, so back on the tab the last row shows no
        // count in parentheses.
        list.performItemClick(null, 0, 0);
        host.until(ConversationActivity.class);
        // Both rows carry "<" because received rows have no send-status view.
        assertEquals("[<医生您好, <膝盖还有点疼]", messages().toString());
        host.back();
        inboxShows("[张三: 膝盖还有点疼]");
    }

    @Test
    public void textFromThePatientsDetail() {
        ImpClient patient = conversation();
        assertEquals("张三", ((TextView) host.top().findViewById(R.id.title)).getText().toString());
        // A message of a single space is not sent: after settling the list is still empty.
        send(" ");
        host.settle();
        assertEquals("[]", messages().toString());

        send("明天来复查");
        host.until("sent", () -> messages().equals(Arrays.asList(">明天来复查")));
        // The patient's side must hold the same text as the first content of one text message.
        assertEquals("明天来复查", ((BDHiIMTextMessage) last(patient)).getText(0).getText());

        says(patient, "好的");
        host.until("the reply", () -> messages().equals(Arrays.asList(">明天来复查", "<好的")));

        // A custom message shows its two texts.
        CustomMessage custom = patient.getMessageHelper().newCustomMessage();
        custom.addMessageContent("text1", patient.getMessageHelper().newTextMessageContent("术后"));
        custom.addMessageContent("text2", patient.getMessageHelper().newTextMessageContent("第三周"));
        // The conversation id is "USER:" plus the doctor's IM id, the same form that says and last
        // use.
        patient.getConversation("USER:" + IMPlusSDK.getImpClient().getCurrentUserID()).sendMessage(custom);
        // The custom message's two contents show as one row, joined with no separator.
        host.until("the custom message", () -> messages().equals(Arrays.asList(">明天来复查", "<好的", "<术后第三周")));
    }

    @Test
    public void pictureMessage() throws IOException {
        pictureInGallery("knee.jpg");
        ImpClient patient = conversation();
        sendPicture();
        host.until("sent", () -> messages().equals(Arrays.asList(">[图片]")));
        BDHiIMImageMessage got = (BDHiIMImageMessage) last(patient);
        // The full image keeps the 400x300 source size while the thumbnail is halved to 200x150,
        // and the thumbnail must exist as a file.
        assertEquals("400x300", got.getImage().getWidth() + "x" + got.getImage().getHeight());
        assertEquals("200x150", got.getThumbnailImage().getWidth() + "x" + got.getThumbnailImage().getHeight());
        assertTrue(new File(got.getThumbnailImage().getFilePath()).isFile());
    }

    @Test
    public void voiceMessageHeldRecordedAndPlayed() throws InterruptedException {
        ImpClient patient = conversation();
        click(R.id.switch_input_voice);
        View voice = host.top().findViewById(R.id.voice_btn);
        // A press released at once is too short: a toast appears and no row is added.
        touch(voice, MotionEvent.ACTION_DOWN);
        touch(voice, MotionEvent.ACTION_UP);
        host.settle();
        assertEquals("说话时间太短", toast());

        touch(voice, MotionEvent.ACTION_DOWN);
        // Holding for one second gives a duration of 1, shown as 1''.
        Thread.sleep(1000);
        touch(voice, MotionEvent.ACTION_UP);
        host.until("sent", () -> messages().equals(Arrays.asList(">▶ 语音 1''")));
        assertEquals(1, ((BDHiIMVoiceMessage) last(patient)).getVoice().getDuration());

        ListView list = (ListView) host.top().findViewById(R.id.listview);
        // Tapping the voice bubble of row 0 starts playback; the row shows the playing state until
        // the clip ends, then returns to the idle label.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_chatvoice).performClick();
        assertEquals("[>■ 播放中 1'']", messages().toString());
        host.until("the end of the voice", () -> messages().equals(Arrays.asList(">▶ 语音 1''")));

        // Pressed again at once, before the first recording's end has come in: both are sent.
        touch(voice, MotionEvent.ACTION_DOWN);
        Thread.sleep(1000);
        touch(voice, MotionEvent.ACTION_UP);
        touch(voice, MotionEvent.ACTION_DOWN);
        Thread.sleep(1000);
        touch(voice, MotionEvent.ACTION_UP);
        // The first recording stays and the two quick presses add one row each, three in all.
        host.until("both sent", () -> messages().equals(Arrays.asList(">▶ 语音 1''", ">▶ 语音 1''", ">▶ 语音 1''")));
    }

    @Test
    public void failedUploadShowsFailed() throws IOException {
        pictureInGallery("knee.jpg");
        ImpClient patient = conversation();
        // The IM service's file folder can't be made: a file stands in its place.
        File files = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "baidu/imsdk/files");
        // The parent folders are made so the plain file can take the folder's exact path.
        files.getParentFile().mkdirs();
        assertTrue(files.createNewFile());
        sendPicture();
        host.until("failed", () -> messages().equals(Arrays.asList(">[图片] 发送失败")));
        // Nothing reached the patient, so last finds an empty list and returns null.
        assertNull(last(patient));
    }

    @Test
    public void reconnectsWhenANetworkComesBack() {
        signInWithProfile(DOCTOR);
        String doctorId = IMPlusSDK.getImpClient().getCurrentUserID();
        // Logging out and dropping the network leave the client offline.
        IMPlusSDK.getImpClient().logout();
        networkChange(false);
        assertEquals(UserStatus.OFFLINE, IMPlusSDK.getImpClient().getCurrentUserStatus());

        // A connected Wi-Fi broadcast brings the client back online under the same user id, with
        // no new sign-in.
        networkChange(true);
        assertEquals(UserStatus.ONLINE, IMPlusSDK.getImpClient().getCurrentUserStatus());
        assertEquals(doctorId, IMPlusSDK.getImpClient().getCurrentUserID());
    }

    @Test
    public void anOfflineChatTabOffersToConnectAgain() {
        signInWithProfile(DOCTOR);
        IMPlusSDK.getImpClient().logout();
        click(R.id.task_layout);
        // While offline, pulling the chat list down asks in a dialog whether to reconnect; its
        // positive button reconnects.
        pullToRefresh(ChatFragment.thisFragment.getView().findViewById(R.id.rotate_header_list_view_frame));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("聊天服务已断开，是否重新连接？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.until("online", () -> IMPlusSDK.getImpClient().getCurrentUserStatus() == UserStatus.ONLINE);
    }

    @Test
    public void noReconnectWithoutAStoredToken() {
        // Launching without signing in ends on the guide, so no token is stored and a returning
        // network leaves the client disconnected.
        launch();
        host.until("the guide", () -> host.top() instanceof GuideActivity);
        networkChange(true);
        assertEquals(ClientConnectStatus.DISCONNECTED, IMPlusSDK.getImpClient().getCurrentClientConnectStatus());
    }

    @Test
    public void consultationTopicWithFourPictures() throws IOException {
        // Five pictures, one more than the topic screen takes.
        for (int i = 0; i < 5; i++) {
            pictureInGallery("p" + i + ".jpg");
        }
        patientDetail();
        click(R.id.create_chat);
        host.until(TerminalActivity.class);
        // Saving with no text is refused with a toast.
        click(R.id.right_tv);
        assertEquals("咨询内容不能为空！", toast());

        GridView pictures = (GridView) host.top().findViewById(R.id.gridview);
        // Cell 0 of the topic's picture grid opens the gallery chooser.
        pictures.getAdapter().getView(0, null, pictures).performClick();
        GridView gallery = (GridView) host.until(MediaChoseActivity.class).findViewById(R.id.gridview);
        for (int i = 0; i < 5; i++) {
            // The fifth pick is refused with the limit toast, so four pictures come back to the
            // topic screen.
            gallery.performItemClick(null, i, 0);
        }
        assertEquals("最多选择4张图片", toast());
        click(R.id.right_tv);
        host.until(TerminalActivity.class);
        GridView chosen = (GridView) host.top().findViewById(R.id.gridview);
        assertEquals(4, chosen.getAdapter().getCount());

        type((EditText) host.top().findViewById(R.id.edit), "术后三周，膝关节仍肿胀");
        click(R.id.right_tv);
        host.until(PatientDetailActivity.class);
        // The server records each topic as text|patient name|picture count.
        assertEquals("[术后三周，膝关节仍肿胀|张三|4]", server.topics().toString());
    }


    /** From the start to the detail of the linked patient 张三. */
    private void patientDetail() {
        server.patientLinks(DOCTOR, "张三", PATIENT, 0);
        signInWithProfile(DOCTOR);
        openPatient("张三");
    }

    /** The conversation with 张三, opened with "chat" on his detail; returns his IM client. */
    private ImpClient conversation() {
        patientDetail();
        click(R.id.chat_button);
        host.until(ConversationActivity.class);
        return patient();
    }

    /** The patient's own IM client, logged in under the patient's account id. */
    private ImpClient patient() {
        ImpClient client = new ImpClient();
        client.connect();
        // Login follows connect directly, under the patient's passport id, so this client can
        // message the doctor.
        client.login(server.passportId(PATIENT), "t");
        return client;
    }

    private static void says(ImpClient patient, String text) {
        TextMessage message = patient.getMessageHelper().newTextMessage();
        message.addText(patient.getMessageHelper().newTextMessageContent(text));
        // Addressed to the doctor's current IM id, so the doctor must be signed in before this is
        // called.
        patient.getConversation("USER:" + IMPlusSDK.getImpClient().getCurrentUserID()).sendMessage(message);
    }

    /** The last message the patient has from the doctor, or null. */
    private static BDHiIMMessage last(ImpClient patient) {
        List<IMMessage> got = patient.getConversation("USER:" + IMPlusSDK.getImpClient().getCurrentUserID()).getMessageList();
        // Only the newest message is returned; the cast relies on the client's concrete message
        // classes.
        return got.isEmpty() ? null : (BDHiIMMessage) got.get(got.size() - 1);
    }

    private void send(String text) {
        type((EditText) host.top().findViewById(R.id.et_sendmessage), text);
        click(R.id.switch_send_btn);
    }

    private void sendPicture() {
        click(R.id.switch_choice_image);
        click(R.id.bottom_send_pic);
        ((GridView) host.until(MediaChoseActivity.class).findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        host.until(ConversationActivity.class);
    }

    private static void touch(View view, int action) {
        // Down and up share event time 0 and the point (10,10), so the events carry no press
        // length; the tests hold a press with Thread.sleep.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    /** A 400x300 photo of noise in the public Pictures folder. */
    private static void pictureInGallery(String name) throws IOException {
        int[] pixels = new int[400 * 300];
        // Seeding with the name's hash gives each file fixed but distinct noise; OR-ing 0xff000000
        // makes every pixel opaque.
        Random random = new Random(name.hashCode());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt();
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // JPEG at quality 95; the try block closes the stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** The active network becomes a connected Wi-Fi (or none) and Android tells the app. */
    private void networkChange(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        // true sets an active, connected Wi-Fi network; false leaves no active network at all
        // (null).
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // The broadcast is what reaches the app's receivers; settling lets them run before the
        // caller checks the client's state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
    }

    private void inboxShows(String rows) {
        host.until("the chat tab showing " + rows, () -> inbox().toString().equals(rows));
    }

    /** The chat tab's rows: "name: last message (unread)". */
    private List<String> inbox() {
        ListView list = (ListView) ChatFragment.thisFragment.getView().findViewById(R.id.listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View badge = row.findViewById(R.id.inbox_item_red_point);
            out.add(texts(row, R.id.inbox_item_patient_name) + ": " + texts(row, R.id.inbox_item_title_view)
                    + (badge.getVisibility() == View.VISIBLE ? " (" + texts(row, R.id.inbox_item_red_point) + ")" : ""));
        }
        return out;
    }

    /** The conversation's rows as the doctor sees them: "<" received, ">" sent, the content and a shown state. */
    private List<String> messages() {
        ListView list = (ListView) host.top().findViewById(R.id.listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only sent rows have a send-status view, which decides "<" or ">".
            View status = row.findViewById(R.id.tv_sendstatus);
            // The body is the text view, else the voice view, else the row is taken to be a
            // picture.
            String body = row.findViewById(R.id.tv_chatcontent) != null ? texts(row, R.id.tv_chatcontent)
                    : row.findViewById(R.id.tv_chatvoice) != null ? texts(row, R.id.tv_chatvoice) : "[图片]";
            out.add((status == null ? "<" : ">") + body
                    + (status != null && status.getVisibility() == View.VISIBLE ? " " + ((TextView) status).getText() : ""));
        }
        return out;
    }
}
