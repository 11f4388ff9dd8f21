/*
 * Holds the display state of one chat message: who sent it, when, how it is shown and the text,
 * file or voice data behind it.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.baidu.imc.message.content.IMMessageContent;
import com.baidu.imc.message.content.ImageMessageContent;

/**
 * One row of a conversation, built from an IM message by MessageUtil.getChatMsgEntity.
 * displayMsgType is one of "text", "voice", "image", "notice" and "custom".
 */
public class ChatMsgEntity {

    // IM 消息id
    private int messageID;
    // 消息id:序号
    private String id;
    // 显示时间
    private String date;
    // 发送状态
    private String status;
    // true 收到的消息, false 发出的消息
    private boolean isComMsg = true;
    // 发送者名称
    private String name;
    private String displayMsgType;
    private String text;
    // 原图或语音文件
    private String bigFileName;
    /**
     * The IM content for the original image or voice file named in bigFileName.
     */
    private IMMessageContent bigFileMessageContent;
    // 缩略图
    private String fileName;
    /**
     * The IM image content for the thumbnail named in fileName.
     */
    private ImageMessageContent fileMessageContent;
    private int fileSize;
    // 语音时长
    private int duration;
    private String msgTemplate;
    // 语音提醒
    private Clock clock;

    /**
     * messageID is the numeric IM id, kept apart from the string id set through setId.
     */
    public int getMessageID() {
        return messageID;
    }

    public void setMessageID(int messageID) {
        this.messageID = messageID;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * date is a display string, stored as given; no parsing happens here.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Despite its name this returns isComMsg, true for a received message and false for a sent
     * one, not displayMsgType.
     */
    public boolean getMsgType() {
        return isComMsg;
    }

    /**
     * Sets isComMsg; the field starts true, so an entity never given a direction counts as
     * received.
     */
    public void setMsgType(boolean isComMsg) {
        this.isComMsg = isComMsg;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayMsgType() {
        return displayMsgType;
    }

    public void setDisplayMsgType(String displayMsgType) {
        this.displayMsgType = displayMsgType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBigFileName(String bigFileName) {
        this.bigFileName = bigFileName;
    }

    public IMMessageContent getBigFileMessageContent() {
        return bigFileMessageContent;
    }

    public void setBigFileMessageContent(IMMessageContent bigFileMessageContent) {
        this.bigFileMessageContent = bigFileMessageContent;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ImageMessageContent getFileMessageContent() {
        return fileMessageContent;
    }

    public void setFileMessageContent(ImageMessageContent fileMessageContent) {
        this.fileMessageContent = fileMessageContent;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMsgTemplate(String msgTemplate) {
        this.msgTemplate = msgTemplate;
    }

    /**
     * Set for voice reminder messages; null when never set.
     */
    public Clock getClock() {
        return clock;
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }
}
