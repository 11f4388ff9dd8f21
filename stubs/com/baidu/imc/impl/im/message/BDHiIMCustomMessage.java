/*
 * Stand-in for the IM SDK's custom message implementation, written from this app's calls
 * (util/MessageUtil.java: named contents and a template string).
 */
package com.baidu.imc.impl.im.message;

import com.baidu.imc.message.CustomMessage;
import com.baidu.imc.message.content.FileMessageContent;
import com.baidu.imc.message.content.IMMessageContent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BDHiIMCustomMessage extends BDHiIMMessage implements CustomMessage {

    private Map<String, IMMessageContent> mContents = new LinkedHashMap<String, IMMessageContent>();
    private String mMsgTemplate;

    @Override
    public BDHI_IMMESSAGE_TYPE getMessageType() {
        return BDHI_IMMESSAGE_TYPE.CUSTOM;
    }

    @Override
    public void addMessageContent(String key, IMMessageContent content) {
        mContents.put(key, content);
    }

    /**
     * null when no content was added under key.
     */
    public IMMessageContent getMessageContent(String key) {
        return mContents.get(key);
    }

    public void setMsgTemplate(String msgTemplate) {
        mMsgTemplate = msgTemplate;
    }

    public String getMsgTemplate() {
        return mMsgTemplate;
    }

    @Override
    public List<FileMessageContent> getFileContents() {
        List<FileMessageContent> files = super.getFileContents();
        for (IMMessageContent content : mContents.values()) {
            if (content instanceof FileMessageContent) {
                files.add((FileMessageContent) content);
            }
        }
        return files;
    }

    @Override
    public BDHiIMMessage copyForAddressee() {
        BDHiIMCustomMessage copy = (BDHiIMCustomMessage) super.copyForAddressee();
        copy.mContents = new LinkedHashMap<String, IMMessageContent>();
        for (Map.Entry<String, IMMessageContent> entry : mContents.entrySet()) {
            IMMessageContent content = entry.getValue();
            if (content instanceof FileMessageContent) {
                content = ((FileMessageContent) content).copyForAddressee();
            }
            copy.mContents.put(entry.getKey(), content);
        }
        return copy;
    }
}
