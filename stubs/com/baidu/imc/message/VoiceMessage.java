/*
 * Stand-in for the IM SDK's voice message, written from this app's calls (util/MessageUtil.java).
 */
package com.baidu.imc.message;

import com.baidu.imc.message.content.VoiceMessageContent;

public interface VoiceMessage extends IMMessage {

    void setVoice(VoiceMessageContent voice);
}
