/*
 * Gson model for camera details keyed by short JSON names; in this flow it is built from the "SN"
 * and "SC" pair alone. It also derives the camera's own Wi-Fi network name from the serial number.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Класс получения информации о новой камере при помощи серийного номера и кода безопасности
 */
public class NewlyAddedCameraDetails {
    @SerializedName("SN")
    @Expose
    private String serialNumber;
    @SerializedName("DT")
    @Expose
    private String dt;
    @SerializedName("SC")
    @Expose
    private String sc;
    @SerializedName("NC")
    @Expose
    private String nc;

    public static final String CAMERA_SSID_PREFIX = "Camera-";

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getDt() {
        return dt;
    }

    public String getSc() {
        return sc;
    }

    public String getNc() {
        return nc;
    }

    /**
     * Prefix plus serial, so serial "ABC123" gives "Camera-ABC123", and a null serial gives
     * "Camera-null" by string concatenation.
     */
    public String getSSID() {
        return CAMERA_SSID_PREFIX + getSerialNumber();
    }

}
