package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.CalendarDaysDecorator;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class ActiveDaysManagerTest {
    private static final long HOUR = 3600_000L;
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void daysAndHoursWithARecordingAreTheCamerasOwn() {
        standIn.signIn();
        CameraInfo hall = StandInRule.devAndGroups().value.cameras.get(0);
        // Moscow 21:00 and 22:00 (the server's hours) are 23:00 and 00:00 the next day at UTC+5.
        PreferencesController.getInstance().saveTimeZoneIdForCamera(hall.getDevcode(), "Asia/Yekaterinburg");
        // Noon of the day ten days back in the camera's zone, with the lower fields zeroed,
        // anchors the two recorded hours below.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Yekaterinburg"));
        day.add(Calendar.DATE, -10);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long noon = day.getTimeInMillis();
        standIn.addRecordedHour(hall.getDevcode(), noon + 11 * HOUR);
        standIn.addRecordedHour(hall.getDevcode(), noon + 12 * HOUR);

        ActiveDaysManager.ActiveDay activeDay = activeDay(hall, noon);
        // Only hour 23 belongs to this day: the recording at noon + 12 h is 00:00 of the next day,
        // and the day before has no recording, so it gets a default day.
        assertEquals(Collections.singletonList(23), activeDay.getHours());
        // Calendar counts months from 0, the active day from 1.
        assertEquals(day.get(Calendar.MONTH) + 1, activeDay.getMonth());
        assertEquals(day.get(Calendar.DAY_OF_MONTH), activeDay.getDay());
        assertFalse(activeDay.isDefault());
        // Counting from 00:00 of the day, the first recording found is at 23:00, noon + 11 h.
        assertEquals(noon + 11 * HOUR, activeDay.getFirstActiveTimestamp(noon - 12 * HOUR));
        assertEquals(Collections.singletonList(0), activeDay(hall, noon + 24 * HOUR).getHours());
        assertTrue(activeDay(hall, noon - 24 * HOUR).isDefault());

        ActiveDaysManager manager = ActiveDaysManager.Companion.getInstance();
        CalendarDay recorded = CalendarDay.from(day);
        // Moved one day back after the recorded day was taken, so before is the day just ahead of
        // the first recording.
        day.add(Calendar.DATE, -1);
        CalendarDay before = CalendarDay.from(day);
        assertEquals(recorded, manager.getFirstActiveCalendarDay(hall));
        // The last selectable day is today in the camera's zone.
        assertEquals(CalendarDay.from(Calendar.getInstance(day.getTimeZone())), manager.getLastActiveCalendarDay(hall));
        assertTrue(manager.isSelectDayAvailable(hall, recorded));
        assertFalse(manager.isSelectDayAvailable(hall, before));
        CalendarDaysDecorator decorator = new CalendarDaysDecorator(RuntimeEnvironment.getApplication(), manager.getActiveDays(hall));
        assertTrue(decorator.shouldDecorate(recorded));
        assertFalse(decorator.shouldDecorate(before));
    }

    private static ActiveDaysManager.ActiveDay activeDay(CameraInfo cameraInfo, long time) {
        AtomicReference<ActiveDaysManager.ActiveDay> activeDay = new AtomicReference<>();
        // Fetches the active day containing time; onFailed fails the test, so a day without data
        // must still come back as a default day.
        ActiveDaysManager.Companion.getInstance().getAvailableDaysWithRecord(cameraInfo, time, new ActiveDaysManager.OnGetActiveDayListener() {
            @Override
            public void onGetCurrentActiveDay(ActiveDaysManager.ActiveDay day) {
                activeDay.set(day);
            }

            @Override
            public void onFailed() {
                throw new AssertionError("no recorded hours");
            }
        });
        // The answer may arrive on another thread, hence the AtomicReference and the wait.
        StandInRule.await(() -> activeDay.get() != null);
        return activeDay.get();
    }
}
