/*
 * Stand-in for the IM SDK's message content type, written from this app's calls
 * (util/MessageUtil.java).
 */
package com.baidu.imc.message.content;

public interface IMMessageContent {
}
