package com.company.NetSDK;

/** Stand-in for the camera SDK's settings of one Wi-Fi interface (see INetSDK). */
public class CFG_WLAN_INFO {
    public byte[] szSSID = new byte[36];
    public byte[][] szKeys = new byte[4][32];
    public int nEncryption;
    public boolean bEnable;
    public boolean bConnectEnable;
    public int nKeyID;
    public boolean bKeyFlag;
    public boolean bLinkEnable;
    public CFG_WLAN_NETWORK stuNetwork = new CFG_WLAN_NETWORK();
}
