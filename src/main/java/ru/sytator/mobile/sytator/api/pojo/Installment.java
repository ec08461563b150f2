/*
 * Holds one installment record that Gson reads and that Android components pass to each other as a
 * Parcelable. Five string fields and an int code go through the Parcel in one fixed order, which
 * the Parcel constructor and writeToParcel both follow. The only declared constructor reads from a
 * Parcel. Getters and setters give plain access to each field.
 */
package ru.sytator.mobile.sytator.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Installment implements Parcelable {

    @Expose
    @SerializedName("activity")
    private String activity;

    @Expose
    @SerializedName("delay")
    private String delay;

    @Expose
    @SerializedName("date")
    private String date;

    @Expose
    @SerializedName("sum")
    private String sum;

    @Expose
    @SerializedName("reason")
    private String reason;

    @Expose
    @SerializedName("code")
    private int code;

    /**
     * Reads in the same order writeToParcel writes. A new field must be added at the same place in
     * both methods, or values shift into the wrong fields.
     */
    protected Installment(Parcel in) {
        activity = in.readString();
        delay = in.readString();
        date = in.readString();
        sum = in.readString();
        reason = in.readString();
        code = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(activity);
        dest.writeString(delay);
        dest.writeString(date);
        dest.writeString(sum);
        dest.writeString(reason);
        dest.writeInt(code);
    }

    /**
     * 0 declares that no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds instances and arrays through this public static CREATOR field.
     */
    public static final Creator<Installment> CREATOR = new Creator<Installment>() {
        @Override
        public Installment createFromParcel(Parcel in) {
            return new Installment(in);
        }

        @Override
        public Installment[] newArray(int size) {
            return new Installment[size];
        }
    };

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getDelay() {
        return delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }


    public String getSum() {
        return sum;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "Installment Type: " + activity;
    }
}
