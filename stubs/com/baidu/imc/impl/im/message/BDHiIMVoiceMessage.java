/*
 * Stand-in for the IM SDK's voice message implementation, written from this app's calls
 * (util/MessageUtil.java).
 */
package com.baidu.imc.impl.im.message;

import com.baidu.imc.message.VoiceMessage;
import com.baidu.imc.message.content.FileMessageContent;
import com.baidu.imc.message.content.VoiceMessageContent;

import java.util.List;

public class BDHiIMVoiceMessage extends BDHiIMMessage implements VoiceMessage {

    private VoiceMessageContent mVoice;

    @Override
    public BDHI_IMMESSAGE_TYPE getMessageType() {
        return BDHI_IMMESSAGE_TYPE.VOICE;
    }

    @Override
    public void setVoice(VoiceMessageContent voice) {
        mVoice = voice;
    }

    public VoiceMessageContent getVoice() {
        return mVoice;
    }

    @Override
    public List<FileMessageContent> getFileContents() {
        List<FileMessageContent> files = super.getFileContents();
        if (mVoice != null) {
            files.add(mVoice);
        }
        return files;
    }

    @Override
    public BDHiIMMessage copyForAddressee() {
        BDHiIMVoiceMessage copy = (BDHiIMVoiceMessage) super.copyForAddressee();
        if (mVoice != null) {
            copy.mVoice = (VoiceMessageContent) mVoice.copyForAddressee();
        }
        return copy;
    }
}
