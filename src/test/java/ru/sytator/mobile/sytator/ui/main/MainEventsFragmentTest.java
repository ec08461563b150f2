/*
 * Checks the events tab of the signed-in main screen under Robolectric. Before each test, an extra
 * alert for c1002 two minutes back is added, the launcher is opened signed in and the events tab
 * is chosen. The test then waits until rows show and the progress bar is gone, and after each test
 * the screen is destroyed. Tests compare rows, read as "camera type time" strings, with the alerts
 * stored in Db, drive the filter dialog and the multi-select bar, and read the tab's badge and
 * PreferencesController.
 */
package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;

/**
 * The events tab after signing in: the week's alerts of all cameras newest first; a tap opens the
 * alert's record in the player; the filter dialog; long press selects, and the main screen's bar
 * marks read or deletes the selection.
 */
@RunWith(RobolectricTestRunner.class)
public class MainEventsFragmentTest {
    /**
     * Provides addAlert, used to add the newest alert before the screen opens.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private AHBottomNavigation nav;
    private RecyclerView list;
    /**
     * Start time given to addAlert, kept so tests can find that alert again.
     */
    private long newest;

    @Before
    public void openEventsTab() {
        // Two minutes before now, so the alert falls in the week, and its end, 30 seconds later,
        // is still 90 seconds in the past.
        newest = System.currentTimeMillis() - 120_000;
        standIn.addAlert("c1002", newest, newest + 30_000, 5);
        // Opened only after the alert is added, so the first load includes it.
        controller = StandInRule.signInOnLauncher(null);
        main = controller.get();
        nav = main.findViewById(R.id.bottom_navigation_bar);
        selectTab(MainActivity.BOTTOM_NAV_EVENTS_INDEX);
        list = main.findViewById(R.id.events_rv);
        awaitList();
    }

    @After
    public void closeMainScreen() {
        // the tab fragments are static: the next test's screen can have them only after this one
        controller.pause().stop().destroy();
    }

    /**
     * Builds the expected row text for every stored alert, using the zone from
     * Utils.getTimezoneForAllEvents. It then checks the rows are exactly those, newest first, and
     * that a tap opens the player at that alert.
     */
    @Test
    public void alertsNewestFirstAndATapOpensTheRecordInThePlayer() {
        SimpleDateFormat time = new SimpleDateFormat("dd MMMM HH:mm:ss", Locale.getDefault());
        time.setTimeZone(Utils.getTimezoneForAllEvents());
        Map<String, Long> starts = new HashMap<>();
        // Keyed by row text: two alerts with the same text would merge here, and the size check
        // below would then fail.
        for (Alert alert : Db.getAlertsDB().findAll()) {
            starts.put(alert.getCameraName() + " " + main.getString(typeTitle(alert.getWho())) + " "
                    + time.format(alert.getStartTime()), alert.getStartTime());
        }
        List<String> rows = rows();
        assertEquals(starts.keySet(), new HashSet<>(rows));
        assertEquals(starts.size(), rows.size());
        // Compares the start times of neighbouring rows, so equal starts may come in either order.
        for (int i = 1; i < rows.size(); i++) {
            assertTrue("newest first", starts.get(rows.get(i - 1)) >= starts.get(rows.get(i)));
        }
        Alert newest = Db.getAlertsDB().findAlert("c1002", this.newest - 5000);
        assertEquals(starts.get(rows.get(0)).longValue(), newest.getStartTime());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.event_unread).getVisibility());
        // the thumbnail comes from the server's address for this alert
        StandInRule.await(() -> {
            // Picasso hands finished images over in batches after a delay on the looper clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            layout();
            Drawable thumb = list.getChildAt(0).<ImageView>findViewById(R.id.event_thumb).getDrawable();
            return thumb instanceof BitmapDrawable && ((BitmapDrawable) thumb).getBitmap().getWidth() == 300;
        });

        // The tap passes the start as startOf, end minus start as duration and events as source.
        // It also marks the alert read, so its unread dot turns invisible.
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(newest.getDevcode(), intent.<CameraInfo>getParcelableExtra("camera_info").getDevcode());
        assertEquals(newest.getStartTime(), intent.getLongExtra("startOf", 0));
        assertEquals(newest.getEndTime() - newest.getStartTime(), intent.getLongExtra("duration", 0));
        assertEquals("events", intent.getStringExtra("source"));
        assertTrue(Db.getAlertsDB().findAlert(newest.getDevcode(), newest.getStartTime()).isRead());
        layout();
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.event_unread).getVisibility());
    }

    /**
     * Turning on human and sound and applying leaves only rows of those types. Reopening the
     * filter shows those two switches on and motion and bookmark off. Reset brings back every row
     * and clears the saved filter.
     */
    @Test
    public void filterSwitchesAreKeptAndResetShowsAll() {
        List<String> all = rows();
        View filter = openFilter();
        filter.findViewById(R.id.human_switch).performClick();
        filter.findViewById(R.id.sound_switch).performClick();
        filter.findViewById(R.id.apply_filter_btn).performClick();
        awaitList();
        List<String> shown = rows();
        List<String> expected = new ArrayList<>();
        for (String row : all) {
            if (row.contains(main.getString(R.string.event_type_human)) || row.contains(main.getString(R.string.event_type_sound))) {
                expected.add(row);
            }
        }
        // Makes sure the filter dropped something, so the test cannot pass when every alert is
        // already human or sound.
        assertTrue(expected.size() < all.size());
        // Both sides are sorted because only which rows show is checked here.
        assertEquals(sorted(expected), sorted(shown));

        filter = openFilter();
        assertFalse(filter.<CompoundButton>findViewById(R.id.motion_switch).isChecked());
        assertTrue(filter.<CompoundButton>findViewById(R.id.human_switch).isChecked());
        assertTrue(filter.<CompoundButton>findViewById(R.id.sound_switch).isChecked());
        assertFalse(filter.<CompoundButton>findViewById(R.id.bookmark_switch).isChecked());
        filter.findViewById(R.id.reset_filter_btn).performClick();
        awaitList();
        assertEquals(sorted(all), sorted(rows()));
        assertNull(PreferencesController.getInstance().getEventsFilterProperties());
    }

    /**
     * The badge counts unread alerts in the week. A long press swaps the bottom nav for the action
     * bar, and back cancels it. Reading one row lowers the badge by one, select-all plus read
     * empties it, and delete removes the first row from the list, Db and a later fetch.
     */
    @Test
    public void multiSelectReplacesTheBarMarksReadAndDeletes() {
        int unread = Db.getAlertsDB().findAllUnreadAlertsInWeekRange().size();
        // More than one, so reading a single row still leaves a badge number to compare.
        assertTrue(unread > 1);
        assertEquals(String.valueOf(unread), badge());
        View bar = main.findViewById(R.id.events_multi_action_container);
        list.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // INVISIBLE rather than GONE, so the nav keeps its space while hidden.
        assertEquals(View.INVISIBLE, nav.getVisibility());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(main.getString(R.string.nav_events_title), ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());

        list.getChildAt(1).performLongClick();
        main.findViewById(R.id.events_action_read).performClick();
        assertEquals(String.valueOf(unread - 1), badge());
        list.getChildAt(0).performLongClick();
        main.findViewById(R.id.events_action_select_all).performClick();
        main.findViewById(R.id.events_action_read).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(Db.getAlertsDB().findAllUnreadAlertsInWeekRange().isEmpty());
        // With nothing unread the badge text is empty, not 0.
        assertEquals("", badge());

        List<String> before = rows();
        list.getChildAt(0).performLongClick();
        main.findViewById(R.id.events_action_delete).performClick();
        StandInRule.await(() -> bar.getVisibility() == View.GONE);
        // Row 0 was deleted, so the rest is the earlier list without its first entry.
        assertEquals(sorted(before.subList(1, before.size())), sorted(rows()));
        assertEquals(before.size() - 1, Db.getAlertsDB().findAll().size());
        assertNull(Db.getAlertsDB().findAlert("c1002", newest - 5000));
        // fetched again from the server, the deleted alert stays gone
        selectTab(MainActivity.BOTTOM_NAV_CAMERAS_INDEX);
        selectTab(MainActivity.BOTTOM_NAV_EVENTS_INDEX);
        // Looked up again after the switch, as the tab's list view may have been replaced.
        list = main.findViewById(R.id.events_rv);
        awaitList();
        assertEquals(sorted(before.subList(1, before.size())), sorted(rows()));
    }

    /**
     * Repeats the thumbnail check with Arabic, a language with its own digits, as the default
     * locale. The old default is restored in finally so later tests are unaffected.
     */
    @Test
    public void thumbnailsLoadWhereTheLanguageHasItsOwnDigits() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            // Switching away and back makes the tab load again under the new locale.
            selectTab(MainActivity.BOTTOM_NAV_CAMERAS_INDEX);
            selectTab(MainActivity.BOTTOM_NAV_EVENTS_INDEX);
            list = main.findViewById(R.id.events_rv);
            awaitList();
            StandInRule.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                layout();
                Drawable thumb = list.getChildAt(0).<ImageView>findViewById(R.id.event_thumb).getDrawable();
                return thumb instanceof BitmapDrawable && ((BitmapDrawable) thumb).getBitmap().getWidth() == 300;
            });
        } finally {
            Locale.setDefault(before);
        }
    }

    /**
     * Idles after the click so the fragment switch is done before views are read.
     */
    private void selectTab(int index) {
        nav.getViewAtPosition(index).performClick();
        shadowOf(main.getMainLooper()).idle();
    }

    /**
     * The filter is a fragment tagged filter_dialog; its view is returned so tests can click its
     * switches.
     */
    private View openFilter() {
        main.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.events_menu_filter, 0);
        shadowOf(main.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("filter_dialog").requireView();
    }

    /**
     * Requiring the progress bar to be gone as well as rows to be present keeps tests from reading
     * rows while a load still runs.
     */
    private void awaitList() {
        StandInRule.await(() -> list.getAdapter().getItemCount() > 0
                && main.findViewById(R.id.events_progress_bar).getVisibility() == View.GONE);
    }

    /**
     * Reads the notification text that the bottom navigation library draws on the events tab.
     */
    private String badge() {
        TextView notification = nav.getViewAtPosition(MainActivity.BOTTOM_NAV_EVENTS_INDEX)
                .findViewById(com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification);
        return notification.getText().toString();
    }

    /** Each row as "camera type time". */
    private List<String> rows() {
        // Lays out first so every row exists as a child, read in adapter order.
        layout();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(i, R.id.event_camera_name) + " " + text(i, R.id.event_type) + " " + text(i, R.id.event_time));
        }
        return rows;
    }

    private static List<String> sorted(List<String> rows) {
        List<String> sorted = new ArrayList<>(rows);
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * Maps an alert's who to the type title the rows show; any other value counts as a system
     * event.
     */
    private static int typeTitle(String who) {
        switch (who) {
            case "human": return R.string.event_type_human;
            case "sound": return R.string.event_type_sound;
            case "motion": return R.string.event_type_motion;
            default: return R.string.event_type_system;
        }
    }

    /**
     * A height of 100000 gives every alert of the week a child view, not only those that fit on
     * one screen.
     */
    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
