package com.thanosfisherman.wifiutils.wifiConnect;

/** Stand-in for WifiUtils' connection failure reasons (see WifiUtils). */
public enum ConnectionErrorCode {
    COULD_NOT_CONNECT
}
