package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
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

    /** A connection to the WPA network ssid, tried by start(). */
    public Connection connectWith(String ssid, String password) {
        return new Connection(ssid, password);
    }

    public final class Connection {
        private final String ssid;
        private final String password;
        private ConnectionSuccessListener listener;

        private Connection(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
        }

        public Connection onConnectionResult(ConnectionSuccessListener listener) {
            this.listener = listener;
            return this;
        }

        /** Adds the network, switches to it and tells the listener whether the phone is on it. */
        public void start() {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            config.preSharedKey = "\"" + password + "\"";
            int networkId = wifiManager.addNetwork(config);
            if (networkId != -1 && wifiManager.enableNetwork(networkId, true) && wifiManager.reconnect() && isWifiConnected(ssid)) {
                listener.success();
            } else {
                listener.failed(ConnectionErrorCode.COULD_NOT_CONNECT);
            }
        }
    }
}
