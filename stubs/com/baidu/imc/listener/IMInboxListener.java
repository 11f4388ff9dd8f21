/*
 * Stand-in for the IM SDK's inbox listener, written from this app's calls (the chat tab,
 * fragment/ChatFragment, lists the inbox again when it changes).
 */
package com.baidu.imc.listener;

/**
 * Set on an IMInbox; called on the main thread whenever a conversation of it gets a message,
 * changes a message's status or is read.
 */
public interface IMInboxListener {

    void onInboxChanged();
}
