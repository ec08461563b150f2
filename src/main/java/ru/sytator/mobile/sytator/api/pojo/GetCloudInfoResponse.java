/*
 * Gson target holding status and code as longs, and CloudServer and CloudPort as strings.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("PMD")
public class GetCloudInfoResponse {

    @SerializedName("status")
    public long status;

    @SerializedName("code")
    public long code;

    @SerializedName("CloudServer")
    public String cloudServer;

    @SerializedName("CloudPort")
    public String cloudPort;


    /**
     * Nested type for a status, a code and a message that is a plain string, unlike the
     * object-valued message in CloudInfoResponse.
     */
    public static class Message  {
        @SerializedName("status")
        public long status;

        @SerializedName("code")
        public long code;

        @SerializedName("message")
        public String message;
    }
}
