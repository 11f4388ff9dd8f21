/*
 * Stand-in for the IM SDK's user state, written from this app's calls (MessageUtil and
 * NetWorkReceiver compare with ONLINE).
 */
package com.baidu.imc.type;

public enum UserStatus {
    OFFLINE,
    ONLINE
}
