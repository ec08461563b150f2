package com.thanosfisherman.wifiutils.wifiDisconnect;

/** Stand-in for WifiUtils' disconnect callback (see WifiUtils). */
public interface DisconnectionSuccessListener {
    void success();

    void failed(DisconnectionErrorCode errorCode);
}
