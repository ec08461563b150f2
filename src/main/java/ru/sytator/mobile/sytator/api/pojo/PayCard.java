/*
 * Gson target for one saved payment card, with each field matched to its JSON key. The key default
 * maps to defaultField because default is a reserved word in Java.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

public class PayCard {

    @SerializedName("active")
    public boolean active;

    @SerializedName("autoPayment")
    public boolean autoPayment;

    @SerializedName("bindingId")
    public String bindingId;

    @SerializedName("cardType")
    public String cardType;

    @SerializedName("createdDate")
    public String createdDate;

    @SerializedName("default")
    public boolean defaultField;

    @SerializedName("expiredDate")
    public String expiredDate;

    @SerializedName("maskedPAN")
    public String maskedPAN;
}
