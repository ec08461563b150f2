package com.company.NetSDK;

/** Stand-in for the camera SDK's Wi-Fi configuration (see INetSDK). */
public class CFG_NETAPP_WLAN {
    public CFG_WLAN_INFO[] stuWlanInfo = {new CFG_WLAN_INFO()};
}
