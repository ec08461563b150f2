package com.company.NetSDK;

/** Stand-in for the camera SDK's description of one Wi-Fi network (see INetSDK). */
public class SDKDEV_WLAN_DEVICE_EX2 {
    public byte[] szSSID = new byte[36];
}
