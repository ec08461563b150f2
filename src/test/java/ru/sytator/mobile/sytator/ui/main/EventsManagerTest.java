package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.StandInRule.call;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.utils.db.AlertsDB;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.helpers.EventsFilter;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EventsManagerTest {
    private static final long HOUR = 3600_000L;
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void alertsOfADayAreStoredAndFoundByTheQueriesAndFilters() {
        standIn.signIn();
        CameraInfo hall = StandInRule.devAndGroups().value.cameras.get(0);
        String devcode = hall.getDevcode();
        PreferencesController.getInstance().saveTimeZoneIdForCamera(devcode, "Asia/Yekaterinburg");
        // Midnight ten days back in the zone saved for the camera, so the alerts below are placed
        // in that zone's hours.
        long midnight = StandInRule.startOfDay(ZoneId.of("Asia/Yekaterinburg"), -10);
        // An hour before midnight, so it belongs to the previous day and must not come back.
        standIn.addAlert(devcode, midnight - HOUR, midnight - HOUR + 30_000, 5);
        standIn.addAlert(devcode, midnight + 9 * HOUR, midnight + 9 * HOUR + 30_000, 4);
        standIn.addAlert(devcode, midnight + 13 * HOUR, midnight + 13 * HOUR + 30_000, 5);
        standIn.addAlert(devcode, midnight + 23 * HOUR, midnight + 23 * HOUR + 30_000, 6);

        List<Alert> alerts = alertsOfDay(hall, midnight + 12 * HOUR);
        // The three alerts within the day come back in time order, as motion, human and sound.
        assertEquals("[motion, human, sound]", whoOf(alerts));
        Alert first = alerts.get(0);
        // The start lies 5000 ms before the detect time: 9 h minus 5 s after midnight.
        assertEquals(midnight + 9 * HOUR - 5000, first.getStartTime());
        assertEquals(midnight + 9 * HOUR, first.getDetectTime());
        assertEquals(midnight + 9 * HOUR + 30_000, first.getEndTime());
        // The uuid joins the account's UID, the devcode and the start in nanoseconds.
        assertEquals(StandInServer.UID + ":" + devcode + ":" + first.getStartTimeNano(), first.getUuid());

        AlertsDB alertsDB = Db.getAlertsDB();
        // Marked read locally only, to check below that a fetch keeps the mark.
        alertsDB.beginTransaction().updateReadAlertStatus(first, true).commit();
        long end = midnight + 24 * HOUR;
        EventsFilter human = new EventsFilter.Builder().includeType("human").build();
        assertEquals("[human]", whoOf(alertsDB.findAllByRangeForStartWithFilter(midnight, end, human)));
        EventsFilter bookmarked = new EventsFilter.Builder().isBookmarked(true).build();
        // None of the day's alerts is bookmarked, so the bookmark filter finds nothing.
        assertTrue(alertsDB.findAllByRangeForStartWithFilter(midnight, end, bookmarked).isEmpty());
        // A filter set on the manager narrows the fetch itself; it is removed right after so the
        // later fetch sees every type.
        EventsManager.getInstance().setFilter(new EventsFilter.Builder().includeType("human").includeType("sound").build());
        assertEquals("[human, sound]", whoOf(alertsOfDay(hall, midnight)));
        EventsManager.getInstance().removeFilter();

        // Deleted on the camera as the player does it: gone from the next fetch and from AlertsDB.
        String body = "{\"attention_list\":{\"" + devcode + "\":[[" + alerts.get(2).getDetectTimeNano() + ","
                + alerts.get(2).getEndTimeNano() + "]]}}";
        assertEquals(RestState.SUCCESS, call(done -> MobileRetrofitService.getInstance().deleteEventFromCamera(body, done::accept)).state);
        List<Alert> next = alertsOfDay(hall, midnight);
        assertEquals("[motion, human]", whoOf(next));
        assertTrue("a fetch keeps the read mark", next.get(0).isRead());
        // AlertsDB holds only the two remaining alerts for the day.
        assertEquals(2, alertsDB.findAllByRangeForStart(midnight, end).size());
    }

    private static List<Alert> alertsOfDay(CameraInfo cameraInfo, long time) {
        AtomicReference<List<Alert>> alerts = new AtomicReference<>();
        // onGetCameras is not part of a single camera's day fetch here, and onStopProcess fails
        // the test.
        EventsManager.getInstance().getAlertsForDayByOneCamera(cameraInfo, time, new EventsManager.OnGetEventsListener() {
            @Override
            public void onGetEvents(List<Alert> list) {
                alerts.set(list);
            }

            @Override
            public void onGetCameras(List<CameraInfo> cameras) {
            }

            @Override
            public void onStopProcess() {
                throw new AssertionError("the alerts were not fetched");
            }
        });
        // The list may be set on another thread, hence the AtomicReference and the wait.
        StandInRule.await(() -> alerts.get() != null);
        return alerts.get();
    }

    private static String whoOf(List<Alert> alerts) {
        List<String> who = new ArrayList<>();
        // Joins the alerts' types in list order, e.g. "[motion, human]".
        alerts.forEach(alert -> who.add(alert.getWho()));
        return who.toString();
    }
}
