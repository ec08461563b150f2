package ru.sytator.mobile.sytator.custom;

import ru.sytator.mobile.sytator.api.pojo.Alert;

/**
 * What the time ruler (TimeRuler) and its time label (UpSelectorTimeView) report to the player screen.
 */
public interface TimeSeekerListener {
    /** A long press on the ruler; scale is its current scale resolution in seconds. */
    void onLongPress(int scale);

    /** The selector landed on an alert; index is its position in the ruler's alert list. */
    void onAlertSelect(Alert alert, int index);

    /** Playback ran past the last alert of the day. */
    void lastAlertWasPlayed();

    /** An exact time was picked: seconds of the day, whether it lies in the live zone, and the nearest alert (-1: none). */
    void onTimeSend(int currentTime, boolean isOnline, int selectedAlertIndex);

    /** The camera has no archive to seek in. */
    void onArchiveEmpty();

    /** The time label above the ruler was tapped. */
    void onClickByTime();

    /** The selector's time in ms, sent from the ruler's clock thread. */
    void onUpdateTimeStamp(long timeStamp);
}
