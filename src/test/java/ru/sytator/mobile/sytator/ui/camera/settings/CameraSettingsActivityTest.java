/*
 * Drives the camera settings screen under Robolectric the way a user reaches it. openSettings
 * builds the main screen, the player and the settings in turn, each from the intent the one before
 * started, and appends their controllers to screens so closeScreens can tear them down newest
 * first. Tests then tap items, run the main looper with idle and poll with await for asynchronous
 * answers. They check toasts, dialogs, stored preferences, the alerts database and the camera list
 * the StandInRule holds. Several tests leave a page or the screen before the answer arrives, to
 * show what the late callback still does.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInRule.await;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;

/**
 * A camera's settings, opened as a user does: signed in on the launcher, the camera tapped in the
 * main screen's list, the player's settings item.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsActivityTest {
    /**
     * The tests change this rule's camera values and paid flag before opening a screen, and read
     * its camera list afterwards.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();
    /**
     * Controllers in the order they were built: after one openSettings, index 0 is the main
     * screen, 1 the player and 2 the settings.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        // the main screen's tab fragments are static: the next test's screen can have them only
        // after this one is gone
        for (int i = screens.size() - 1; i >= 0; i--) screens.remove(i).pause().stop().destroy();
    }

    @Test
    public void menuShowsWhatTheCameraAllowsAndBackOpensAFreshPlayer() {
        // Gate is camera c1003, as the intents checked below show.
        CameraSettingsActivity settings = openSettings("Gate");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.camera_firmware_version_item).getVisibility());
        // For Gate the tariffs item answers only with the refusal toast, even though the firmware
        // item is shown.
        settings.findViewById(R.id.tariffs_item).performClick();
        assertEquals(settings.getString(R.string.not_have_permission), ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.general_item).performClick();
        idle();
        // While the general page is open, the back arrow leaves only that page: no activity starts
        // and the menu's items are found again.
        settings.findViewById(R.id.toolbar_back_arrow).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertNotNull(settings.findViewById(R.id.general_item));

        settings.findViewById(R.id.toolbar_back_arrow).performClick();
        Intent player = shadowOf(settings).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("c1003", player.<CameraInfo>getParcelableExtra("camera_info").getDevcode());
        assertTrue((player.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The settings (index 2) are closed before the old player (index 1), as
        // FLAG_ACTIVITY_CLEAR_TOP would do on a phone, so a fresh player can be built from the
        // same intent.
        screens.remove(2).pause().stop().destroy();
        screens.remove(1).pause().stop().destroy();
        ActivityController<CameraActivity> fresh = Robolectric.buildActivity(CameraActivity.class, player).setup();
        screens.add(fresh);
        // The fresh player's title comes from the camera_info carried in the intent.
        assertEquals("Gate", ((TextView) fresh.get().findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void editAndDeleteNeedTheirPermissionsAndDeviceItemsASerial() {
        // Hall is camera c1001. Its edit and delete permissions are set to "0" and its serial
        // emptied before the screen opens; the video settings and firmware items then stay gone.
        standIn.setCameraValue("c1001", "permissions.dev_edit", "0");
        standIn.setCameraValue("c1001", "permissions.dev_del", "0");
        standIn.setCameraValue("c1001", "dahua_serial", "");
        CameraSettingsActivity settings = openSettings("Hall");
        assertEquals(View.GONE, settings.findViewById(R.id.video_settings_item).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.camera_firmware_version_item).getVisibility());
        String refused = settings.getString(R.string.not_have_permission);
        for (int item : new int[]{R.id.groups_item, R.id.tariffs_item, R.id.delete_camera_item}) {
            // Resetting before each click makes every item prove that it raises the refusal
            // itself, not just leave the toast of the item before.
            ShadowToast.reset();
            settings.findViewById(item).performClick();
            idle();
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
        }
        // No dialog opened at all, so the delete confirmation never showed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        settings.findViewById(R.id.general_item).performClick();
        idle();
        // Resetting here makes the count below cover just the rename and map taps.
        ShadowToast.reset();
        settings.findViewById(R.id.camera_name_text_view).performClick();
        settings.findViewById(R.id.add_camera_to_map_container).performClick();
        // One toast per tap, both refusals, with no rename dialog and no map screen started.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void generalRenamesKeepsZonePlayerAndStreamOnThePhoneAndPutsOnTheMap() {
        CameraSettingsActivity settings = openSettings("Gate");
        settings.findViewById(R.id.general_item).performClick();
        idle();
        TextView name = settings.findViewById(R.id.camera_name_text_view);
        assertEquals("Gate", name.getText().toString());
        name.performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = rename.findViewById(R.id.rename_camera_field);
        // An empty name is refused with a toast and the dialog stays open for another try.
        field.setText("");
        rename.findViewById(R.id.save_btn).performClick();
        assertEquals(settings.getString(R.string.name_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        field.setText("Front gate");
        rename.findViewById(R.id.save_btn).performClick();
        // The rename is answered asynchronously, so the test polls until the success toast is the
        // latest.
        await(() -> settings.getString(R.string.cam_rename_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Front gate", name.getText().toString());
        // In the rule's camera list index 2 is Gate and index 0 is Hall, as the tariffs test also
        // relies on.
        assertEquals("Front gate", StandInRule.devAndGroups().value.cameras.get(2).getName());

        PreferencesController prefs = PreferencesController.getInstance();
        // A single tap on each checkbox is expected to leave 1 stored for c1003 as its player and
        // its stream mode.
        settings.findViewById(R.id.google_player_checkbox).performClick();
        settings.findViewById(R.id.hls_checkbox).performClick();
        settings.findViewById(R.id.timeZone_spinner).performClick();
        // Robolectric shows the spinner's dropdown as an AlertDialog; the test takes child 1 of
        // its view as the list of zones.
        ListView zones = (ListView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
        String tokyo = TimeZone.getTimeZone("Asia/Tokyo").getDisplayName();
        // Rows are matched by TimeZone display name, the text the test expects the spinner to
        // list; a name matching no row clicks nothing.
        for (int i = 0; i < zones.getCount(); i++) {
            if (tokyo.equals(zones.getItemAtPosition(i))) zones.performItemClick(null, i, i);
        }
        idle();
        // The preference keeps the zone ID, not the display name the user picked.
        assertEquals("Asia/Tokyo", prefs.getTimeZoneIdForCamera("c1003"));
        assertEquals(1, prefs.getPlayerForCamera("c1003"));
        assertEquals(1, prefs.getVideoStreamModeForCamera("c1003"));

        settings.findViewById(R.id.add_camera_to_map_container).performClick();
        Intent map = shadowOf(settings).getNextStartedActivity();
        assertEquals(CameraAddLocationActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("c1003", map.<CameraInfo>getParcelableExtra("camera_info").getDevcode());
        // The location screen is built and added to screens so that the @After closes it too.
        screens.add(Robolectric.buildActivity(CameraAddLocationActivity.class, map).setup());

        // The first back leaves the general page and the second leaves the settings, starting the
        // player with the renamed camera.
        settings.onBackPressed();
        settings.onBackPressed();
        assertEquals("Front gate", shadowOf(settings).getNextStartedActivity().<CameraInfo>getParcelableExtra("camera_info").name);
    }

    @Test
    public void tariffsShowPricesAndExtraDaysAndAChangeIsSentAfterConfirmation() {
        CameraSettingsActivity settings = openSettings("Hall");
        RecyclerView rows = openTariffs(settings);
        // The adapter lays out three rows; row 1 holds the camera's current tariff.
        assertEquals(3, rows.getChildCount());
        String perDay = settings.getString(R.string.kzt_per_day);
        assertEquals("10 " + perDay, ((TextView) rows.getChildAt(1).findViewById(R.id.tariff_price)).getText().toString());
        Spinner current = rows.getChildAt(1).findViewById(R.id.depth_tariff_spinner);
        // The current option is shown first in its depth spinner, at 0.0 extra per day; option 1
        // adds days at a higher extra price.
        assertEquals("7 дн. + 0.0 " + perDay + " (текущий)", current.getSelectedItem());
        assertEquals("10 дн. + 4.5 " + perDay, current.getItemAtPosition(1));
        View apply = settings.findViewById(R.id.apply_group_btn);
        // Apply stays disabled until a different tariff or depth is chosen.
        assertFalse(apply.isEnabled());

        // Row 2 is the Light tariff, as the confirmation text below names it.
        rows.getChildAt(2).performClick();
        idle();
        Spinner light = rows.getChildAt(2).findViewById(R.id.depth_tariff_spinner);
        light.setSelection(1);
        idle();
        assertTrue(apply.isEnabled());
        apply.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation is built from the camera name, the tariff name, the days and the price
        // per day.
        assertEquals(settings.getString(R.string.apply_tariff_on_camera_text, "Hall", "Light", "4", "6.5"),
                ((TextView) confirm.findViewById(R.id.main_text)).getText().toString());
        // While the rule is not paid, the server refuses and a dialog shows its message.
        confirm.findViewById(R.id.yes_btn).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        String refusal = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mine_text)).getText().toString();
        assertEquals("Payment required: top up the balance to change the tariff", refusal);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_btn).performClick();
        // After the refusal Hall keeps tariff 7.
        assertEquals("7", StandInRule.devAndGroups().value.cameras.get(0).getTariffId());

        // Once the rule is paid, the same choice goes through.
        standIn.setPaid(true);
        rows.getChildAt(2).performClick();
        idle();
        light.setSelection(1);
        idle();
        apply.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.yes_btn).performClick();
        await(() -> settings.getString(R.string.operation_was_success).equals(ShadowToast.getTextOfLatestToast()));
        CameraInfo hall = StandInRule.devAndGroups().value.cameras.get(0);
        assertEquals("19", hall.getTariffId());
        // The DVR limit is stored in minutes: 4 days × 1440 = 5760.
        assertEquals(String.valueOf(4 * 1440), hall.getDvrLimit());
    }

    @Test
    public void deleteIsConfirmedDoneOnTheServerAndTakesTheCameraAndItsAlertsAway() {
        CameraSettingsActivity settings = openSettings("Hall");
        // Waits until c1001 has alerts stored, so their absence after the delete shows the delete
        // removed them.
        await(() -> Db.getAlertsDB().findAll().stream().anyMatch(alert -> alert.getDevcode().equals("c1001")));
        settings.findViewById(R.id.delete_camera_item).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.delete_cam_delete_btn).performClick();
        // peek keeps the intent queued for the getNextStartedActivity call below.
        await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertFalse(Db.getAlertsDB().findAll().stream().anyMatch(alert -> alert.getDevcode().equals("c1001")));
        assertEquals(2, StandInRule.devAndGroups().value.cameras.size());

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // All screens are closed before a new main screen is built, so it can take the static tab
        // fragments.
        closeScreens();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        screens.add(main);
        RecyclerView list = main.get().findViewById(R.id.cameras_rv);
        // Waiting for Gate's row proves the list has loaded, so Hall's missing row is not merely
        // an empty list.
        await(() -> row(list, "Gate") != null);
        assertNull(row(list, "Hall"));
    }

    @Test
    public void deleteAnsweredAfterTheMenuIsLeftStillTakesTheAlertsAway() {
        CameraSettingsActivity settings = openSettings("Hall");
        await(() -> Db.getAlertsDB().findAll().stream().anyMatch(alert -> alert.getDevcode().equals("c1001")));
        settings.findViewById(R.id.delete_camera_item).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.delete_cam_delete_btn).performClick();
        // The screen is left before the server answers; the answer must still clear c1001's alerts
        // and the camera.
        settings.onBackPressed();
        await(() -> Db.getAlertsDB().findAll().stream().noneMatch(alert -> alert.getDevcode().equals("c1001")));
        assertEquals(2, StandInRule.devAndGroups().value.cameras.size());
    }

    @Test
    public void generalSavesTheReturnToTheFirstTimeZone() {
        CameraSettingsActivity settings = openSettings("Gate");
        settings.findViewById(R.id.general_item).performClick();
        idle();
        String first = (String) settings.<Spinner>findViewById(R.id.timeZone_spinner).getSelectedItem();
        pickZone(settings, TimeZone.getTimeZone("Asia/Tokyo").getDisplayName());
        assertEquals("Asia/Tokyo", PreferencesController.getInstance().getTimeZoneIdForCamera("c1003"));
        pickZone(settings, first);
        // Zones are compared by display name, since the ID stored for the first zone need not
        // equal the one first shown.
        assertEquals(first, TimeZone.getTimeZone(PreferencesController.getInstance().getTimeZoneIdForCamera("c1003")).getDisplayName());
    }

    @Test
    public void renameAnsweredAfterGeneralIsLeftIsKeptForThePlayer() {
        CameraSettingsActivity settings = openSettings("Gate");
        settings.findViewById(R.id.general_item).performClick();
        idle();
        settings.findViewById(R.id.camera_name_text_view).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        rename.<EditText>findViewById(R.id.rename_camera_field).setText("Front gate");
        rename.findViewById(R.id.save_btn).performClick();
        // General is left before the rename is answered; the success toast and the new name still
        // follow.
        settings.onBackPressed();
        await(() -> settings.getString(R.string.cam_rename_success).equals(ShadowToast.getTextOfLatestToast()));
        settings.onBackPressed();
        assertEquals("Front gate", shadowOf(settings).getNextStartedActivity().<CameraInfo>getParcelableExtra("camera_info").name);
    }

    @Test
    public void tariffRefusalAnsweredAfterTariffsAreLeftOpensNoDialog() {
        CameraSettingsActivity settings = openSettings("Hall");
        RecyclerView rows = openTariffs(settings);
        rows.getChildAt(2).performClick();
        idle();
        View apply = settings.findViewById(R.id.apply_group_btn);
        apply.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.findViewById(R.id.yes_btn).performClick();
        // The tariffs page is left before the refusal arrives; the rule is not paid here.
        settings.onBackPressed();
        // the answer's callback gives the button its disabled look first
        await(() -> shadowOf(apply.getBackground()).getCreatedFromResId() == R.drawable.button_gray_round_stroke);
        // The confirmation is still the latest dialog, so no refusal dialog opened.
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Opens the tariffs page and waits for its rows. */
    private static RecyclerView openTariffs(CameraSettingsActivity settings) {
        settings.findViewById(R.id.tariffs_item).performClick();
        idle();
        RecyclerView rows = settings.findViewById(R.id.tariff_settings_rv);
        // The rows arrive asynchronously, so the test waits for the adapter; the idle after it
        // lets the rows be bound before callers read them.
        await(() -> rows.getAdapter() != null);
        idle();
        return rows;
    }

    /**
     * Opens the spinner's dropdown, clicks each row whose text equals displayName and runs the
     * looper so the choice is stored.
     */
    private static void pickZone(CameraSettingsActivity settings, String displayName) {
        settings.findViewById(R.id.timeZone_spinner).performClick();
        ListView zones = (ListView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
        for (int i = 0; i < zones.getCount(); i++) {
            if (displayName.equals(zones.getItemAtPosition(i))) zones.performItemClick(null, i, i);
        }
        idle();
    }

    /** Runs the main looper and lets a frame pass, as on a phone between taps. */
    static void idle() {
        // Advancing the clock 100 ms also runs work posted with delays up to then.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private CameraSettingsActivity openSettings(String cameraName) {
        // Uses this test's list, so that the @After closes every screen opened here.
        return openSettings(cameraName, screens);
    }

    /**
     * Signs in on the launcher, taps the camera in the main screen's list and opens its settings
     * from the player's menu; the screens' controllers go into the list, the settings' last.
     */
    static CameraSettingsActivity openSettings(String cameraName, List<ActivityController<?>> screens) {
        ActivityController<MainActivity> main = StandInRule.signInOnLauncher(null);
        screens.add(main);
        RecyclerView list = main.get().findViewById(R.id.cameras_rv);
        // The camera list loads asynchronously; the row exists only once the list is filled.
        await(() -> row(list, cameraName) != null);
        row(list, cameraName).performClick();
        // The player is built from the intent that tapping the row started.
        ActivityController<CameraActivity> player = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        screens.add(player);
        Toolbar toolbar = player.get().findViewById(R.id.toolbar);
        // Runs the settings item's action as a tap on the toolbar menu would.
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        ActivityController<CameraSettingsActivity> settings = Robolectric.buildActivity(CameraSettingsActivity.class,
                shadowOf(player.get()).getNextStartedActivity()).setup();
        screens.add(settings);
        return settings.get();
    }

    /** The list's row of the camera, laid out (no frames are drawn here); null while it has none. */
    static View row(RecyclerView list, String cameraName) {
        // Without an exact measure and layout the RecyclerView has no children; the 20000 px
        // height lets a long list lay out all its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.camera_name);
            // Rows without a camera_name view are skipped.
            if (name != null && name.getText().toString().equals(cameraName)) return list.getChildAt(i);
        }
        return null;
    }
}
