/*
 * Request body for firmware flashing; Gson writes serial, firmware, login and password under JSON
 * keys of the same names.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

public class FlashRequest {

    @SerializedName("serial")
    public String serial;

    @SerializedName("firmware")
    public String firmware;

    @SerializedName("login")
    public String login;

    @SerializedName("password")
    public String password;

}
