/*
 * Gson target for the user profile, holding login, email, address and phone as strings.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

public class ProfileResponse {

    @SerializedName("login")
    public String login;

    @SerializedName("email")
    public String email;

    @SerializedName("address")
    public String address;

    @SerializedName("phone")
    public String phone;

}
