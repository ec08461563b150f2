/*
 * Gson target for a firmware flashing reply, with an integer status and a text message.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

public class FlashFirmwareResponse {

    @SerializedName("status")
    public int status;

    @SerializedName("message")
    public String message;
}
