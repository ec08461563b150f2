package com.thanosfisherman.wifiutils.wifiDisconnect;

/** Stand-in for WifiUtils' disconnect failure reasons (see WifiUtils). */
public enum DisconnectionErrorCode {
    COULD_NOT_DISCONNECT
}
