/*
 * Carries one tariff's details as parsed by Gson and can be passed between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel must handle the same fields in the same
 * order and with the same types, and CREATOR is what connects them. Three getters turn null or
 * empty cost and limit strings into "0", while the other getters return fields as they are.
 */
package ru.sytator.mobile.sytator.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills all thirteen fields, and the Parcel carries them all.
 */
public class TariffDetail implements Parcelable {

    @SerializedName("tariff_id")
    public String tariffId;

    @SerializedName("activeu")
    public String activeu;

    @SerializedName("extra_limit_cost")
    public String extraLimitCost;

    @SerializedName("tariff_dvr_limit")
    public String tariffDvrLimit;

    @SerializedName("tariff_name")
    public String tariffName;

    @SerializedName("tariff_cost")
    public String tariffCost;

    /**
     * Parsed as an int, so the JSON value must be numeric; a missing key leaves 0. The same holds
     * for bitrateAMax and broascastAvailable.
     */
    @SerializedName("tariff_length")
    public int tariffLength;

    @SerializedName("tariff_cost_length")
    public String tariffCostLength;

    @SerializedName("tariff_desc")
    public String tariffDesc;

    @SerializedName("bitrate_max")
    public String bitrateMax;

    @SerializedName("bitrate_a_max")
    public int bitrateAMax;

    /**
     * The key must match the server's spelling "broascast_available" exactly.
     */
    @SerializedName("broascast_available")
    public int broascastAvailable;

    @SerializedName("currency")
    public String currency;

    public TariffDetail() {
    }

    /**
     * Sets only the first nine fields, so bitrateMax and currency stay null and bitrateAMax and
     * broascastAvailable stay 0.
     */
    public TariffDetail(String tariffId, String activeu, String extraLimitCost, String tariffDvrLimit, String tariffName, String tariffCost, int tariffLength, String tariffCostLength, String tariffDesc) {
        this.tariffId = tariffId;
        this.activeu = activeu;
        this.extraLimitCost = extraLimitCost;
        this.tariffDvrLimit = tariffDvrLimit;
        this.tariffName = tariffName;
        this.tariffCost = tariffCost;
        this.tariffLength = tariffLength;
        this.tariffCostLength = tariffCostLength;
        this.tariffDesc = tariffDesc;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, with strings and ints
     * interleaved. If one read were moved, for example tariffLength's readInt placed after
     * tariffCostLength, every later field would receive another field's value or a wrong type.
     */
    protected TariffDetail(Parcel in) {
        tariffId = in.readString();
        activeu = in.readString();
        extraLimitCost = in.readString();
        tariffDvrLimit = in.readString();
        tariffName = in.readString();
        tariffCost = in.readString();
        tariffLength = in.readInt();
        tariffCostLength = in.readString();
        tariffDesc = in.readString();
        bitrateMax = in.readString();
        bitrateAMax = in.readInt();
        broascastAvailable = in.readInt();
        currency = in.readString();
    }

    public String getTariffId() {
        return tariffId;
    }

    public String getActiveu() {
        return activeu;
    }

    public String getExtraLimitCost() {
        // For example, null or "" gives "0" and "150" gives "150", so callers always get non-empty
        // text.
        return extraLimitCost != null && !extraLimitCost.isEmpty() ? extraLimitCost : "0";
    }

    public String getTariffDvrLimit() {
        return tariffDvrLimit != null && !tariffDvrLimit.isEmpty() ? tariffDvrLimit : "0";
    }

    public String getTariffName() {
        return tariffName;
    }

    public String getTariffCost() {
        return tariffCost != null && !tariffCost.isEmpty() ? tariffCost : "0";
    }

    public int getTariffLength() {
        return tariffLength;
    }

    public String getTariffCostLength() {
        return tariffCostLength;
    }

    public String getTariffDesc() {
        return tariffDesc;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tariffId);
        dest.writeString(activeu);
        dest.writeString(extraLimitCost);
        dest.writeString(tariffDvrLimit);
        dest.writeString(tariffName);
        dest.writeString(tariffCost);
        dest.writeInt(tariffLength);
        dest.writeString(tariffCostLength);
        dest.writeString(tariffDesc);
        dest.writeString(bitrateMax);
        dest.writeInt(bitrateAMax);
        dest.writeInt(broascastAvailable);
        dest.writeString(currency);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances, and arrays of
     * them, from a Parcel.
     */
    public static final Creator<TariffDetail> CREATOR = new Creator<TariffDetail>() {
        @Override
        public TariffDetail createFromParcel(Parcel in) {
            return new TariffDetail(in);
        }

        @Override
        public TariffDetail[] newArray(int size) {
            return new TariffDetail[size];
        }
    };

}
