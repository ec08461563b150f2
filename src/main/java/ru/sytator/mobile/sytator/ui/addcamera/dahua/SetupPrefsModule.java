/*
 * Configures a camera through the vendor network SDK for the session given by loginId: it checks
 * whether a Wi-Fi network appears in the camera's scan list and writes the NTP/time-zone and Wi-Fi
 * client settings. Each setter reads, modifies and writes back: getDevConfig fetches the named
 * config block into an SDK object, chosen fields are overwritten, and setDevConfig packs and sends
 * it, so untouched fields keep the device's current values. Strings go into the SDK's fixed-size
 * byte fields through StringToByteArray, which keeps them zero-terminated. Each public method
 * returns false when a device call fails.
 */
package ru.sytator.mobile.sytator.ui.addcamera.dahua;

import android.util.Log;

import com.company.NetSDK.CFG_NETAPP_WLAN;
import com.company.NetSDK.CFG_NTP_INFO;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.SDKDEV_WLAN_DEVICE_LIST_EX2;

import java.util.Arrays;
import java.util.TimeZone;

public class SetupPrefsModule {

    public boolean isWifiVisibleToCamera(long loginId, String ssid, String password){
        int waitTime = 5000; // 获取超时时间
        boolean bRet = false;
        SDKDEV_WLAN_DEVICE_LIST_EX2[] stuTemp = new SDKDEV_WLAN_DEVICE_LIST_EX2[1];
        stuTemp[0] = new SDKDEV_WLAN_DEVICE_LIST_EX2();
        // 136: wireless device list command
        bRet = INetSDK.GetDevConfig(loginId, 136, -1, stuTemp, 0, waitTime);
        if (bRet)
        {
            SDKDEV_WLAN_DEVICE_LIST_EX2 stuDeviceList = stuTemp[0];
            // Walks only the first bWlanDevCount entries; the match is a substring test, so asking
            // for "Home" is also satisfied by a listed "Home_5G".
            for (int i = 0; i < stuDeviceList.bWlanDevCount; i++)
            {
                // String.trim strips characters up to U+0020, which removes the NUL padding left
                // in the fixed-size SSID buffer.
                String strTemp = new String(stuDeviceList.lstWlanDev[i].szSSID).trim();
                if (strTemp.contains(ssid))
                {
                    return true;
                }
            }

        }

        return false;
    }

    public boolean setNtpConfig(long loginId){
        CFG_NTP_INFO netNtp = new CFG_NTP_INFO();
        boolean ret = false;
        final String CFG_CMD_NTP = "NTP";
        // The NTP block is only written back when it was fetched and parsed; otherwise false is
        // returned and nothing is sent.
        ret = getDevConfig(CFG_CMD_NTP,  netNtp, loginId, -1, 1024 * 10);
        if (ret)
        {
            netNtp.bEnable = true;
            netNtp.emTimeZoneType = getTimezoneType();
            // A zone ID such as "Europe/Moscow" is stored as text, while the numeric zone type
            // comes separately from getTimezoneType.
            String timeZone = TimeZone.getDefault().getID();
            StringToByteArray(timeZone, netNtp.szTimeZoneDesc);
            ret = setDevConfig(CFG_CMD_NTP, netNtp,loginId, -1, 1024 * 10);
        }

        return ret;
    }

    private  boolean getDevConfig(String cmd, Object obj, long loginId, int channelId, int bufferSize) {
        boolean ret = false;
        Integer error = 0;
        char[] szBuffer = new char[bufferSize];
        // Blocks up to 10 s; on success ParseData decodes the text buffer into obj in place, which
        // is how callers receive the config. The result is true only when both steps succeed, and
        // the log names the step that failed.
        if (INetSDK.GetNewDevConfig(loginId, cmd, channelId, szBuffer, bufferSize, error, 10000)) {
            if(INetSDK.ParseData(cmd, szBuffer, obj, null)) {
                ret = true;
            }else {
                Log.e("SetupPrefsModule", "Parse " + cmd +" Config Failed!");
            }
        }else {
            Log.e("SetupPrefsModule", "Get" + cmd + " Config Failed!");
        }

        return ret;
    }

    private void StringToByteArray(String src, byte[] des) {

        // Zeroing first means a shorter string leaves no bytes of earlier content behind.
        Arrays.fill(des, (byte) 0);
        // Shorter sources are copied whole and stay NUL-terminated by the zeroed tail; otherwise
        // only des.length - 1 bytes are copied, e.g. a 40-byte SSID into a 32-byte field keeps 31
        // bytes and the last byte stays 0.
        if(src.getBytes().length < des.length)
        {
            System.arraycopy(src.getBytes(), 0, des, 0, src.getBytes().length);
        }
        else
        {
            System.arraycopy(src.getBytes(), 0, des, 0, des.length - 1);
        }
    }

    public boolean setupWifiSsidAndPassword(long loginId, String ssid, String password){
        CFG_NETAPP_WLAN stuWLan = new CFG_NETAPP_WLAN();
        boolean bRet  = false;
        String cmd = "WLan";
        bRet =  getDevConfig(cmd,  stuWLan, loginId, -1, 1024 * 10);
        if (bRet)
        {
            // Only the first WLAN entry and its first key slot are changed; nKeyID is set to 0
            // below, the slot the password is written into.
            StringToByteArray(ssid, stuWLan.stuWlanInfo[0].szSSID);
            StringToByteArray(password, stuWLan.stuWlanInfo[0].szKeys[0]);
            stuWLan.stuWlanInfo[0].nEncryption = 12;
            stuWLan.stuWlanInfo[0].bEnable = true;
            stuWLan.stuWlanInfo[0].bConnectEnable = true;
            stuWLan.stuWlanInfo[0].nKeyID = 0;
            stuWLan.stuWlanInfo[0].bKeyFlag = false;
            stuWLan.stuWlanInfo[0].bLinkEnable = false;
            // Overwrites the first two DNS server entries of that WLAN profile with fixed public
            // resolvers.
            StringToByteArray("8.8.8.8", stuWLan.stuWlanInfo[0].stuNetwork.szDnsServers[0]);
            StringToByteArray("8.8.4.4", stuWLan.stuWlanInfo[0].stuNetwork.szDnsServers[1]);
            bRet = setDevConfig(cmd,  stuWLan, loginId, -1, 1024 * 10);
        }
        return bRet;
    }

    private int getTimezoneType(){
        TimeZone timezone = TimeZone.getDefault();
        // getRawOffset is the standard offset in milliseconds without daylight saving, so the
        // switch below keys on whole seconds.
        int offsetFromUTC = timezone.getRawOffset();
        // Example: UTC-5 gives -18,000,000 ms, hence -18000 and code 25. An offset with no case,
        // such as UTC+3 (10800), falls to the default 3.
        switch(offsetFromUTC / 1000) {
            case -43200:
                return 32;
            case -39600:
                return 31;
            case -36000:
                return 30;
            case -32400:
                return 29;
            case -28800:
                return 28;
            case -25200:
                return 27;
            case -21600:
                return 26;
            case -18000:
                return 25;
            case -14400:
                return 24;
            case -12600:
                return 23;
            case -10800:
                return 22;
            case -7200:
                return 21;
            case -3600:
                return 20;
            case 0:
                return 0;
            case 3600:
                return 1;
            case 7200:
                return 2;
            case 12600:
                return 4;
            case 14400:
                return 5;
            case 16200:
                return 6;
            case 18000:
                return 7;
            case 19800:
                return 8;
            case 20700:
                return 9;
            case 21600:
                return 10;
            case 23400:
                return 11;
            case 25200:
                return 12;
            case 28800:
                return 13;
            case 32400:
                return 14;
            case 34200:
                return 15;
            case 36000:
                return 16;
            case 39600:
                return 17;
            case 43200:
                return 18;
            case 46800:
                return 19;
            default:
                return 3;
        }
    }

    private boolean setDevConfig(String cmd, Object obj, long loginId, int channelId, int bufferSize) {
        boolean ret = false;
        Integer error = 0;
        // Packs obj into a zeroed text buffer, then sends it with a 10 s timeout; true only if
        // packing and sending both succeed, and both failures log the same message.
        char[] szBuffer = new char[bufferSize];
        for (int i = 0; i < bufferSize; i++) {
            szBuffer[i] = 0;
        }
        if (INetSDK.PacketData(cmd,  obj, szBuffer, bufferSize)) {
            if (INetSDK.SetNewDevConfig(loginId, cmd, channelId, szBuffer, bufferSize, error, null, 10000)) {
                ret = true;
            }
            else {
                Log.e("SetupPrefsModule", "Set " + cmd + " Config Failed!");
            }

        }else{
            Log.e("SetupPrefsModule", "Set " + cmd + " Config Failed!");
        }

        return ret;
    }
}
