/*
 * Stand-in for the IM SDK's conversation listener, written from this app's calls (MessageUtil's
 * receiveMessage and updateMessage take what it hands on).
 */
package com.baidu.imc.listener;

import com.baidu.imc.message.IMMessage;

/**
 * Set on an IMConversation; called on the main thread. onNewMessage gets each message added to
 * the conversation, the user's own sent ones (status SENDING or SEND_FAILED) and the peer's
 * (RECEIVED); onMessageChanged gets a sent message whose status changed.
 */
public interface IMConversationListener {

    void onNewMessage(IMMessage message);

    void onMessageChanged(IMMessage message);
}
