package com.company.NetSDK;

/** Stand-in for the camera SDK's NTP configuration (see INetSDK). */
public class CFG_NTP_INFO {
    public boolean bEnable;
    public int emTimeZoneType;
    public byte[] szTimeZoneDesc = new byte[128];
}
