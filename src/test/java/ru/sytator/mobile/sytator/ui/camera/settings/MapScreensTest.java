/*
 * Tests the screen for placing one camera on the map and the screen showing cameras on the map,
 * each reached through openSettingsOfGate. That helper signs in, opens Gate from the camera list
 * and then its settings from the player's menu, keeping only the main screen for the @After.
 * Location permission requests go through Dexter: the app starts a DexterActivity, which the test
 * builds from that intent and answers through onRequestPermissionsResult. The cards helper reads
 * each card's name and address, and playing finds what the inline player was given.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInRule.await;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.media3.common.MediaItem;
import androidx.media3.ui.PlayerControlView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.karumi.dexter.DexterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import standin.StandInRule;

/**
 * The two map screens, reached from the app's start through a camera's settings. Google Maps
 * draws nothing here (no Play services: getMapAsync never calls back, and no GoogleMap can be
 * had), so each test runs the screen up to the map and what it does without one.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    /**
     * Both location permissions; LOCATION[0] (fine) is the one denied in the partial answer below.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Rule
    public final StandInRule standIn = new StandInRule();
    private ActivityController<MainActivity> main;

    @After
    public void closeMainScreen() {
        // the tab fragments are static: the next test's screen can have them only after this one
        main.pause().stop().destroy();
    }

    @Test
    public void putOnMapOpensTheCamerasLocationScreenWhichAsksForLocationOnceTheMapIsReady() {
        CameraSettingsActivity settings = openSettingsOfGate();
        settings.findViewById(R.id.general_item).performClick();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.add_camera_to_map_container).performClick();
        Intent toLocation = shadowOf(settings).getNextStartedActivity();
        assertEquals("c1003", toLocation.<CameraInfo>getParcelableExtra("camera_info").getDevcode());
        CameraAddLocationActivity location = Robolectric.buildActivity(CameraAddLocationActivity.class, toLocation).setup().get();
        assertTrue(location.getSupportFragmentManager().findFragmentById(R.id.map_map) instanceof SupportMapFragment);
        // The done button starts disabled.
        assertFalse(location.findViewById(R.id.map_done_button).isEnabled());

        // what the map's callback does first; a denial never touches the map, so none is handed
        shadowOf(location.getApplication()).denyPermissions(LOCATION);
        // Called directly, since getMapAsync never calls back here.
        location.onMapReady(null);
        // The request is started from the application context, so its intent is read from the
        // application's shadow.
        Intent ask = shadowOf(location.getApplication()).getNextStartedActivity();
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(new HashSet<>(Arrays.asList(LOCATION)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        // coarse granted, fine denied: the map needs both
        int[] results = new int[2];
        // A new int array is all 0, which is PERMISSION_GRANTED, so only fine location is denied;
        // indexOf finds its slot whatever order Dexter asked in.
        results[Arrays.asList(request.requestedPermissions).indexOf(LOCATION[0])] = PackageManager.PERMISSION_DENIED;
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();

        // The dialog after the partial denial leads to the system location settings, and the
        // screen stays open.
        ShadowDialog.getLatestDialog().findViewById(R.id.turn_on_btn).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(location).getNextStartedActivity().getAction());
        assertFalse(location.isFinishing());
    }

    @Test
    public void camerasOnMapShowPublicAndOwnCardsPlayingAPublicOneInlineAndOpeningAnOwnOneInThePlayer() {
        CameraSettingsActivity settings = openSettingsOfGate();
        settings.findViewById(R.id.cameras_on_map_item).performClick();
        CamerasOnMapActivity map = Robolectric.buildActivity(CamerasOnMapActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // With no map, the screen raises the map error toast at start yet still loads the cards.
        assertEquals(map.getString(R.string.error_google_map), ShadowToast.getTextOfLatestToast());
        View loading = map.findViewById(R.id.loading_textView);
        RecyclerView cards = map.findViewById(R.id.bottom_cameras_recycler_view);
        await(() -> loading.getVisibility() == View.GONE);
        // The public tab's cards come first, each as name and address.
        assertEquals("[Gate Red Square, Embankment Palace Embankment]", cards(cards).toString());

        View player = map.findViewById(R.id.video_player_layout), tabs = map.findViewById(R.id.public_or_my_cams_container);
        // A public card plays inline: the player shows over the tabs with the camera's RTMP
        // stream.
        cards.getChildAt(1).performClick();
        await(() -> playing(map) != null);
        assertEquals(Uri.parse("rtmp://127.0.0.1/live/c2001"), playing(map).localConfiguration.uri);
        assertTrue(player.isShown());
        assertFalse(tabs.isShown());
        map.findViewById(R.id.close_player_btn).performClick();
        assertFalse(player.isShown());
        assertTrue(tabs.isShown());

        map.findViewById(R.id.my_cams_btn).performClick();
        await(() -> loading.getVisibility() == View.GONE);
        // Own cameras with no address read as the name and a trailing space.
        assertEquals("[Hall , Yard , Gate Red Square]", cards(cards).toString());
        // An own camera's card opens the full player instead of playing inline.
        cards.getChildAt(0).performClick();
        Intent toPlayer = shadowOf(map).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), toPlayer.getComponent().getClassName());
        assertEquals("c1001", toPlayer.<CameraInfo>getParcelableExtra("camera_info").getDevcode());
        assertFalse(player.isShown());
    }

    @Test
    public void locationIsAskedForAgainAfterAnEarlierDenialWithItsRationale() {
        CameraSettingsActivity settings = openSettingsOfGate();
        settings.findViewById(R.id.general_item).performClick();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.add_camera_to_map_container).performClick();
        CameraAddLocationActivity location = Robolectric.buildActivity(CameraAddLocationActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        shadowOf(location.getApplication()).denyPermissions(LOCATION);
        for (String permission : LOCATION) shadowOf(location.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        location.onMapReady(null);
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(location.getApplication()).getNextStartedActivity()).setup().get();
        // The request is read only after the main looper runs.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(new HashSet<>(Arrays.asList(LOCATION)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
    }

    @Test
    public void cardsShowAgainWhenTheOtherTabLoadsAfterAFailedOne() {
        CameraSettingsActivity settings = openSettingsOfGate();
        settings.findViewById(R.id.cameras_on_map_item).performClick();
        // The token is spoiled after the settings open but before the map screen loads its first
        // list.
        MobileRetrofitService.getInstance().setAuthToken("expired"); // the session ran out: the public list fails
        CamerasOnMapActivity map = Robolectric.buildActivity(CamerasOnMapActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        View loading = map.findViewById(R.id.loading_textView), cards = map.findViewById(R.id.bottom_cameras_recycler_view);
        await(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, cards.getVisibility());

        // After signing in again, the other tab's load must show the cards once more.
        standIn.signIn();
        map.findViewById(R.id.my_cams_btn).performClick();
        await(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, cards.getVisibility());
    }

    /** Signs in on the launcher, opens Gate from the cameras tab and its settings from the player's menu. */
    private CameraSettingsActivity openSettingsOfGate() {
        // Stored in the field so the @After closes it.
        main = StandInRule.signInOnLauncher(null);
        RecyclerView list = main.get().findViewById(R.id.cameras_rv);
        // Lays the list out on each poll, until three rows exist and row 2, Gate's, is bound.
        await(() -> {
            list.layout(0, 0, 1000, 3000);
            return list.getChildCount() == 3 && list.getChildAt(2).findViewById(R.id.camera_name) != null;
        });
        list.getChildAt(2).performClick();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // Runs the player's posted work before its menu is used.
        ShadowLooper.idleMainLooper();
        camera.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.action_settings, 0);
        return Robolectric.buildActivity(CameraSettingsActivity.class, shadowOf(camera).getNextStartedActivity()).setup().get();
    }

    /** Each card's name and address, laid out (no frames are drawn here). */
    private static List<String> cards(RecyclerView cards) {
        // The layout gives the RecyclerView room to create its card views.
        cards.layout(0, 0, 2000, 300);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            // Name and address are joined by a space, so an empty address leaves a trailing space.
            texts.add(((TextView) card.findViewById(R.id.map_camera_name)).getText() + " "
                    + ((TextView) card.findViewById(R.id.map_camera_address)).getText());
        }
        return texts;
    }

    /** What the screen's inline player was given to play, if anything. */
    private static MediaItem playing(Activity map) {
        ViewGroup inline = map.findViewById(R.id.main_player_layout);
        // The control view is searched for under the inline layout's first child; its player's
        // current item stays null until something is given to play.
        PlayerControlView controls = find((ViewGroup) inline.getChildAt(0));
        return controls.getPlayer().getCurrentMediaItem();
    }

    /**
     * Depth-first, in child order; returns the first PlayerControlView found or null if there is
     * none.
     */
    private static PlayerControlView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof PlayerControlView) return (PlayerControlView) child;
            PlayerControlView found = child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }
}
