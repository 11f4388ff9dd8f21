/*
 * Stand-in for the IM SDK's picture message implementation, written from this app's calls
 * (util/MessageUtil.java).
 */
package com.baidu.imc.impl.im.message;

import com.baidu.imc.message.ImageMessage;
import com.baidu.imc.message.content.FileMessageContent;
import com.baidu.imc.message.content.ImageMessageContent;

import java.util.List;

public class BDHiIMImageMessage extends BDHiIMMessage implements ImageMessage {

    private ImageMessageContent mImage;
    private ImageMessageContent mThumbnailImage;

    @Override
    public BDHI_IMMESSAGE_TYPE getMessageType() {
        return BDHI_IMMESSAGE_TYPE.IMAGE;
    }

    @Override
    public void setImage(ImageMessageContent image) {
        mImage = image;
    }

    public ImageMessageContent getImage() {
        return mImage;
    }

    @Override
    public void setThumbnailImage(ImageMessageContent thumbnailImage) {
        mThumbnailImage = thumbnailImage;
    }

    public ImageMessageContent getThumbnailImage() {
        return mThumbnailImage;
    }

    @Override
    public List<FileMessageContent> getFileContents() {
        List<FileMessageContent> files = super.getFileContents();
        if (mImage != null) {
            files.add(mImage);
        }
        if (mThumbnailImage != null) {
            files.add(mThumbnailImage);
        }
        return files;
    }

    @Override
    public BDHiIMMessage copyForAddressee() {
        BDHiIMImageMessage copy = (BDHiIMImageMessage) super.copyForAddressee();
        if (mImage != null) {
            copy.mImage = (ImageMessageContent) mImage.copyForAddressee();
        }
        if (mThumbnailImage != null) {
            copy.mThumbnailImage = (ImageMessageContent) mThumbnailImage.copyForAddressee();
        }
        return copy;
    }
}
