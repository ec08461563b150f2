/*
 * Static helpers for connectivity and for calendar days in a chosen time zone; zone ids come from
 * PreferencesController, per camera or for the events list. startOfDay is the base of the day
 * logic: isToday and isTodayInTimezone compare two midnights, and calculateResultTimestamp clamps
 * an alert's start to the midnight of its end day.
 */
package ru.sytator.mobile.sytator.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;
import java.util.TimeZone;

import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public final class Utils {

    private Utils() {
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The zone saved for the camera, "Asia/Almaty" until one is chosen.
     */
    public static TimeZone getCameraTimeZone(String devcode) {
        return TimeZone.getTimeZone(PreferencesController.getInstance().getTimeZoneIdForCamera(devcode));
    }

    public static TimeZone getTimezoneForAllEvents() {
        return TimeZone.getTimeZone(PreferencesController.getInstance().getTimeZoneIdForEventsList());
    }

    /**
     * Where an alert is played from: its start, or midnight of its end's day when it began the day
     * before.
     */
    public static long calculateResultTimestamp(long startMs, long endMs, TimeZone timeZone) {
        // Example: start 23:50 on day 1 and end 00:10 on day 2 give midnight of day 2. A start of
        // 10:00 on the end's own day is later than that midnight and is returned as is.
        return Math.max(startMs, startOfDay(endMs, timeZone));
    }

    public static boolean isToday(String devcode, long timestampSeconds) {
        TimeZone timeZone = getCameraTimeZone(devcode);
        Calendar calendar = Calendar.getInstance(timeZone);
        // The argument is in seconds, not milliseconds; the product is a long, so it does not
        // overflow.
        calendar.setTimeInMillis(timestampSeconds * 1000);
        return isTodayInTimezone(calendar, timeZone);
    }

    public static boolean isTodayInTimezone(Calendar calendar, TimeZone timeZone) {
        // Only the calendar's instant is used, not its own zone, so both sides are cut at midnight
        // of the given zone.
        return startOfDay(calendar.getTimeInMillis(), timeZone) == startOfDay(System.currentTimeMillis(), timeZone);
    }

    /**
     * Midnight of the day that holds timeMs in that zone.
     */
    public static long startOfDay(long timeMs, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timeMs);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
