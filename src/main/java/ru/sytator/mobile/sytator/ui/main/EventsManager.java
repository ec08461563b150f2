package ru.sytator.mobile.sytator.ui.main;

import android.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.SytatorRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.AlarmResponse;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.db.AlertsDB;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.helpers.EventsFilter;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Fetches the cameras' alerts (v1/stream/nvrmap/{devcode}/{start}/{end}, minutes) into AlertsDB,
 * keeping the read and bookmark marks of alerts already stored, and answers from AlertsDB with the
 * filter set here. Callbacks run on the main thread, where the alerts Realm lives.
 */
public class EventsManager {
    /** How long the last week's alerts of all cameras count as fresh. */
    private static final long CACHE_TIME = 5 * 60 * 1000L;
    private static EventsManager eventsManager;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private EventsFilter filter;

    public static EventsManager getInstance() {
        if (eventsManager == null) {
            eventsManager = new EventsManager();
        }
        return eventsManager;
    }

    public void setFilter(EventsFilter filter) {
        this.filter = filter;
    }

    public void removeFilter() {
        filter = null;
    }

    public void resetCacheTime() {
        PreferencesController.getInstance().setLastTimeForGetAlertsAllCameras(0);
    }

    /**
     * Stops every fetch still running; their listeners are not called.
     */
    public void killAll() {
        disposables.clear();
    }

    /**
     * The alerts of the camera's day (in its time zone) that holds timeMs, oldest first, through
     * the filter when one is set. Ends with onGetEvents, or onStopProcess when the fetch fails.
     */
    public void getAlertsForDayByOneCamera(CameraInfo cameraInfo, long timeMs, OnGetEventsListener listener) {
        TimeZone timeZone = Utils.getCameraTimeZone(cameraInfo.getDevcode());
        long from = Utils.startOfDay(timeMs, timeZone);
        Calendar day = Calendar.getInstance(timeZone);
        day.setTimeInMillis(from);
        day.add(Calendar.DATE, 1);
        long to = day.getTimeInMillis() - 1;
        fetch(cameraInfo, from, to, () -> {
            AlertsDB alertsDB = Db.getAlertsDB();
            List<Alert> alerts = new ArrayList<>();
            for (Alert alert : filter == null ? alertsDB.findAllByRangeForStart(from, to)
                    : alertsDB.findAllByRangeForStartWithFilter(from, to, filter)) {
                if (cameraInfo.getDevcode().equals(alert.getDevcode())) {
                    alerts.add(alert);
                }
            }
            listener.onGetEvents(alerts);
        }, listener::onStopProcess);
    }

    /**
     * Fetches the alerts of every camera that has them from midnight six days ago (the week the
     * unread badge counts) up to now, unless that was done within CACHE_TIME. The badge follows
     * through the alerts Realm's change listener.
     */
    public void refreshUnreadAlertsCount() {
        PreferencesController prefs = PreferencesController.getInstance();
        long now = System.currentTimeMillis();
        if (now - prefs.getLastTimeForGetAlertsAllCameras() < CACHE_TIME) {
            return;
        }
        prefs.setLastTimeForGetAlertsAllCameras(now);
        long weekStart = weekStart();
        MobileRetrofitService.getInstance().getDevAndGroups(new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
            @Override
            public void onSuccess(RestState state, DevAndGroupsResponse response) {
                if (state != RestState.SUCCESS || response.cameras == null) {
                    prefs.setLastTimeForGetAlertsAllCameras(0);
                    return;
                }
                for (CameraInfo cameraInfo : response.cameras) {
                    if (cameraInfo.hasAlerts()) {
                        fetch(cameraInfo, weekStart, now, () -> { }, () -> { });
                    }
                }
            }

            @Override
            public void onError(String error) {
                prefs.setLastTimeForGetAlertsAllCameras(0);
            }
        });
    }

    /**
     * The alerts of every camera that has them from midnight six days ago up to now, through the
     * filter when one is set: onGetCameras with the cameras, then, once each camera's fetch has
     * ended, onGetEvents from AlertsDB; onStopProcess when the cameras can't be had.
     */
    public void getAlertsForAllCameras(OnGetEventsListener listener) {
        long now = System.currentTimeMillis();
        long from = weekStart();
        MobileRetrofitService.getInstance().getDevAndGroups(new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
            @Override
            public void onSuccess(RestState state, DevAndGroupsResponse response) {
                if (state != RestState.SUCCESS || response.cameras == null) {
                    listener.onStopProcess();
                    return;
                }
                listener.onGetCameras(response.cameras);
                List<CameraInfo> withAlerts = new ArrayList<>();
                for (CameraInfo cameraInfo : response.cameras) {
                    if (cameraInfo.hasAlerts()) {
                        withAlerts.add(cameraInfo);
                    }
                }
                // One count per fetch and one for this call, so no cameras also ends here
                int[] left = {withAlerts.size() + 1};
                Runnable done = () -> {
                    if (--left[0] == 0) {
                        AlertsDB alertsDB = Db.getAlertsDB();
                        listener.onGetEvents(filter == null ? alertsDB.findAllByRangeForStart(from, now)
                                : alertsDB.findAllByRangeForStartWithFilter(from, now, filter));
                    }
                };
                for (CameraInfo cameraInfo : withAlerts) {
                    fetch(cameraInfo, from, now, done, done);
                }
                done.run();
            }

            @Override
            public void onError(String error) {
                listener.onStopProcess();
            }
        });
    }

    /**
     * Midnight six days ago in the events' time zone: the week the unread badge counts.
     */
    private static long weekStart() {
        Calendar weekStart = Calendar.getInstance(Utils.getTimezoneForAllEvents());
        weekStart.add(Calendar.DAY_OF_YEAR, -6);
        return Utils.startOfDay(weekStart.getTimeInMillis(), weekStart.getTimeZone());
    }

    /**
     * Replaces the camera's stored alerts that start between from and to with the server's.
     */
    private void fetch(CameraInfo cameraInfo, long from, long to, Runnable onStored, Runnable onFailed) {
        String devcode = cameraInfo.getDevcode();
        disposables.add(SytatorRetrofitService.getInstance()
                .getAlarmsObservable(devcode, from / 60000, (to + 59999) / 60000)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    AlertsDB alertsDB = Db.getAlertsDB();
                    List<Alert> alerts = toAlerts(cameraInfo, response);
                    List<String> gone = new ArrayList<>();
                    for (Alert stored : alertsDB.findAllByRangeForStart(from, to)) {
                        if (devcode.equals(stored.getDevcode())) {
                            gone.add(stored.getUuid());
                        }
                    }
                    for (Alert alert : alerts) {
                        Alert stored = alertsDB.findAlert(devcode, alert.getStartTime());
                        if (stored != null) {
                            alert.setRead(stored.isRead());
                            alert.setBookmarked(stored.isBookmarked());
                        }
                        gone.remove(alert.getUuid());
                    }
                    AlertsDB.InTransaction transaction = alertsDB.beginTransaction().removeAlertsByUUID(gone);
                    for (Alert alert : alerts) {
                        transaction.addAlert(alert);
                    }
                    transaction.commit();
                    onStored.run();
                }, error -> {
                    Log.e("EventsManager", "alerts of " + devcode, error);
                    onFailed.run();
                }));
    }

    /**
     * Pairs each rising edge with the next falling edge of the same kind: detected at the rising
     * edge, recorded from its "r", ended at the falling edge. An alert still going on is left out.
     */
    private static List<Alert> toAlerts(CameraInfo cameraInfo, AlarmResponse response) {
        List<Alert> alerts = new ArrayList<>();
        if (response.alarmExternalV2 == null) {
            return alerts;
        }
        Map<Integer, Map.Entry<Long, AlarmResponse.AlarmExternalV2>> started = new HashMap<>();
        for (Map.Entry<Long, AlarmResponse.AlarmExternalV2> edge : new TreeMap<>(response.alarmExternalV2).entrySet()) {
            AlarmResponse.AlarmExternalV2 value = edge.getValue();
            if (value.alarmEdge != null && value.alarmEdge == AlarmResponse.START) {
                started.put(value.who, edge);
                continue;
            }
            Map.Entry<Long, AlarmResponse.AlarmExternalV2> start = started.remove(value.who);
            if (start != null) {
                long detect = start.getKey();
                Long recordStart = start.getValue().preTimestamp;
                Alert alert = new Alert(cameraInfo.getDevcode(), cameraInfo.getName(), detect,
                        recordStart == null ? detect : recordStart, edge.getKey(), false);
                alert.setWho(start.getValue().getWhoString());
                alerts.add(alert);
            }
        }
        return alerts;
    }

    public interface OnGetEventsListener {
        void onGetEvents(List<Alert> alerts);

        void onGetCameras(List<CameraInfo> cameras);

        void onStopProcess();
    }
}
