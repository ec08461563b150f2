/*
 * Realm-persisted alert for one camera, identified by a key built from the current user id, the
 * devcode and the start time in nanoseconds. Each time is stored twice: in nanoseconds as given
 * and in milliseconds derived by integer division. getThumbUrl builds the thumbnail address from
 * the devcode and the start nanoseconds.
 */
package ru.sytator.mobile.sytator.api.pojo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Locale;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;

public class Alert extends RealmObject {

    /**
     * Two alerts with the same user, device and start nanoseconds get the same primary key.
     */
    @PrimaryKey private String uuid;
    private String devcode;
    /**
     * No constructor sets who, so it stays null until setWho is called.
     */
    private String who;
    private String cameraName;

    private boolean isRead;
    private boolean isBookmarked;

    private long detectTime;
    private long startTime;
    private long endTime;

    //  in nanoseconds
    private long detectTimestampNano;
    private long startTimestampNano;
    private long endTimestampNano;

    /**
     * Realm needs a no-argument constructor. Objects made this way have a null uuid and zero
     * times.
     */
    public Alert() {
        this.isBookmarked = false;
    }

    public Alert(final String devCode,
                 final String cameraName,
                 final long detectTimestampNano,
                 final long startTimestampNano,
                 final long endTimestampNano,
                 final boolean isRead) {
        this.isBookmarked = false;
        // The user id is read from MobileRetrofitService when the alert is built. Example: uid
        // "42", devCode "ab", start 1500 give "42:ab:1500".
        this.uuid = MobileRetrofitService.getInstance().getUid() + ":" + devCode + ":" + startTimestampNano;
        this.devcode = devCode;
        this.cameraName = cameraName;
        this.isRead = isRead;

        this.detectTimestampNano = detectTimestampNano;
        this.startTimestampNano = startTimestampNano;
        this.endTimestampNano = endTimestampNano;

        // Integer division truncates, e.g. 1_234_567_890 ns becomes 1234 ms.
        this.detectTime = detectTimestampNano / 1_000_000L;
        this.startTime = startTimestampNano / 1_000_000L;
        this.endTime = endTimestampNano / 1_000_000L;
    }

    public String getUuid() { return uuid; }
    public String getDevcode() { return devcode; }
    public String getCameraName() { return cameraName; }
    public boolean isRead() { return isRead; }
    public void setRead(boolean result) { isRead = result; }
    public long getDetectTime() { return detectTime; }
    /**
     * The millisecond setters leave the matching nanosecond fields unchanged, so the two can
     * differ after a set.
     */
    public void setDetectTime(final long mil) { detectTime = mil; }
    public long getStartTime() { return startTime; }
    public void setStartTime(final long mil) {startTime = mil;}
    public long getEndTime() { return endTime; }
    public long getDetectTimeNano() {return detectTimestampNano; }
    public long getStartTimeNano() { return startTimestampNano; }
    public long getEndTimeNano() { return endTimestampNano; }
    public void setEndTime(final long mil) { endTime = mil; }
    public boolean isBookmarked() { return isBookmarked; }
    public void setBookmarked(boolean result) { isBookmarked = result; }
    public void setWho(final String who) { this.who = who; }
    public String getWho() { return who; }

    public String getThumbUrl() {
        // %s takes the devcode and %d the start nanoseconds. Locale.US keeps the digits ASCII.
        // Example: "abc" and 1000 give ".../thumb_alarm/19/300/abc/1000/".
        String url = ClientBuildConfig.API_DEVICE_END_POINT + "v1/stream/thumb_alarm/19/300/%s/%d/";

        // A null or blank devcode yields the bare base path with no segments.
        if (devcode == null || devcode.trim().isEmpty()) {
            url = ClientBuildConfig.API_DEVICE_END_POINT + "v1/stream/thumb_alarm/";
        } else {
            url = String.format(Locale.US, url, devcode, startTimestampNano);
        }

        return url;
    }

    @Override
    public String toString() {
        // Only devcode and the millisecond start and end times are printed, not uuid or the
        // nanosecond values.
        return "Alert{" +
                "devcode= " + devcode +
                ", start_time=" + startTime +
                ", end_time=" + endTime +
                "}";
    }
}
