package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;

/**
 * Stand-in for the WifiUtils library (not served by the Maven registry reached here): the phone's Wi-Fi
 * through Android's WifiManager.
 */
public final class WifiUtils {
    private final WifiManager wifiManager;

    private WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    /** Whether the phone is connected to the network named ssid (WifiInfo quotes a UTF-8 SSID). */
    public boolean isWifiConnected(String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getNetworkId() != -1 && ("\"" + ssid + "\"").equals(info.getSSID());
    }

    /** Disconnects from the current network; the listener hears whether WifiManager did it. */
    public void disconnect(DisconnectionSuccessListener listener) {
        if (wifiManager.disconnect()) {
            listener.success();
        } else {
            listener.failed(DisconnectionErrorCode.COULD_NOT_DISCONNECT);
        }
    }
}
