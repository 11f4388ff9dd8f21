/*
 * Builds chat messages through the IM SDK client, sends them into an IMConversation, and turns
 * received SDK messages into ChatMsgEntity rows for display. Each outgoing kind (text, image,
 * voice, reminder, and a custom image-plus-two-texts message) has a private or public create
 * method that fills SDK message objects, and a send method that builds and sends on a new
 * background thread. Every send method except sendCustomMessage first checks network and online
 * status on the calling thread. Images are saved as an original under Constant.IMAGE_DIR plus a
 * thumbnail under Constant.THUMBNAIL_DIR. On the receiving side getChatMsgEntity maps each SDK
 * message type to a display type string ("text", "voice", "image", "notice" or "custom"), which
 * receiveMessage and updateMessage use to append or refresh list entries.
 */
package com.baidu.bdg.rehab.doctor.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.bdg.rehab.doctor.data.ChatMsgEntity;
import com.baidu.bdg.rehab.doctor.data.Clock;
import com.baidu.bdg.rehab.doctor.utils.ScheduleUtil;
import com.baidu.imc.IMPlusSDK;
import com.baidu.imc.client.IMConversation;
import com.baidu.imc.client.MessageHelper;
import com.baidu.imc.impl.im.message.BDHI_IMMESSAGE_TYPE;
import com.baidu.imc.impl.im.message.BDHiIMCustomMessage;
import com.baidu.imc.impl.im.message.BDHiIMFileMessage;
import com.baidu.imc.impl.im.message.BDHiIMImageMessage;
import com.baidu.imc.impl.im.message.BDHiIMMessage;
import com.baidu.imc.impl.im.message.BDHiIMTextMessage;
import com.baidu.imc.impl.im.message.BDHiIMVoiceMessage;
import com.baidu.imc.listener.ProgressListener;
import com.baidu.imc.message.CustomMessage;
import com.baidu.imc.message.IMMessage;
import com.baidu.imc.message.ImageMessage;
import com.baidu.imc.message.TextMessage;
import com.baidu.imc.message.VoiceMessage;
import com.baidu.imc.message.content.IMMessageContent;
import com.baidu.imc.message.content.ImageMessageContent;
import com.baidu.imc.message.content.TextMessageContent;
import com.baidu.imc.message.content.VoiceMessageContent;
import com.baidu.imc.type.UserStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers with no fields, so nothing is shared between the background
 * threads it starts. The Toast calls inside the send methods run on the caller's thread, which
 * therefore needs a Looper, normally the UI thread.
 */
@SuppressWarnings("ConstantConditions")
public class MessageUtil {

    /**
     * Both guard branches show a long toast and return without starting a thread, so nothing is
     * saved or sent when offline or when the SDK user is not ONLINE.
     */
    public static void sendImageMessage(final Context context, final String filePath, final String strId,
            final IMConversation conversation) {
        if (!NetworkUtil.isConnected()) {
            Toast.makeText(context, "请检查网络是否连接", Toast.LENGTH_LONG).show();
            return;
        }
        // Any status other than ONLINE aborts, including states that are only connecting.
        UserStatus status = IMPlusSDK.getImpClient().getCurrentUserStatus();
        if (status != UserStatus.ONLINE) {
            Toast.makeText(context, "请返回聊天列表刷新试试", Toast.LENGTH_LONG).show();
            return;
        }
        // Saving, thumbnail generation and sending run off the calling thread. The toasts above
        // stay outside it because they must run on the caller's thread.
        new Thread() {

            @Override
            public void run() {
                String fileName = ImageUtil.getPhotoFileName();
                // Saves a quality-100 copy of the source photo under IMAGE_DIR with a freshly
                // generated name, and the returned name is joined to the directory. The string is
                // never empty because it is built by concatenation, so the exists() check below is
                // what filters out a save that produced no file; in that case thumbnailFilePath
                // stays null.
                String saveFileName = ImageUtil.doSavePhoto(context, filePath, 100, Constant.IMAGE_DIR, fileName);
                String bigFilePath = Constant.IMAGE_DIR + "/" + saveFileName;
                // 生成缩略图
                String thumbnailFilePath = null;
                if (!TextUtils.isEmpty(bigFilePath) && (new File(bigFilePath)).exists()) {
                    File file = new File(bigFilePath);
                    // The threshold is 20480 bytes (20 KiB). A 150000-byte photo is compressed
                    // with getCompressBitmap(…, 200) and saved at quality 80 into THUMBNAIL_DIR
                    // under the same generated name. A 12000-byte photo is copied there unchanged.
                    if (file.length() > 20480L) { // 生成缩略图
                        Bitmap result = ImageUtil.getCompressBitmap(bigFilePath, 200);
                        // 保存到小文件目录
                        String thumbnailPath = ImageUtil.doSavePhoto(context, result, 80,
                                Constant.THUMBNAIL_DIR, fileName);
                        thumbnailFilePath = Constant.THUMBNAIL_DIR + "/" + thumbnailPath;
                    } else { // 本身就是小文件, 缩略图就是它本身
                        thumbnailFilePath = Constant.THUMBNAIL_DIR + "/" + saveFileName;
                        // A failed copy sets the thumbnail path back to null, and
                        // createImageMessage then returns null.
                        boolean isCopySuccess = ImageUtil.doCopyImage(bigFilePath, thumbnailFilePath);
                        thumbnailFilePath = isCopySuccess ? thumbnailFilePath : null;
                    }
                }
                // createImageMessage yields null unless both the original and the thumbnail files
                // exist, and its result goes straight to sendMessage.
                ImageMessage imageMsg = createImageMessage(context, bigFilePath, thumbnailFilePath, strId);
                conversation.sendMessage(imageMsg);
            }
        }.start();
    }

    /**
     * Returns null unless both paths are non-empty and both files exist. Otherwise it reads each
     * file's pixel size, wraps the original and the thumbnail in separate ImageMessageContent
     * objects, and attaches both to one ImageMessage. Width and height stay 0 for a file that
     * cannot be opened.
     */
    private static ImageMessage createImageMessage(final Context context, String filePath, String thumbnailPath,
            String strId) {
        ImageMessage message = null;
        if (!TextUtils.isEmpty(filePath) && (new File(filePath)).exists() && !TextUtils.isEmpty(thumbnailPath)
                && (new File(thumbnailPath)).exists()) {
            // 图片
            String fileName;
            int width = 0;
            int height = 0;
            File uploadingFile = new File(filePath);
            // The content keeps only the last path segment as its name and the absolute path for
            // the upload.
            fileName = uploadingFile.getName();
            filePath = uploadingFile.getAbsolutePath();
            InputStream inputStream = null;
            // The stream is opened only so getBitmapOptions can read the image bounds. The finally
            // block closes it even when reading throws.
            try {
                inputStream = new FileInputStream(filePath);
                BitmapFactory.Options options = ImageUtil.getBitmapOptions(inputStream);
                width = options.outWidth;
                height = options.outHeight;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            ImageMessageContent image = IMPlusSDK.getImpClient().getMessageHelper().newImageMessageContent();
            image.setFileName(fileName);
            image.setFilePath(filePath);
            image.setHeight(height);
            image.setWidth(width);
            // Each upload callback casts context to Activity to post onto the UI thread, so the
            // context handed to the send methods must be an Activity, or the callback throws
            // ClassCastException.
            image.setFileUploadListener(new ProgressListener<String>() {

                @Override
                public void onSuccess(final String response) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onProgress(final float progress) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onError(int errorCode, final String errorMsg) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

            });

            // 缩略图
            File thumbnailFile = new File(thumbnailPath);
            fileName = thumbnailFile.getName();
            filePath = thumbnailFile.getAbsolutePath();
            // These are reset so that, if the thumbnail cannot be opened, it reports 0×0 instead
            // of inheriting the original's size.
            width = 0;
            height = 0;
            inputStream = null;
            try {
                inputStream = new FileInputStream(filePath);
                BitmapFactory.Options options = ImageUtil.getBitmapOptions(inputStream);
                width = options.outWidth;
                height = options.outHeight;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            ImageMessageContent imageThumb = IMPlusSDK.getImpClient().getMessageHelper().newImageMessageContent();
            imageThumb.setFileName(fileName);
            imageThumb.setFilePath(filePath);
            imageThumb.setHeight(height);
            imageThumb.setWidth(width);
            imageThumb.setFileUploadListener(new ProgressListener<String>() {

                @Override
                public void onSuccess(final String response) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onProgress(final float progress) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onError(int errorCode, final String errorMsg) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

            });

            // The original goes in through setImage and the thumbnail through setThumbnailImage.
            // getChatMsgEntity reads them back into the big-file and file fields respectively.
            message = IMPlusSDK.getImpClient().getMessageHelper().newImageMessage();
            message.setAddresserName(strId);
            message.setCompatibleText("收到一张图片。");
            message.setImage(image);
            message.setThumbnailImage(imageThumb);
            message.setNotificationText("收到了一张图片。");
        }
        return message;
    }

    /**
     * Uses the same network and online guards as the image path. The background thread sends only
     * when both the conversation and the built message are non-null, so empty text is dropped
     * without any toast.
     */
    public static void sendTextMessage(final Context context, final String contString, final String strId,
            final IMConversation conversation) {
        if (!NetworkUtil.isConnected()) {
            Toast.makeText(context, "请检查网络是否连接", Toast.LENGTH_LONG).show();
            return;
        }
        UserStatus status = IMPlusSDK.getImpClient().getCurrentUserStatus();
        if (status != UserStatus.ONLINE) {
            Toast.makeText(context, "请返回聊天列表刷新试试", Toast.LENGTH_LONG).show();
            return;
        }

        new Thread() {
            @Override
            public void run() {
                TextMessage message = createTextMessage(contString, strId);
                if (conversation != null && message != null) {
                    conversation.sendMessage(message);
                }
            }

        }.start();
    }

    /**
     * Returns null for null or empty text. Otherwise it builds one TextMessage holding a single
     * text content, and its compatible and notification texts carry the message text after a fixed
     * prefix. The receiver reads this content back with getText(0).
     */
    private static TextMessage createTextMessage(final String text, String strId) {
        TextMessage message = null;
        if (!TextUtils.isEmpty(text)) {
            message = IMPlusSDK.getImpClient().getMessageHelper().newTextMessage();
            message.setAddresserName(strId);
            message.setCompatibleText("收到一条消息文字消息：" + text);
            message.setNotificationText("收到一条文字消息" + text);

            TextMessageContent textMessageContent = IMPlusSDK.getImpClient().getMessageHelper()
                    .newTextMessageContent(text);
            textMessageContent.setText(text);
            // This is the first and only text content, which is the index 0 that getChatMsgEntity
            // reads.
            message.addText(textMessageContent);
        }
        return message;
    }

    /**
     * Unlike the other send methods, this one has no network or online guard and starts the
     * background thread immediately. It saves the original at quality 10 and the thumbnail at
     * quality 50, using the same 20480-byte threshold as sendImageMessage.
     */
    public static void sendCustomMessage(final Context context, final String imagePath, final String text1,
            final String text2, final String strId, final IMConversation conversation) {

        new Thread() {
            @Override
            public void run() {
                String fileName = ImageUtil.getPhotoFileName();
                // Quality 10 here, against 100 in sendImageMessage, so the original stored for
                // this message is far more compressed.
                String saveFileName = ImageUtil.doSavePhoto(context, imagePath, 10,
                        Constant.IMAGE_DIR, fileName);
                String filePath = Constant.IMAGE_DIR + "/" + saveFileName;
                // 生成缩略图
                String thumbnailFilePath = null;
                if (!TextUtils.isEmpty(filePath) && (new File(filePath)).exists()) {
                    File file = new File(filePath);
                    if (file.length() > 20480L) { // 生成缩略图
                        Bitmap result = ImageUtil.getCompressBitmap(filePath, 200);
                        // 保存到小文件目录
                        String thumbnailPath = ImageUtil.doSavePhoto(context, result, 50,
                                Constant.THUMBNAIL_DIR, fileName);
                        thumbnailFilePath = Constant.THUMBNAIL_DIR + "/" + thumbnailPath;
                    } else { // 本身就是小文件, 缩略图就是它本身
                        thumbnailFilePath = Constant.THUMBNAIL_DIR + "/" + saveFileName;
                        boolean isCopySuccess = ImageUtil.doCopyImage(filePath, thumbnailFilePath);
                        thumbnailFilePath = isCopySuccess ? thumbnailFilePath : null;
                    }
                }
                // createCustomMessage also needs both texts to be non-empty, in addition to both
                // files existing, or it returns null.
                CustomMessage customMessage = createCustomMessage(context, filePath, thumbnailFilePath, text1,
                        text2, strId);
                conversation.sendMessage(customMessage);
            }
        }.start();
    }

    /**
     * Builds one custom message holding four keyed contents: "image1" is the original, "image2"
     * the thumbnail, and "text1" and "text2" the two strings. These keys must match the ones the
     * default branch of getChatMsgEntity reads, which maps image1 to the big file, image2 to the
     * file, and concatenates text1 and text2.
     */
    private static CustomMessage createCustomMessage(final Context context, String filePath, String thumbnailPath,
            final String text1, final String text2, String strId) {
        CustomMessage message = null;
        if (!TextUtils.isEmpty(filePath) && (new File(filePath)).exists() && !TextUtils.isEmpty(thumbnailPath)
                && (new File(thumbnailPath)).exists() && !TextUtils.isEmpty(text1) && !TextUtils.isEmpty(text2)) {
            MessageHelper helper = IMPlusSDK.getImpClient().getMessageHelper();
            // The message is created first because the contents are added to it one at a time by
            // key as each is built.
            message = helper.newCustomMessage();
            // 图片
            String fileName;
            int width = 0;
            int height = 0;
            File uploadingFile = new File(filePath);
            fileName = uploadingFile.getName();
            filePath = uploadingFile.getAbsolutePath();
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(filePath);
                BitmapFactory.Options options = ImageUtil.getBitmapOptions(inputStream);
                width = options.outWidth;
                height = options.outHeight;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            ImageMessageContent image = helper.newImageMessageContent();
            image.setFileName(fileName);
            image.setFilePath(filePath);
            image.setHeight(height);
            image.setWidth(width);
            image.setFileUploadListener(new ProgressListener<String>() {

                @Override
                public void onSuccess(final String response) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onProgress(final float progress) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onError(int errorCode, final String errorMsg) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

            });
            // The key "image1" marks the full-size image, and the receiver stores it as the big
            // file.
            message.addMessageContent("image1", image);

            // 缩略图
            File thumbnailFile = new File(thumbnailPath);
            fileName = thumbnailFile.getName();
            filePath = thumbnailFile.getAbsolutePath();
            width = 0;
            height = 0;
            inputStream = null;
            try {
                inputStream = new FileInputStream(filePath);
                BitmapFactory.Options options = ImageUtil.getBitmapOptions(inputStream);
                width = options.outWidth;
                height = options.outHeight;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            ImageMessageContent imageThumb = helper.newImageMessageContent();
            imageThumb.setFileName(fileName);
            imageThumb.setFilePath(filePath);
            imageThumb.setHeight(height);
            imageThumb.setWidth(width);
            imageThumb.setFileUploadListener(new ProgressListener<String>() {

                @Override
                public void onSuccess(final String response) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onProgress(final float progress) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onError(int errorCode, final String errorMsg) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

            });
            // The key "image2" marks the thumbnail, and the receiver stores it as the small file.
            message.addMessageContent("image2", imageThumb);

            TextMessageContent textMessageContent1 = helper.newTextMessageContent(text1);
            message.addMessageContent("text1", textMessageContent1);

            TextMessageContent textMessageContent2 = helper.newTextMessageContent(text2);
            message.addMessageContent("text2", textMessageContent2);

            // Arrays.toString turns this array into the template string "[image1, image2, text1,
            // text2]". The cast requires newCustomMessage to return a BDHiIMCustomMessage, since
            // setMsgTemplate is only reachable on that class; otherwise it throws
            // ClassCastException.
            String[] contentKeys = new String[]{
                    "image1",
                    "image2",
                    "text1",
                    "text2"
            };
            ((BDHiIMCustomMessage) message).setMsgTemplate(Arrays.toString(contentKeys));

            message.setAddresserName(strId);
            message.setCompatibleText("收到一条自定义消息。");

            message.setNotificationText("收到一条自定义消息。");

        }
        return message;
    }

    /**
     * Returns null when the path is empty or the file is missing. Otherwise it sets only the file
     * name, the absolute path and len as the duration, passed through in whatever unit the caller
     * uses. The receiver later reads getFileSize and getDuration from this content.
     */
    private static VoiceMessage createVoiceMessage(final Context context, String filePath, int len, String strId) {
        VoiceMessage message = null;
        if (!TextUtils.isEmpty(filePath) && (new File(filePath)).exists()) {
            // 声音

            String fileName;
            File uploadingFile = new File(filePath);
            fileName = uploadingFile.getName();
            filePath = uploadingFile.getAbsolutePath();

            VoiceMessageContent voiceMessageContent = IMPlusSDK.getImpClient().getMessageHelper()
                    .newVoiceMessageContent();
            voiceMessageContent.setFileName(fileName);
            voiceMessageContent.setFilePath(filePath);
            voiceMessageContent.setDuration(len);
            // As with the image contents, each callback casts context to Activity, so the caller
            // must pass an Activity.
            voiceMessageContent.setFileUploadListener(new ProgressListener<String>() {

                @Override
                public void onProgress(final float progress) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onError(int errorCode, final String errorMsg) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onSuccess(final String result) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }
            });

            message = IMPlusSDK.getImpClient().getMessageHelper().newVoiceMessage();
            message.setAddresserName(strId);
            message.setCompatibleText("收到一段语音");
            message.setVoice(voiceMessageContent);
            message.setNotificationText("收到一段语音");

        }
        return message;
    }

    /**
     * Uses the same guards as the other send methods. The message is built and sent on a new
     * thread.
     */
    public static void sendVoiceMessage(final Context context, final String filePath, final int len,
            final String strId, final IMConversation conversation) {
        if (!NetworkUtil.isConnected()) {
            Toast.makeText(context, "请检查网络是否连接", Toast.LENGTH_LONG).show();
            return;
        }
        UserStatus status = IMPlusSDK.getImpClient().getCurrentUserStatus();
        if (status != UserStatus.ONLINE) {
            Toast.makeText(context, "请返回聊天列表刷新试试", Toast.LENGTH_LONG).show();
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // A missing or empty file path makes this null, and it is passed to sendMessage
                // unchanged.
                VoiceMessage voiceMessage = createVoiceMessage(context, filePath, len, strId);
                conversation.sendMessage(voiceMessage);
            }

        }.start();
    }

    /**
     * Uses the same guards. Building runs on the background thread, and a JSONException from
     * createNoticeMessage is only printed there.
     */
    public static void sendNoticeMessage(final Context context, final Clock clock, final String strId,
            final IMConversation conversation) {
        if (!NetworkUtil.isConnected()) {
            Toast.makeText(context, "请检查网络是否连接", Toast.LENGTH_LONG).show();
            return;
        }
        UserStatus status = IMPlusSDK.getImpClient().getCurrentUserStatus();
        if (status != UserStatus.ONLINE) {
            Toast.makeText(context, "请返回聊天列表刷新试试", Toast.LENGTH_LONG).show();
            return;
        }
        new Thread() {

            @Override
            public void run() {
                CustomMessage noticeMessage = null;
                try {
                    noticeMessage = createNoticeMessage(context, clock, strId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                conversation.sendMessage(noticeMessage);
            }
        }.start();
    }

    /**
     * Builds a reminder as a custom message with two text contents. "type" holds the literal
     * "reminder", and "content" holds a JSON object with the keys content, event, fireDate,
     * repeatType, reminderType and createTime, which are the names the CUSTOM branch of
     * getChatMsgEntity reads back. clock must be non-null.
     */
    public static CustomMessage createNoticeMessage(final Context context, final Clock clock, String strId)
            throws JSONException {
        TextMessageContent textMessageContent1 = IMPlusSDK.getImpClient().getMessageHelper()
                .newTextMessageContent("reminder");
        JSONObject jsonObject = new JSONObject();
        // With org.json, putting a null value removes the key. A Clock whose text is null
        // therefore produces JSON with no "content", which the receiver cannot parse as a
        // reminder.
        jsonObject.put("content", clock.text);
        jsonObject.put("event", clock.event);
        jsonObject.put("fireDate", clock.alarmTime);
        // The period is sent as an English name. The receiver maps it back through
        // getChinesePeriodName and then getPeriodType, so the two ScheduleUtil mappings must stay
        // inverse to each other.
        jsonObject.put("repeatType", ScheduleUtil.getInstance().getEnglishPeriodName(clock.period));
        jsonObject.put("reminderType", clock.remindType);
        jsonObject.put("createTime", clock.createTime);
        TextMessageContent textMessageContent2 = IMPlusSDK.getImpClient().getMessageHelper()
                .newTextMessageContent(jsonObject.toString());
        CustomMessage noticeMessage = IMPlusSDK.getImpClient().getMessageHelper().newCustomMessage();
        noticeMessage.setAddresserName(strId);
        noticeMessage.setCompatibleText("收到一个语音提醒");
        noticeMessage.setNotificationText("收到一个语音提醒");
        noticeMessage.addMessageContent("type", textMessageContent1);
        noticeMessage.addMessageContent("content", textMessageContent2);
        return noticeMessage;
    }

    /**
     * Appends the converted message to the end of the list, and does nothing when the list or the
     * message is null. The message must be a BDHiIMMessage, or the cast throws.
     */
    public static void receiveMessage(List<ChatMsgEntity> list, IMMessage newMessage) {
        if (list != null && newMessage != null) {
            list.add(getChatMsgEntity((BDHiIMMessage) newMessage));
        }
    }

    /**
     * Refreshes every entry whose ID matches, not just the first one. Only the date, text and
     * status are copied from a fresh conversion; the display type, name, files and clock of the
     * existing entry stay as they were.
     */
    public static void updateMessage(List<ChatMsgEntity> list, IMMessage oldMessage) {
        if (list != null && oldMessage != null) {
            for (ChatMsgEntity msg : list) {
                if (msg.getMessageID() == oldMessage.getMessageID()) {
                    ChatMsgEntity temp = getChatMsgEntity((BDHiIMMessage) oldMessage);
                    msg.setDate(temp.getDate());
                    msg.setText(temp.getText());
                    msg.setStatus(temp.getStatus());
                }
            }
        }
    }

    /**
     * Never returns null. A null message gives an entity dated at time 0 with msgType false and a
     * null name and text. Otherwise the common fields are filled first and the switch adds the
     * fields specific to each type.
     */
    public static ChatMsgEntity getChatMsgEntity(BDHiIMMessage message) {
        ChatMsgEntity msg = new ChatMsgEntity();
        if (message != null) {
            msg.setMessageID(message.getMessageID());
            msg.setDate(getTimeLabel(message.getServerTime()));
            // The status is stored as the enum constant's name string.
            msg.setStatus(message.getStatus().name());
            // msgType is true when the current user is the addressee, that is, when the message
            // was received rather than sent. getCurrentUserID must be non-null or this throws.
            msg.setMsgType(IMPlusSDK.getImpClient().getCurrentUserID().equals(message.getAddresseeID()));
            msg.setName(message.getAddresserName());
            // The ID combines the message ID and the sequence number; for example, ID 42 with
            // sequence 7 gives "42:7".
            msg.setId(message.getMessageID() + ":" + message.getMsgSeq());
            BDHI_IMMESSAGE_TYPE msgType = message.getMessageType();
            // A null message type makes the switch throw NullPointerException.
            switch (msgType) {
                case TEXT:
                    msg.setDisplayMsgType("text");
                    BDHiIMTextMessage textMessage = (BDHiIMTextMessage) message;
                    // Only the first text content is shown, and the text is an empty string when
                    // that content is null.
                    msg.setText(textMessage.getText(0) != null ? textMessage.getText(0).getText() : "");
                    break;
                case VOICE:
                    msg.setDisplayMsgType("voice");
                    BDHiIMVoiceMessage voiceMessage = (BDHiIMVoiceMessage) message;
                    msg.setText(voiceMessage.getCompatibleText());
                    VoiceMessageContent voiceMessageContent = voiceMessage.getVoice();
                    // The file fields are filled only when voice content exists. Otherwise the
                    // entity has just the compatible text.
                    if (voiceMessageContent != null) {
                        msg.setBigFileName(voiceMessageContent.getFileName());
                        msg.setBigFileMessageContent(voiceMessageContent);
                        msg.setFileSize(voiceMessageContent.getFileSize());
                        msg.setDuration(voiceMessageContent.getDuration());
                    }
                    break;
                case IMAGE:
                    msg.setDisplayMsgType("image");
                    BDHiIMImageMessage imageMessage = (BDHiIMImageMessage) message;
                    msg.setText(imageMessage.getCompatibleText());
                    ImageMessageContent imageOrigin = imageMessage.getImage();
                    ImageMessageContent imageThumb = imageMessage.getThumbnailImage();
                    // The thumbnail fills the file fields and the original fills the big-file
                    // fields. Each is set only when it has a non-empty file name.
                    if (imageThumb != null && !TextUtils.isEmpty(imageThumb.getFileName())) {
                        msg.setFileName(imageThumb.getFileName());
                        msg.setFileMessageContent(imageThumb);
                    }
                    if (imageOrigin != null && !TextUtils.isEmpty(imageOrigin.getFileName())) {
                        msg.setBigFileName(imageOrigin.getFileName());
                        msg.setBigFileMessageContent(imageOrigin);
                    }
                    break;
                case FILE:
                    // File messages are displayed as plain text showing their compatible text.
                    msg.setDisplayMsgType("text");
                    BDHiIMFileMessage fileMessage = (BDHiIMFileMessage) message;
                    msg.setText(fileMessage.getCompatibleText());
                    break;
                // The CUSTOM branch fills in reminders, where "type" is "reminder". Other custom
                // messages go on to the default branch below, which reads their texts and images.
                case CUSTOM:
                    if (message instanceof BDHiIMCustomMessage) {
                        BDHiIMCustomMessage noticeMessage = (BDHiIMCustomMessage) message;
                        IMMessageContent imType = noticeMessage
                                .getMessageContent("type");
                        IMMessageContent imContent = noticeMessage
                                .getMessageContent("content");
                        // Both keys must be present and both must be TextMessageContent. Otherwise
                        // the display type stays unset and the check below falls through to
                        // default.
                        if (imType != null && imType instanceof TextMessageContent && imContent != null
                                && imContent instanceof TextMessageContent) {
                            TextMessageContent type = (TextMessageContent) imType;
                            TextMessageContent content = (TextMessageContent) imContent;
                            if ("reminder".equals(type.getText())) {
                                try {
                                    // If the text is not valid JSON, the exception fires before
                                    // "notice" is set, so the message falls through to default. If
                                    // a later key such as fireDate is missing, the exception fires
                                    // after "notice" is set, so setClock is never reached and the
                                    // entity stays a notice without a clock.
                                    JSONObject con = new JSONObject(content.getText());
                                    msg.setDisplayMsgType("notice");
                                    Clock clock = new Clock();
                                    clock.text = con.getString("content");
                                    // event 字段可能缺失，缺失时忽略
                                    try {
                                        clock.event = con.getString("event");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    clock.alarmTime = con.getLong("fireDate");
                                    // The time and date labels are both derived from the same
                                    // fireDate milliseconds, formatted as "HH:mm" and
                                    // "yyyy-MM-dd".
                                    clock.time = DateUtil.formatDateTime(clock.alarmTime, "HH:mm");
                                    clock.date = DateUtil.formatDateTime(clock.alarmTime, "yyyy-MM-dd");
                                    clock.period = ScheduleUtil
                                            .getInstance()
                                            .getPeriodType(
                                                    ScheduleUtil.getInstance().getChinesePeriodName(
                                                            con.getString("repeatType")));
                                    clock.remindType = con.getString("reminderType");
                                    clock.createTime = con.getLong("createTime");
                                    msg.setClock(clock);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // The break is taken only when the reminder branch set "notice". Any other
                    // case here continues into default on purpose.
                    if ("notice".equals(msg.getDisplayMsgType())) {
                        break;
                    }
                default:
                    // This overwrites the display type with "custom" for any type not listed above
                    // and for custom messages that are not reminders.
                    msg.setDisplayMsgType("custom");
                    if (message instanceof BDHiIMCustomMessage) {
                        BDHiIMCustomMessage customMessage = (BDHiIMCustomMessage) message;
                        String msgTemplate = customMessage.getMsgTemplate();
                        msg.setMsgTemplate(msgTemplate);
                        IMMessageContent textMessageContent1 = customMessage
                                .getMessageContent("text1");
                        IMMessageContent textMessageContent2 = customMessage
                                .getMessageContent("text2");
                        if (textMessageContent1 != null && textMessageContent1 instanceof TextMessageContent
                                && textMessageContent2 != null && textMessageContent2 instanceof TextMessageContent) {
                            TextMessageContent imTextMessageContent1 = (TextMessageContent) textMessageContent1;
                            TextMessageContent imTextMessageContent2 = (TextMessageContent) textMessageContent2;
                            // The two texts are joined with no separator; for example, "Hello" and
                            // "World" give "HelloWorld". If either key is missing or is not text,
                            // the text is left unset.
                            msg.setText(imTextMessageContent1.getText() + imTextMessageContent2.getText());
                        }
                        IMMessageContent imageMessageContent1 = customMessage
                                .getMessageContent("image1");
                        // instanceof is false for a missing key, so an absent "image1" leaves the
                        // big-file fields untouched.
                        if (imageMessageContent1 instanceof ImageMessageContent) {
                            ImageMessageContent imImageMessageContent1 = (ImageMessageContent) imageMessageContent1;
                            if (imImageMessageContent1 != null
                                    && !TextUtils.isEmpty(imImageMessageContent1.getFileName())) {
                                msg.setBigFileName(imImageMessageContent1.getFileName());
                                msg.setBigFileMessageContent(imImageMessageContent1);
                            }
                        }

                        IMMessageContent imageMessageContent2 = customMessage
                                .getMessageContent("image2");
                        if (imageMessageContent2 instanceof ImageMessageContent) {
                            ImageMessageContent imImageMessageContent2 = (ImageMessageContent) imageMessageContent2;
                            if (imImageMessageContent2 != null
                                    && !TextUtils.isEmpty(imImageMessageContent2.getFileName())) {
                                msg.setFileName(imImageMessageContent2.getFileName());
                                msg.setFileMessageContent(imImageMessageContent2);
                            }
                        }

                    } else {
                        // A message that reaches default but is not a BDHiIMCustomMessage shows
                        // only its compatible text.
                        msg.setText(message.getCompatibleText());
                    }
                    break;
            }
        } else {
            msg.setDate(getTimeLabel(0L));
            msg.setMsgType(false);
            msg.setName(null);
            msg.setText(null);
        }
        return msg;
    }

    /**
     * Formats epoch milliseconds with the default locale and time zone, so 0 gives the epoch
     * instant in the device's zone. A new SimpleDateFormat is created per call because that class
     * is not thread-safe, and this method can run on several of the background threads at once.
     */
    private static String getTimeLabel(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date sendTime = new Date(time);
        return format.format(sendTime);
    }

}
