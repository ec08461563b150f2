/*
 * Reply of MobileAPI.addImouCam: Gson copies the JSON strings "success" and "danger" into these
 * fields.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

public class AddDeviceResponse {

    @SerializedName("success")
    public String success;

    @SerializedName("danger")
    public String danger;
}
