package com.thanosfisherman.wifiutils.wifiConnect;

/** Stand-in for WifiUtils' connection callback (see WifiUtils). */
public interface ConnectionSuccessListener {
    void success();

    void failed(ConnectionErrorCode errorCode);
}
