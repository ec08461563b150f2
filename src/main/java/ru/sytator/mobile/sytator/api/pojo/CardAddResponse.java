/*
 * Gson target for the reply to adding a card: an integer response_code and a nested response
 * object, whose results string and paymentId string list are read into CardAddItem.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardAddResponse {

    @SerializedName("response_code")
    public int code;

    @SerializedName("response")
    public CardAddItem cardAddItem;


    public static class CardAddItem {

        @SerializedName("results")
        public String resultURL;

        @SerializedName("paymentId")
        public List<String> paymentId;
    }
}
