/*
 * Stand-in for the IM SDK's picture message, written from this app's calls (util/MessageUtil.java).
 */
package com.baidu.imc.message;

import com.baidu.imc.message.content.ImageMessageContent;

public interface ImageMessage extends IMMessage {

    void setImage(ImageMessageContent image);

    void setThumbnailImage(ImageMessageContent thumbnailImage);
}
