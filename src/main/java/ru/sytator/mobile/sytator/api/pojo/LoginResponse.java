/*
 * Gson target for a login reply: license version and the refresh and access tokens as strings,
 * status and uid as ints, and expire as a long.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("Licenseversion")
    public String licenseVersion;

    @SerializedName("status")
    public int status;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("uid")
    public int uid;

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("expire")
    public long expire;

}
