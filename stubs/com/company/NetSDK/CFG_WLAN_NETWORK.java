package com.company.NetSDK;

/** Stand-in for the camera SDK's network settings of a Wi-Fi interface (see INetSDK). */
public class CFG_WLAN_NETWORK {
    public byte[][] szDnsServers = new byte[2][40];
}
