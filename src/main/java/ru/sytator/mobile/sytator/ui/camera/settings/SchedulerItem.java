/*
 * A parcelable value for one schedule slot that holds start and end minutes and a list of day
 * numbers. The parcel constructor reads the fields in the same order writeToParcel writes them:
 * start, end, then days. The list given to the constructor is stored and returned as is, so later
 * changes by the caller show through getDays.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One slot of the alarm schedule: from startTime to endTime (minutes since midnight) on the given
 * days (1 = Monday ... 7 = Sunday).
 */
public class SchedulerItem implements Parcelable {
    private final int startTime;
    private final int endTime;
    private final List<Integer> days;

    public SchedulerItem(int startTime, int endTime, List<Integer> days) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.days = days;
    }

    /**
     * Reads the days back into a fresh ArrayList, so a slot that came through a parcel always has
     * a mutable, non-null list.
     */
    protected SchedulerItem(Parcel in) {
        startTime = in.readInt();
        endTime = in.readInt();
        days = new ArrayList<>();
        in.readList(days, Integer.class.getClassLoader());
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public List<Integer> getDays() {
        return days;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeList(days);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild slots from a parcel, for example when a slot is passed as the
     * "item" extra of an Intent.
     */
    public static final Creator<SchedulerItem> CREATOR = new Creator<SchedulerItem>() {
        @Override
        public SchedulerItem createFromParcel(Parcel in) {
            return new SchedulerItem(in);
        }

        @Override
        public SchedulerItem[] newArray(int size) {
            return new SchedulerItem[size];
        }
    };
}
