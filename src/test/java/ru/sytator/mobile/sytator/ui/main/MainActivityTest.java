package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInRule.call;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.ui.main.profile.MainProfileFragment;
import ru.sytator.mobile.sytator.utils.db.Db;
import standin.StandInRule;

/**
 * The main screen: its tabs switch fragments and title, back walks them; the events tab is there
 * only while the cameras report alerts, with the week's unread count on it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private ActivityController<MainActivity> controller;

    /**
     * controller stays null if a test fails before the screen is opened.
     */
    @After
    public void closeMainScreen() {
        // the tab fragments are static: the next test's screen can have them only after this one
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void tabsSwitchAndBackWalksThem() {
        // Signs in from the launcher and returns the controller of the main screen it leads to.
        controller = StandInRule.signInOnLauncher(null);
        MainActivity main = controller.get();
        AHBottomNavigation bar = main.findViewById(R.id.bottom_navigation_bar);
        assertEquals(3, bar.getItemsCount());
        assertEquals(main.getString(R.string.nav_cameras_title), title(main));

        bar.setCurrentItem(MainActivity.BOTTOM_NAV_EVENTS_INDEX);
        // The events tab's fetch stores the week's alerts in AlertsDB; waits for them before
        // counting.
        StandInRule.await(() -> !Db.getAlertsDB().findAllUnreadAlertsInWeekRange().isEmpty());
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.nav_events_title), title(main));
        assertTrue(shown(main) instanceof MainEventsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_back_arrow).getVisibility());
        // The badge at position 1, the events tab, shows the number of unread alerts of the week.
        assertEquals(String.valueOf(Db.getAlertsDB().findAllUnreadAlertsInWeekRange().size()), badge(bar, 1));
        bar.setCurrentItem(MainActivity.BOTTOM_NAV_PROFILE_INDEX);
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.nav_profile_title), title(main));
        assertTrue(shown(main) instanceof MainProfileFragment);
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.nav_events_title), title(main));
        assertTrue(shown(main) instanceof MainEventsFragment);
        // Back also moves the bar's selection, not just the fragment.
        assertEquals(1, bar.getCurrentItem());
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.nav_cameras_title), title(main));
        assertTrue(shown(main) instanceof MainCamerasFragment);
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_back_arrow).getVisibility());
        // at the root back stays on the screen; the next tab tap is not taken for a back step
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(main.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        bar.setCurrentItem(MainActivity.BOTTOM_NAV_PROFILE_INDEX);
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.nav_profile_title), title(main));
    }

    @Test
    public void eventsTabOnlyWhileCamerasReportAlerts() {
        MobileRetrofitService service = MobileRetrofitService.getInstance();
        standIn.signIn();
        // Deletes the account's three cameras on the server, leaving only the RTSP camera added
        // next, which reports no alerts.
        for (String devcode : new String[]{"c1001", "c1002", "c1003"}) {
            call(done -> service.deleteDevice(devcode, done::accept));
        }
        call(done -> service.addRtspCamera("rtsp://admin:pw@127.0.0.1:554/live", done::accept));
        controller = StandInRule.signInOnLauncher(null);
        MainActivity main = controller.get();
        AHBottomNavigation bar = main.findViewById(R.id.bottom_navigation_bar);
        // Without a camera that reports alerts, the bar has only cameras and profile, so profile
        // sits at position 1.
        StandInRule.await(() -> bar.getItemsCount() == 2);
        assertEquals(main.getString(R.string.nav_profile_title), bar.getItem(1).getTitle(main));
        // an unread alert of this week, e.g. from a push, is counted on no tab while events are gone
        long now = System.currentTimeMillis() * 1_000_000L;
        // Alert times are nanoseconds, hence the milliseconds multiplied by 1_000_000.
        Db.getAlertsDB().beginTransaction().addAlert(new Alert("c1004", "RTSP", now, now, now, false)).commit();
        shadowOf(main.getMainLooper()).idle();
        assertEquals("", badge(bar, 1));

        // the account gets a camera that reports alerts: the events tab comes back in its place
        service.addImouCam("7J0BB0001", "admin", "pw").blockingFirst();
        // Pulls the cameras list so the screen learns of the new camera and rebuilds the bar.
        MainCamerasFragmentTest.pull(main);
        StandInRule.await(() -> bar.getItemsCount() == 3);
        assertEquals(main.getString(R.string.nav_events_title), bar.getItem(MainActivity.BOTTOM_NAV_EVENTS_INDEX).getTitle(main));
        // The unread alert stored above now shows on the events tab, and none on profile.
        assertEquals("1", badge(bar, MainActivity.BOTTOM_NAV_EVENTS_INDEX));
        assertEquals("", badge(bar, MainActivity.BOTTOM_NAV_PROFILE_INDEX));
        bar.setCurrentItem(MainActivity.BOTTOM_NAV_PROFILE_INDEX);
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.nav_profile_title), title(main));
    }

    @Test
    public void backOntoTheProfileAfterTheEventsTabWentAway() {
        controller = StandInRule.signInOnLauncher(null);
        MainActivity main = controller.get();
        AHBottomNavigation bar = main.findViewById(R.id.bottom_navigation_bar);
        // Profile and then cameras are tapped, so back from cameras leads to profile.
        bar.setCurrentItem(MainActivity.BOTTOM_NAV_PROFILE_INDEX);
        bar.setCurrentItem(MainActivity.BOTTOM_NAV_CAMERAS_INDEX);
        shadowOf(main.getMainLooper()).idle();
        for (String devcode : new String[]{"c1001", "c1002", "c1003"}) {
            call(done -> MobileRetrofitService.getInstance().deleteDevice(devcode, done::accept));
        }
        MainCamerasFragmentTest.pull(main);
        // All cameras are deleted and the list pulled, so the events tab goes and profile moves to
        // position 1.
        StandInRule.await(() -> bar.getItemsCount() == 2);

        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(main.getString(R.string.nav_profile_title), title(main));
        assertTrue(shown(main) instanceof MainProfileFragment);
        // The bar selects position 1, where profile now is, not the old profile index.
        assertEquals(1, bar.getCurrentItem());
        // the next tab tap is not taken for a back step
        bar.setCurrentItem(MainActivity.BOTTOM_NAV_CAMERAS_INDEX);
        shadowOf(main.getMainLooper()).idle();
        assertTrue(shown(main) instanceof MainCamerasFragment);
    }

    private static Fragment shown(MainActivity main) {
        // The fragment currently in the main container, which the tabs replace.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static String badge(AHBottomNavigation bar, int position) {
        TextView badge = bar.getViewAtPosition(position).findViewById(com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification);
        // A hidden badge counts as empty text.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }
}
