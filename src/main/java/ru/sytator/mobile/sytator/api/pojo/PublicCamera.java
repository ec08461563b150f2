/*
 * Holds one public camera as Gson reads it from JSON, with devcode marked as the Realm primary
 * key. The string getters turn null into "", and two methods build image URLs by joining
 * build-config constants with the devcode.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.annotations.PrimaryKey;

import ru.sytator.mobile.sytator.ClientBuildConfig;

public class PublicCamera {

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("devcode")
    @PrimaryKey
    public String devcode;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("lat")
    private String lat;

    @Expose
    @SerializedName("lon")
    private String lon;

    /**
     * The JSON key must stay spelled "adress", as the server sends it; the Java field name is free
     * to differ.
     */
    @Expose
    @SerializedName("adress")
    private String address;

    @Expose
    @SerializedName("status")
    private int status;

    public PublicCamera() {
    }

    public PublicCamera(String devcode, String name, String url, String lat, String lon, String address, int status) {
        this.devcode = devcode;
        this.name = name;
        this.url = url;
        this.lat = lat;
        this.lon = lon;
        this.address = address;
        this.status = status;
    }

    /**
     * Returns "" for null, so callers can compare or display the value without a null check; the
     * other string getters do the same.
     */
    public String getDevcode() {
        return devcode != null ? devcode : "";
    }

    public String getName() {
        return name != null ? name : "";
    }

    public String getUrl() {
        return url != null ? url : "";
    }

    public String getLat() {
        return lat != null ? lat : "";
    }

    public String getLon() {
        return lon != null ? lon : "";
    }

    public String getAddress() {
        return address != null ? address : "";
    }

    public int getStatus() {
        return status;
    }

    /**
     * Reads devcode directly, not through getDevcode(). With devcode "abc" the URL is endpoint +
     * "v1/stream/thumb/" + user + "/0.2/abc".
     */
    public String getThumbURL() {
        return ClientBuildConfig.API_DEVICE_END_POINT + "v1/stream/thumb/"
                + ClientBuildConfig.API_USER + "/0.2/"
                + devcode;
    }

    /**
     * Appends the current time in milliseconds as "deep", so each call normally gives a different
     * URL and a cache keyed on the URL does not return an earlier poster.
     */
    public String getPosterURL() {
        return ClientBuildConfig.API_DEVICE_END_POINT + "v1/stream/poster/"
                + ClientBuildConfig.API_USER + "/"
                + devcode
                + "?deep=" + System.currentTimeMillis();
    }

}
