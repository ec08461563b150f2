/*
 * Stores alerts through AlertsDB transactions and reads them back through its queries. Each test
 * starts from an empty table, since the rule clears stored alerts and preferences first. The first
 * test places alerts around the start of the week in New York time, marks one read and expects
 * only the unread alerts inside the week and not after now. The second combines type and bookmark
 * filters, then marks read and deletes by Alert object, by uuid and by devcode.
 */
package ru.sytator.mobile.sytator.utils.db;

import static org.junit.Assert.assertEquals;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.utils.helpers.EventsFilter;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;

/**
 * The rules the events tab and its badge rest on: the unread alerts of the week in the events'
 * time zone, type and bookmark filters together, and reading and deleting alerts.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsDBTest {
    /**
     * Times in this test are in ms; alert() multiplies them by 1,000,000 before they reach Alert.
     */
    private static final long MINUTE = 60_000L;
    @Rule
    public final StandInRule standIn = new StandInRule();
    private final AlertsDB alertsDB = Db.getAlertsDB();

    @Test
    public void theBadgeCountsTheUnreadAlertsFromMidnightSixDaysAgoInTheEventsZone() {
        PreferencesController.getInstance().saveTimeZoneIdForEventsList("America/New_York");
        // weekStart is midnight six days before today in New York, so the week is today plus the
        // six days before it.
        long weekStart = StandInRule.startOfDay(ZoneId.of("America/New_York"), -6), now = System.currentTimeMillis();
        Alert read = alert("c1", weekStart + MINUTE, "motion");
        // Of these five alerts, the one a minute before weekStart is too early and the one a
        // minute after now lies in the future. The read alert drops out after the update, which
        // leaves human at exactly weekStart and the sound from a minute ago.
        alertsDB.beginTransaction()
                .addAlert(alert("c1", weekStart - MINUTE, "motion"))
                .addAlert(alert("c1", weekStart, "human"))
                .addAlert(alert("c2", now - MINUTE, "sound"))
                .addAlert(read)
                .addAlert(alert("c2", now + MINUTE, "sound"))
                .commit();
        // The read flag is set in its own transaction, through the same Alert object that was
        // added.
        alertsDB.beginTransaction().updateReadAlertStatus(read, true).commit();
        assertEquals("[human, sound]", who(alertsDB.findAllUnreadAlertsInWeekRange()));
    }

    @Test
    public void typesAndBookmarksFilterTogetherAndReadOrDeleteOnlyTheChosen() {
        // Starts at minutes 1000 to 1003 keep the four alerts in a known order.
        Alert motion = alert("c1", 1000 * MINUTE, "motion"), human = alert("c1", 1001 * MINUTE, "human");
        Alert sound = alert("c2", 1002 * MINUTE, "sound"), markedSound = alert("c2", 1003 * MINUTE, "sound");
        markedSound.setBookmarked(true);
        human.setBookmarked(true);
        alertsDB.beginTransaction().addAlert(motion).addAlert(human).addAlert(sound).addAlert(markedSound).commit();

        EventsFilter none = new EventsFilter.Builder().build();
        // An empty filter finds all four, including the one starting exactly at 1003, so the range
        // includes its end.
        assertEquals(4, alertsDB.findAllByRangeForStartWithFilter(1000 * MINUTE, 1003 * MINUTE, none).size());
        // The listed types are alternatives, and the bookmark condition must hold as well. human
        // is bookmarked but of another type, and sound has the right type but no bookmark, so only
        // markedSound qualifies.
        EventsFilter markedMotionOrSound = new EventsFilter.Builder().includeType("motion").includeType("sound").isBookmarked(true).build();
        List<Alert> marked = alertsDB.findAllByRangeForStartWithFilter(0, 2000 * MINUTE, markedMotionOrSound);
        assertEquals(Arrays.asList(markedSound.getUuid()), uuids(marked));

        alertsDB.beginTransaction().updateReadAlertsStatus(Arrays.asList(motion, sound), true).commit();
        List<Boolean> read = new ArrayList<>();
        alertsDB.findAll().forEach(alert -> read.add(alert.isRead()));
        // findAll returns motion, human, sound, markedSound in that order, and only the two alerts
        // passed become read.
        assertEquals(Arrays.asList(true, false, true, false), read);

        alertsDB.beginTransaction().removeAlertsByUUID(Arrays.asList(human.getUuid(), sound.getUuid())).commit();
        // Removal by uuid takes human and sound and leaves the other two in order.
        assertEquals(Arrays.asList(motion.getUuid(), markedSound.getUuid()), uuids(alertsDB.findAll()));
        alertsDB.beginTransaction().removeAllAlertsByDevcode("c2").commit();
        // Removing by devcode "c2" takes markedSound, the last c2 alert left.
        assertEquals(Arrays.asList(motion.getUuid()), uuids(alertsDB.findAll()));
    }

    /**
     * The devcode fills both of the first two arguments; the next two times are startMs and the
     * third is a minute later, each multiplied by 1,000,000.
     */
    private static Alert alert(String devcode, long startMs, String who) {
        Alert alert = new Alert(devcode, devcode, startMs * 1_000_000, startMs * 1_000_000, (startMs + MINUTE) * 1_000_000, false);
        alert.setWho(who);
        return alert;
    }

    /**
     * Joins the alerts' who values in list order, e.g. "[human, sound]".
     */
    private static String who(List<Alert> alerts) {
        List<String> who = new ArrayList<>();
        alerts.forEach(alert -> who.add(alert.getWho()));
        return who.toString();
    }

    /**
     * The uuids in list order, for comparing order and identity at once.
     */
    private static List<String> uuids(List<Alert> alerts) {
        List<String> uuids = new ArrayList<>();
        alerts.forEach(alert -> uuids.add(alert.getUuid()));
        return uuids;
    }
}
