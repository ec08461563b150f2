/*
 * Gson target that pairs an integer response_code with the response array, reading each element as
 * a PayCard.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardListResponse {

    @SerializedName("response_code")
    public int code;

    @SerializedName("response")
    public List<PayCard> payCards;
}
