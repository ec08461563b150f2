/*
 * Holds one camera record that Gson reads from JSON and that Android components pass to each other
 * as a Parcelable. The Parcel constructor and writeToParcel must use the same field order. The
 * permissions map goes last, as a count followed by key and value pairs. Most getters return
 * fields as stored; a few return defaults for null or empty values. The boolean helpers compare
 * string or int fields with fixed values. getCameraData parses the rtsp url into credentials, host
 * and serial, and getSerial falls back to that result. getThumbURL and getPosterURL build image
 * links from build settings and devcode.
 */
package ru.sytator.mobile.sytator.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.annotations.PrimaryKey;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.sytator.mobile.sytator.ClientBuildConfig;

@SuppressWarnings("PMD.BeanMembersShouldSerialize")
public class CameraInfo implements Parcelable {

    /**
     * Marked as the Realm primary key. getThumbURL and getPosterURL append it unchanged, so a null
     * devcode appears in those links as the text null.
     */
    @Expose
    @SerializedName("devcode")
    @PrimaryKey
    public String devcode;

    @Expose
    @SerializedName("userid")
    public String userId;

    @Expose
    @SerializedName("timezone")
    private String timezone;

    @Expose
    @SerializedName("stream_type")
    private String streamType;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("pzt")
    private String pzt;

    @Expose
    @SerializedName("pzt_port")
    private String pztPort;

    @Expose
    @SerializedName("pzt_url")
    public String pztUrl;

    @Expose
    @SerializedName("sound")
    public String sound;

    @Expose
    @SerializedName("url2")
    public String url2;

    @Expose
    @SerializedName("radio")
    public String radio;

    /**
     * Filled from the JSON key dahua_serial; getSerial returns it when it is non-empty, ahead of
     * the serial parsed from url.
     */
    @Expose
    @SerializedName("dahua_serial")
    public String serial;

    /**
     * Defaults to 0 when the key is absent. isCameraOffline treats every value other than 1 as
     * offline, so a missing status counts as offline.
     */
    @Expose
    @SerializedName("status")
    public int status;

    @Expose
    @SerializedName("storage_server")
    public String storageServer;

    @Expose
    @SerializedName("tariff_active")
    public int tariffActive;

    @Expose
    @SerializedName("primary_res")
    public String primaryRes;

    @Expose
    @SerializedName("group_id")
    public String groupId;

    @Expose
    @SerializedName("group_name")
    public String groupName;

    @Expose
    @SerializedName("tariff_id")
    public String tariffId;

    @Expose
    @SerializedName("current_tariff_id")
    public String currentTariffId;

    @Expose
    @SerializedName("dvr_limit")
    public String dvrLimit;

    @Expose
    @SerializedName("send_push_alarm")
    public String sendPushAlarm;

    @Expose
    @SerializedName("send_push_status")
    public String sendPushStatus;

    @Expose
    @SerializedName("cloud_sync")
    public String cloudSync;

    @Expose
    @SerializedName("alarm_filter")
    public String alarmFilter;

    @Expose
    @SerializedName("storage_domain")
    public String storageDomain;

    @Expose
    @SerializedName("secondary_res")
    public String secondaryRes;

    @Expose
    @SerializedName("stream_info")
    public String streamInfo;

    @Expose
    @SerializedName("proxy_domain")
    public String proxyDomain;

    @Expose
    @SerializedName("cam_type")
    public int camType;

    @Expose
    @SerializedName("tariff_arch_depth")
    public int tariffArchDepth;

    @Expose
    @SerializedName("latitude")
    public String latitude;

    @Expose
    @SerializedName("longitude")
    public String longitude;

    @Expose
    @SerializedName("address")
    public String address;

    @Expose
    @SerializedName("smart_detection")
    public String smartDetection;

    /**
     * Starts as an empty map so the Parcel constructor can put into it. An explicit JSON null
     * replaces it with null, which writeToParcel sends as an empty map.
     */
    @Expose
    @SerializedName("permissions")
    public Map<String, String> permissions = new HashMap<>();



    /**
     * Gson calls this no-argument constructor when it exists, so field initializers such as the
     * empty permissions map run before JSON values are assigned.
     */
    public CameraInfo() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, ints with readInt and the rest
     * with readString. A field added, removed or moved in one method must change the same way in
     * the other, or every later value lands in the wrong field.
     */
    protected CameraInfo(Parcel in) {
        devcode = in.readString();
        userId = in.readString();
        timezone = in.readString();
        streamType = in.readString();
        url = in.readString();
        name = in.readString();
        pzt = in.readString();
        pztPort = in.readString();
        pztUrl = in.readString();
        sound = in.readString();
        url2 = in.readString();
        radio = in.readString();
        serial = in.readString();
        status = in.readInt();
        storageServer = in.readString();
        tariffActive = in.readInt();
        primaryRes = in.readString();

        groupId = in.readString();
        groupName = in.readString();
        tariffId = in.readString();
        currentTariffId = in.readString();
        dvrLimit = in.readString();
        sendPushAlarm = in.readString();
        sendPushStatus = in.readString();
        cloudSync = in.readString();
        alarmFilter = in.readString();
        storageDomain = in.readString();
        secondaryRes = in.readString();
        streamInfo = in.readString();
        proxyDomain = in.readString();
        camType = in.readInt();
        tariffArchDepth = in.readInt();
        latitude = in.readString();
        longitude = in.readString();
        address = in.readString();
        smartDetection = in.readString();

        // A count of 0 skips the loop and leaves the empty map from the field initializer. Pairs
        // are put into that initialized map rather than a new one.
        int size = in.readInt();
        for(int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            permissions.put(key, value);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(devcode);
        dest.writeString(userId);
        dest.writeString(timezone);
        dest.writeString(streamType);
        dest.writeString(url);
        dest.writeString(name);
        dest.writeString(pzt);
        dest.writeString(pztPort);
        dest.writeString(pztUrl);
        dest.writeString(sound);
        dest.writeString(url2);
        dest.writeString(radio);
        dest.writeString(serial);
        dest.writeInt(status);
        dest.writeString(storageServer);
        dest.writeInt(tariffActive);
        dest.writeString(primaryRes);

        dest.writeString(groupId);
        dest.writeString(groupName);
        dest.writeString(tariffId);
        dest.writeString(currentTariffId);
        dest.writeString(dvrLimit);
        dest.writeString(sendPushAlarm);
        dest.writeString(sendPushStatus);
        dest.writeString(cloudSync);
        dest.writeString(alarmFilter);
        dest.writeString(storageDomain);
        dest.writeString(secondaryRes);
        dest.writeString(streamInfo);
        dest.writeString(proxyDomain);
        dest.writeInt(camType);
        dest.writeInt(tariffArchDepth);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(address);
        dest.writeString(smartDetection);

        Map<String, String> sent = permissions != null ? permissions : new HashMap<>();
        // The size goes first so the reader knows how many pairs to consume. HashMap iteration
        // order is not fixed, but the reader only puts pairs back into a map, so the order does
        // not matter.
        dest.writeInt(sent.size());
        for(Map.Entry<String, String> entry: sent.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    /**
     * 0 declares that no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds instances and arrays through this field, which must be public, static and
     * named CREATOR.
     */
    public static final Creator<CameraInfo> CREATOR = new Creator<CameraInfo>() {
        @Override
        public CameraInfo createFromParcel(Parcel in) {
            return new CameraInfo(in);
        }

        @Override
        public CameraInfo[] newArray(int size) {
            return new CameraInfo[size];
        }
    };

    /**
     * Covers only the fields from devcode through primaryRes; later fields and permissions are
     * left out.
     */
    @Override
    public String toString() {
        return "CameraInfo{" +
                "devcode='" + devcode + '\'' +
                ", userId='" + userId + '\'' +
                ", timezone='" + timezone + '\'' +
                ", streamType='" + streamType + '\'' +
                ", url='" + url + '\'' +
                ", name='" + name + '\'' +
                ", pzt='" + pzt + '\'' +
                ", pztPort='" + pztPort + '\'' +
                ", pztUrl='" + pztUrl + '\'' +
                ", sound =" + sound +
                ", url2='" + url2 + '\'' +
                ", radio='" + radio + '\'' +
                ", serial='" + serial + '\'' +
                ", status=" + status +
                ", storageServer='" + storageServer + '\'' +
                ", tariffActive='" + tariffActive + '\'' +
                ", primaryRes='" + primaryRes + '\'' +
                '}';
    }

    public String getDevcode() {
        return devcode;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getStorageServer() {
        return storageServer;
    }

    /**
     * Returns an empty string instead of null, so callers can use the result without a null check.
     */
    public String getUrl2() {
        return url2 == null ? "" : url2;
    }

    /**
     * Boxes the int field, so the result is never null.
     */
    public Integer getStatus() {
        return status;
    }

    public String getSound() {
        return sound;
    }

    public String getRadio() {
        return radio;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getTariffId() {
        return tariffId;
    }

    public String getCurrentTariffId() {
        return currentTariffId;
    }

    public String getDvrLimit() {
        // Null and empty both become "0", so the result is always a non-empty string.
        if(dvrLimit == null || dvrLimit.isEmpty()) {
            return "0";
        }
        return dvrLimit;
    }

    public String getSendPushAlarm() {
        return sendPushAlarm;
    }

    public String getSendPushStatus() {
        return sendPushStatus;
    }

    public String getCloudSync() {
        return cloudSync;
    }

    public String getAlarmFilter() {
        return alarmFilter;
    }

    public String getStorageDomain() {
        return storageDomain;
    }

    public String getSecondaryRes() {
        return secondaryRes;
    }

    public String getStreamInfo() {
        return streamInfo;
    }

    public String getProxyDomain() {
        return proxyDomain;
    }

    public int getCamType() {
        return camType;
    }

    public int getTariffArchDepth() {
        return tariffArchDepth;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getSmartDetection() {
        return smartDetection == null ? "" : smartDetection;
    }

    public String getStreamType() {
        return streamType;
    }

    /**
     * Joins the device endpoint, the path v1/stream/thumb/, the API user, a 0.2 segment and
     * devcode. It has no query string, so repeated calls return the same link, unlike
     * getPosterURL.
     */
    public String getThumbURL() {
        return ClientBuildConfig.API_DEVICE_END_POINT + "v1/stream/thumb/" + ClientBuildConfig.API_USER + "/0.2/" + devcode;
    }

    /**
     * The deep query parameter holds the current time in milliseconds, so two calls made in
     * different milliseconds return different links.
     */
    public String getPosterURL() {
        // add timestamp to force update image
        return ClientBuildConfig.API_DEVICE_END_POINT + "v1/stream/poster/" + ClientBuildConfig.API_USER + "/" + devcode + "?deep=" + System.currentTimeMillis();
    }

    public boolean isRadioEnabled() {
        // Only the exact string 1 counts; null, empty or any other value gives false.
        return radio != null && radio.equals("1");
    }

    /**
     * Falls back to the serial parsed from url. With no serial field and a url that doesn't parse,
     * the serial field itself (null or empty) comes back.
     */
    public String getSerial() {
        if(serial != null && !serial.isEmpty()) {
            return serial;
        } else {
            // getCameraData parses url again on each call. A non-null result always has serial
            // set, which can be an empty string when nothing follows the first slash.
            CameraUrlData urlData = getCameraData();
            return urlData != null ? urlData.serial : serial;
        }
    }

    public boolean hasTariffWithArchive() {
        // True for every current tariff id except the string 2. The id must be non-null here,
        // because equals is called on it directly.
        return !currentTariffId.equals("2");
    }

    /**
     * check if alerts available for camera
     */
    public boolean hasAlerts() {
        // The three tests are independent, and one match is enough: streamType 4, tariffId 7 or
        // smartDetection 1. Each is compared as an exact string, and null counts as no match.
        if(streamType != null && streamType.equals("4")) {
            return true;
        } else if(tariffId != null && tariffId.equals("7")) {
            return true;
        } else if(smartDetection != null && smartDetection.equals("1")) { // alerts available if smart_detection == '1'
            return true;
        }

        return false;
    }

    public boolean isDiscountTariff() {
        // Null or empty counts as true. Otherwise any value that contains 720 anywhere returns
        // true, not only a value equal to 720.
        if(primaryRes == null || primaryRes.isEmpty()) {
            return true;
        }
        return primaryRes.contains("720");
    }

    public boolean isCameraOffline() {
        return status != 1;
    }

    public boolean isPTZEnable() {
        // Only the exact string 1 enables it; null or any other value gives false.
        return pzt != null && pzt.equals("1");
    }

    /**
     * Reads the serial field directly; a missing one counts as false. Unlike getSerial(), it has
     * no fallback to url.
     */
    public boolean isImouCamera() {
        return serial != null && !serial.isEmpty();
    }

    public CameraUrlData getCameraData() {
        // A null or empty url returns null before any parsing.
        if(url == null || url.isEmpty()) {
            return null;
        }

        CameraUrlData urlData = new CameraUrlData();

        String domain = url.contains("rtsp://") ? url.replace("rtsp://", "") : "";

        int atPosition = domain.indexOf("@");

        try {
            // A missing @ makes atPosition -1 and this substring throws, so a url with no
            // credentials yields null.
            String credentials = domain.substring(0, atPosition);
            String[] credentialsArray = credentials.split(":");

            // Credentials with no colon leave login and pass null, but parsing goes on. Only the
            // first two colon-separated parts are used.
            if(credentialsArray.length > 1) {
                urlData.login = credentialsArray[0];
                urlData.pass = credentialsArray[1];
            }

            int firstSlashPosition = domain.indexOf("/");

            // The first slash must come after the @. Otherwise the begin index is past the end,
            // substring throws, and the result is null.
            String serverWithPort = domain.substring(atPosition + 1, firstSlashPosition);

            int secondSlashPosition = domain.indexOf("/", firstSlashPosition + 1);

            // With no second slash, serial is everything after the first slash, which may be
            // empty.
            if(secondSlashPosition < 0) {
                urlData.serial = domain.substring(firstSlashPosition + 1);
            } else {
                urlData.serial = domain.substring(firstSlashPosition + 1, secondSlashPosition);
            }

            String[] serverWithPortArray = serverWithPort.split(":");

            urlData.url = String.format(Locale.getDefault(), "http://%s/tcp/%s/cgi-bin/", serverWithPortArray[0], urlData.serial);
        } catch (Exception e) {
            return null;
        }

        return urlData;
    }

    /**
     * Result holder filled by getCameraData. Its url is an http address built from the rtsp host
     * and serial, not the camera's original url.
     */
    public static class CameraUrlData {
        public String login;
        public String pass;
        public String url;
        public String serial;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller's changes show up in this object and
     * in what writeToParcel sends.
     */
    public Map<String, String> getPermissions() {
        return permissions;
    }
}
