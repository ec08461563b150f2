package com.company.NetSDK;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the camera vendor's device SDK (a native library talking to a camera on the local
 * network): a plain stand-in of one camera, reached at its access point's address, that takes a
 * login and keeps the configuration it is given. A configuration travels as JSON text in the
 * caller's char buffer; the camera stores the last one set under each name and answers with it
 * (or with a fresh default) when asked.
 */
public final class INetSDK {
    /** Networks the stand-in camera sees around it. */
    public static final List<String> VISIBLE_NETWORKS = new ArrayList<>();
    /** Configurations set on the stand-in camera, by name. */
    public static final Map<String, String> CONFIGS = new HashMap<>();
    private static final Gson GSON = new Gson();
    private static boolean initialized;
    private static long lastLoginId;

    private INetSDK() {
    }

    public static boolean Init(Object disconnectCallback) {
        initialized = true;
        return true;
    }

    public static void Cleanup() {
        initialized = false;
    }

    /** Logs in to the camera at address:port; 0 when the SDK is not set up or a credential is empty. */
    public static long Login(String address, int port, String user, String password) {
        if (!initialized || address == null || user == null || user.isEmpty() || password == null || password.isEmpty()) {
            return 0;
        }
        return ++lastLoginId;
    }

    public static boolean Logout(long loginId) {
        return initialized && loginId != 0;
    }

    /** Command 136: the wireless networks the camera sees. */
    public static boolean GetDevConfig(long loginId, int command, int channel, Object[] out, int size, int waitTime) {
        if (!initialized || loginId == 0 || command != 136 || !(out[0] instanceof SDKDEV_WLAN_DEVICE_LIST_EX2)) {
            return false;
        }
        SDKDEV_WLAN_DEVICE_LIST_EX2 list = (SDKDEV_WLAN_DEVICE_LIST_EX2) out[0];
        list.bWlanDevCount = Math.min(VISIBLE_NETWORKS.size(), list.lstWlanDev.length);
        for (int i = 0; i < list.bWlanDevCount; i++) {
            byte[] ssid = VISIBLE_NETWORKS.get(i).getBytes();
            System.arraycopy(ssid, 0, list.lstWlanDev[i].szSSID, 0, Math.min(ssid.length, list.lstWlanDev[i].szSSID.length));
        }
        return true;
    }

    public static boolean GetNewDevConfig(long loginId, String command, int channel, char[] buffer, int size,
                                          Integer error, int waitTime) {
        if (!initialized || loginId == 0) {
            return false;
        }
        String config = CONFIGS.get(command);
        if (config == null) {
            Object fresh = command.equals("NTP") ? new CFG_NTP_INFO() : command.equals("WLan") ? new CFG_NETAPP_WLAN() : null;
            if (fresh == null) {
                return false;
            }
            config = GSON.toJson(fresh);
        }
        return write(config, buffer, size);
    }

    public static boolean SetNewDevConfig(long loginId, String command, int channel, char[] buffer, int size,
                                          Integer error, Object restart, int waitTime) {
        if (!initialized || loginId == 0) {
            return false;
        }
        CONFIGS.put(command, read(buffer));
        return true;
    }

    public static boolean PacketData(String command, Object config, char[] buffer, int size) {
        return write(GSON.toJson(config), buffer, size);
    }

    public static boolean ParseData(String command, char[] buffer, Object config, Object reserved) {
        try {
            Object parsed = GSON.fromJson(read(buffer), config.getClass());
            for (Field field : config.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(config, field.get(parsed));
                }
            }
            return true;
        } catch (RuntimeException | IllegalAccessException e) {
            return false;
        }
    }

    private static boolean write(String text, char[] buffer, int size) {
        if (text.length() >= Math.min(size, buffer.length)) {
            return false;
        }
        text.getChars(0, text.length(), buffer, 0);
        buffer[text.length()] = 0;
        return true;
    }

    private static String read(char[] buffer) {
        int end = 0;
        while (end < buffer.length && buffer[end] != 0) {
            end++;
        }
        return new String(buffer, 0, end);
    }
}
