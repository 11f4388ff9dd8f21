/*
 * Stand-in for the IM SDK's connection state, written from this app's calls (AppUtils compares
 * with CONNECTED).
 */
package com.baidu.imc.type;

public enum ClientConnectStatus {
    DISCONNECTED,
    CONNECTED
}
