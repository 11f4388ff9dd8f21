/*
 * Stand-in for the IM SDK's voice content, written from this app's calls (util/MessageUtil.java).
 */
package com.baidu.imc.message.content;

public class VoiceMessageContent extends FileMessageContent {

    private int mDuration;

    /**
     * The length the app measured (AudioMessage.getWavFileTimeLength), kept as given.
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    public int getDuration() {
        return mDuration;
    }
}
