/*
 * Drives a native audio engine from Java to record voice messages into files and to play WAV
 * files. Native code reports back through the static On… callbacks. Each callback posts a message
 * to one static Handler. The handler writes each captured packet to the oldest open file stream,
 * closes that stream when its capture ends, and tells the play listener when playback ends.
 * Recording and playing flags, the current path, the listener and the stream queue are static and
 * shared. The private constructor sets up the engine once for the singleton, and onDestroy tears
 * it down.
 */
package com.example.audiomessage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.bdg.rehab.doctor.DoctorApplication;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;

public class AudioMessage {
    private static final String TAG = "AudioMessage";
    private Context mContext;

    /**
     * Static, so shared by every caller; beginRecord sets it once capture opens, and stopRecord or
     * the end-of-data message for the last queued stream clears it.
     */
    private static boolean mIsRecording = false;

    /**
     * Set only after a start succeeds; cleared by a successful stop or by the native end-of-play
     * message.
     */
    private static boolean mIsPlaying = false;

    /**
     * The codes the handler switches on; the first three are posted by the static callbacks below.
     */
    private static final int TYPE_AUDIOTERM_ONSENDPACKET = 1001;
    private static final int TYPE_AUDIOTERM_ONENDOFPLAYWAVFILE = 1002;
    private static final int TYPE_AUDIOTERM_ONENDOFRECORDDATA = 1003;
    private static final int TYPE_AUDIOTERM_SPEAKENDRECV = 1004;

    /**
     * Overwritten by every successful start of either play method, and read when that play ends.
     */
    private static String mCurFilePath;
    private static OnPlayListener mOnPlayListener;

    /**
     * A native method that is implemented by the 'audiomessage-jni' native library,
     * which is packaged with this application.
     */
    public static native String stringFromJNI();

    public native void SetJniEnvForCallBack();


    public static native boolean CreateAudioTerm();

    public static native boolean OpenDeviceAudioTerm(int nSamplesPerSec, int audioDevice);

    public static native boolean EnableAPMAudioTerm(boolean bEnable);

    public static native boolean EnableHPFinAPMAudioTerm(boolean bEnable);

    public static native boolean EnableNSinAPMAudioTerm(boolean bEnable);

    public static native boolean CloseDeviceAudioTerm();

    public static native boolean OpenAudioInAudioTerm();

    public static native boolean CloseAudioInAudioTerm();

    public static native void ReleaseAudioTerm();

    public static native boolean ResetInAudioTerm();


    /**
     * One stream per capture, oldest first. A capture's packets and its end come in order, so they
     * belong to the stream at the head, even once the next recording has opened its own.
     */
    static LinkedList<FileOutputStream> mFouts = new LinkedList<FileOutputStream>();

    /**
     * Points at a fresh array for each packet, so it holds only the latest copy.
     */
    private static byte[] mByteArray;

    static {
        // Runs when the class is first used, so the library is loaded before any native method can
        // be called.
        System.loadLibrary("audiomessage-jni");
    }

    /**
     * Built without a Looper argument, so it dispatches on the looper of the thread that
     * initializes the class; all stream writes and closes happen on that one thread, in posting
     * order.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == TYPE_AUDIOTERM_ONSENDPACKET) {
                try {
                    // A packet is dropped if the queue is empty or its head is null, which is the
                    // case when the file could not be opened.
                    if (mFouts.peek() != null) {
                        mFouts.peek().write((byte[]) msg.obj);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == TYPE_AUDIOTERM_ONENDOFPLAYWAVFILE) {
                if (mOnPlayListener != null) {
                    mOnPlayListener.onPlayEnd(mCurFilePath);
                }
                mIsPlaying = false;
            } else if (msg.what == TYPE_AUDIOTERM_ONENDOFRECORDDATA) {
                // A recording's file is closed only here, when native code reports the end of its
                // data. stopRecord only clears the flag; a recording begun since keeps it set.
                try {
                    FileOutputStream fout = mFouts.poll();
                    if (fout != null) {
                        fout.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (mFouts.isEmpty()) {
                    mIsRecording = false;
                }
            } else if (msg.what == TYPE_AUDIOTERM_SPEAKENDRECV) {
                Log.d(TAG, "speakendrecv");
            }
        }
    };

    public interface OnPlayListener {
        void onPlayEnd(String path);
    }

    // Holder idiom: the instance is created lazily and thread-safely on the first getInstance() call.
    private static class InstanceCreator {
        private static final AudioMessage M_INSTANCE = new AudioMessage();
    }

    private AudioMessage() {
        // Uses the application-wide context, which the path helpers below need to find the
        // external cache dir.
        mContext = DoctorApplication.getContext();
        init();
    }

    public static AudioMessage getInstance() {
        return InstanceCreator.M_INSTANCE;
    }

    private void init() {
        SetJniEnvForCallBack();

        // Each setup step runs even if an earlier one failed; a failure only shows a toast, so the
        // instance is still created.
        if (!CreateAudioTerm()) {
            MethodUtils.showToast("CreateAudioTerm失败", false);
        }
        if (!OpenDeviceAudioTerm(48000, 1)) {
            MethodUtils.showToast("OpenDeviceAudioTerm失败", false);
        }
        if (!EnableAPMAudioTerm(true)) {
            MethodUtils.showToast("EnableAPMAudioTerm失败", false);
        }

        if (!EnableHPFinAPMAudioTerm(true)) {
            MethodUtils.showToast("EnableHPFinAPMAudioTerm失败", false);
        }
        if (!EnableNSinAPMAudioTerm(true)) {
            MethodUtils.showToast("EnableNSinAPMAudioTerm失败", false);
        }
    }

    public void onDestroy() {
        // Undoes init in reverse order. getInstance keeps returning the same object afterwards,
        // and init does not run again.
        EnableAPMAudioTerm(false);
        CloseDeviceAudioTerm();
        ReleaseAudioTerm();
    }

    public void beginRecord(String path) {
        // The previous stream stays in the queue until its own end-of-data message arrives.
        if (mIsRecording) {
            stopRecord();
        }
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            MethodUtils.showToast("录音文件创建失败", false);
        }
        // Capture starts even if the file could not be created above; its packets are dropped.
        if (OpenAudioInAudioTerm()) {
            mIsRecording = true;
            // Added at the tail, possibly as null, so this capture's packets reach it only after
            // the streams of earlier captures have been polled.
            mFouts.add(fout);
        } else {
            MethodUtils.showToast("开始录音失败", false);
            // No capture, so no end of data will close the file.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopRecord() {
        if (mIsRecording) {
            // Both calls must succeed to clear the flag; because && short-circuits,
            // ResetInAudioTerm is skipped if CloseAudioInAudioTerm fails.
            if (CloseAudioInAudioTerm() && ResetInAudioTerm()) {
                mIsRecording = false;
            } else {
                MethodUtils.showToast("停止失败", false);
            }
        }
    }

    public void beginPlay(String path, OnPlayListener l) {
        // stopPlay fires onPlayEnd for the old path with the old listener before the new path and
        // listener are stored.
        if (mIsPlaying) {
            stopPlay();
        }
        boolean ret = StartPlayWavFileAudioTerm(path, 1);
        if (ret) {
            mIsPlaying = true;
            mCurFilePath = path;
            mOnPlayListener = l;
        } else {
            MethodUtils.showToast("播放失败", false);
        }
    }

    public void stopPlay() {
        if (mIsPlaying) {
            if (StopPlayWavFileAudioTerm()) {
                mIsPlaying = false;
                // A manual stop also reaches the listener, with the path that was playing.
                if (mOnPlayListener != null) {
                    mOnPlayListener.onPlayEnd(mCurFilePath);
                }
            } else {
                MethodUtils.showToast("停止播放失败", false);
            }
        }
    }

    public boolean isPlaying(String filePath) {
        // mCurFilePath is read only while a play is marked active.
        if (mIsPlaying && mCurFilePath.equals(filePath)) {
            return true;
        } else {
            return false;
        }
    }

    public int getWavFileTimeLength(String fileName) {
        // Passes queue id 1, the same id both play methods use.
        return GetWavFileTimeLengthAudioTerm(fileName, 1);
    }

    public static native boolean StartPlayWavFileAudioTerm(String szFileToPlay, int audioQueueID);

    public static native boolean StopPlayWavFileAudioTerm();

    public static native int GetWavFileTimeLengthAudioTerm(String wavfile, int audioQueueID);


    /**
     * Native code calls this for each captured packet. Only the first nLen bytes of pData are
     * copied, so nLen must not exceed pData.length; with nLen 320, indices 0 to 319 are copied.
     */
    public static void OnSendPacket(byte[] pData, int nLen) {
        Message msg = Message.obtain();
        msg.what = TYPE_AUDIOTERM_ONSENDPACKET;
        msg.arg1 = nLen;

        if (mByteArray != null) {
            mByteArray = null;
        }
        mByteArray = new byte[nLen];
        for (int i = 0; i < nLen; i++) {
            mByteArray[i] = pData[i];
        }
        // Each message carries its own copy so queued packets are not overwritten
        msg.obj = mByteArray;
        mHandler.sendMessage(msg);
    }

    /**
     * Posted rather than handled here, so onPlayEnd runs on the handler's looper.
     */
    public static void OnEndOfPlayWavFile() {
        Message msg = Message.obtain();
        msg.what = TYPE_AUDIOTERM_ONENDOFPLAYWAVFILE;
        mHandler.sendMessage(msg);
    }

    /**
     * Each message closes exactly one stream, the oldest, so it must arrive once per capture that
     * opened, in the order the captures began.
     */
    public static void OnEndOfRecordData() {
        Message msg = Message.obtain();
        msg.what = TYPE_AUDIOTERM_ONENDOFRECORDDATA;
        mHandler.sendMessage(msg);
    }


    public String getNewFilePath(String uid) {
        // Recordings go in an audiomessage folder under the app's external cache, which is created
        // on demand.
        String path = mContext.getExternalCacheDir().getPath();
        path += "/audiomessage";
        File d = new File(path);
        if (!d.exists()) {
            d.mkdirs();
        }
        String fileName = null;
        while (true) {
            Date date = new Date();
            // The generator is reseeded from the clock on each pass, so passes within the same
            // millisecond produce the same int; the loop repeats until the name is not yet in the
            // folder.
            Random random = new Random(System.currentTimeMillis());
            // For example, uid 42 at 1234567 ms gives 42_1234_ followed by the random int, then
            // .wav.
            fileName = uid + "_" + date.getTime() / 1000 + "_" + random.nextInt() + ".wav";
            // isFileExist looks in the same folder, so the test matches the path returned below.
            if (!isFileExist(fileName)) {
                break;
            }
        }
        path += "/";
        path += fileName;
        return path;
    }

    public String getFilePath(String fileName) {
        String path = mContext.getExternalCacheDir().getPath();
        path += "/audiomessage";
        File d = new File(path);
        if (!d.exists()) {
            d.mkdirs();
        }
        path += "/";
        path += fileName;
        return path;
    }

    /**
     * Takes a bare file name, whereas isVoiceFileExist takes a full path.
     */
    public boolean isFileExist(String fileName) {
        String path = mContext.getExternalCacheDir().getPath();
        path += "/audiomessage/";
        path += fileName;
        return new File(path).exists();
    }


    public String getVoicePath(String fileName) {
        String path = mContext.getExternalCacheDir().getPath();
        // Voice files live in a separate folder from recordings, also created on demand.
        path += "/baidu/imsdk/files";
        File d = new File(path);
        if (!d.exists()) {
            d.mkdirs();
        }
        path += "/";
        path += fileName;
        return path;
    }

    public boolean isVoiceFileExist(String fileName) {
        // Null gives false; any other value is treated as a full path.
        if (null == fileName) {
            return false;
        }
        return new File(fileName).exists();
    }

    /**
     * Same steps as beginPlay, but it restarts through stopVoicePlay. Both play kinds share one
     * flag, path and listener, so either stop method ends either kind of play.
     */
    public void beginVoicePlay(String path, OnPlayListener l) {
        if (mIsPlaying) {
            stopVoicePlay();
        }
        boolean ret = StartPlayWavFileAudioTerm(path, 1);
        if (ret) {
            mIsPlaying = true;
            mCurFilePath = path;
            mOnPlayListener = l;
        } else {
            MethodUtils.showToast("播放失败", false);
        }
    }

    public void stopVoicePlay() {
        if (mIsPlaying) {
            if (StopPlayWavFileAudioTerm()) {
                mIsPlaying = false;
                if (mOnPlayListener != null) {
                    mOnPlayListener.onPlayEnd(mCurFilePath);
                }
            } else {
                MethodUtils.showToast("停止播放失败", false);
            }
        }
    }

    /**
     * Same test as isPlaying, on the same shared state.
     */
    public boolean isVoicePlaying(String filePath) {
        if (mIsPlaying && mCurFilePath.equals(filePath)) {
            return true;
        } else {
            return false;
        }
    }
}
