/*
 * Gson model of a firmware reply: an int status plus a message map from string keys to lists of
 * entries, each with a name, date text and a unixUTC timestamp.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

public class AvailableFirmwaresResponse {

    @SerializedName("message")
    public HashMap<String, List<Message>> message;

    @SerializedName("status")
    public int status;

    public static class Message {

        @SerializedName("name")
        public String name;

        @SerializedName("date")
        public String date;

        /**
         * Boxed Long, so it stays null when the entry omits unixUTC.
         */
        @SerializedName("unixUTC")
        public Long unixUTC;

    }
}
