/*
 * Drives the signed-in main screen through Robolectric to check the cameras tab. Each test opens
 * the launcher through open(), waits until the list's adapter is a CamerasListAdapter, and lays
 * the RecyclerView out at a fixed 1080-pixel width. It then acts through toolbar menu items, taps,
 * a synthetic pull gesture or calls to MobileRetrofitService, and reads back views, dialogs,
 * toasts and PreferencesController. The screen's controller is kept in a field so closeMainScreen
 * can tear it down after each test. The menu and dialog helpers idle the main looper first, so
 * posted work has run before anything is read.
 */
package ru.sytator.mobile.sytator.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInRule.call;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.camera.CustomPlayerView;
import ru.sytator.mobile.sytator.utils.adapters.CamerasListAdapter;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import standin.StandInRule;

/**
 * The cameras tab, signed in on the launcher: the account's cameras as a list or grid, refresh,
 * the empty and offline states, search, the group filter, one time zone for all cameras, adding
 * an RTSP camera, opening a camera and, in its player, the multi-view sheet of the cameras.
 */
@RunWith(RobolectricTestRunner.class)
public class MainCamerasFragmentTest {
    /**
     * Used through signIn() by tests that change the account on the service before the screen is
     * opened.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();
    /**
     * Calls on this instance delete devices or groups between loads; the tests then open the
     * screen or pull to see the change fetched.
     */
    private final MobileRetrofitService service = MobileRetrofitService.getInstance();
    /**
     * Read back after menu actions to check that grid mode and time zones were saved.
     */
    private final PreferencesController prefs = PreferencesController.getInstance();
    /**
     * Null until open() runs; closeMainScreen checks it so a test that fails before opening does
     * not throw a second error.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @After
    public void closeMainScreen() {
        // the tab fragments are static: the next test's screen can have them only after this one
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Returns the cameras list only once its adapter is a CamerasListAdapter, because another
     * adapter fills the list while loading. The layout pass is needed before getChildAt returns
     * any rows.
     */
    private RecyclerView open() {
        controller = StandInRule.signInOnLauncher(null);
        main = controller.get();
        RecyclerView list = main.findViewById(R.id.cameras_rv);
        StandInRule.await(() -> list.getAdapter() instanceof CamerasListAdapter);
        layout(list);
        return list;
    }

    /**
     * Three cameras, the first online with its still loaded. Switching the view saves grid mode,
     * gives two columns, and a screen built afterwards starts in grid mode until it is switched
     * back.
     */
    @Test
    public void listShowsTheCamerasAndItsGridIsKept() {
        RecyclerView list = open();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Hall", text(list, 0, R.id.camera_name));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.camera_offline).getVisibility());
        // the still from the camera's thumbnail address: 1920x1080 at 0.2
        ImageView still = list.getChildAt(0).findViewById(R.id.camera_preview);
        StandInRule.await(() -> {
            // Picasso hands finished images over in batches after a delay on the looper clock
            shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(50));
            return still.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) still.getDrawable()).getBitmap().getWidth() == 384;
        });

        // menu() idles before acting, and the looper is idled again afterwards so the layout
        // manager change is applied before the next layout.
        menu(R.id.cameras_menu_change_view);
        shadowOf(main.getMainLooper()).idle();
        layout(list);
        assertTrue(prefs.isGridTypeCamerasList());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("Yard", text(list, 1, R.id.camera_name));
        // With span 2 in a 1080-wide list each cell is 540 wide, so the second cell's left edge of
        // 540 equals the first cell's width.
        assertEquals(list.getChildAt(0).getWidth(), list.getChildAt(1).getLeft());

        // The screen is rebuilt with buildActivity rather than through the launcher, so span 2 on
        // the new screen shows the choice outlived the first screen.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        RecyclerView again = main.findViewById(R.id.cameras_rv);
        assertEquals(2, ((GridLayoutManager) again.getLayoutManager()).getSpanCount());
        // Switching back clears the preference and drops the span to one.
        menu(R.id.cameras_menu_change_view);
        assertFalse(prefs.isGridTypeCamerasList());
        assertEquals(1, ((GridLayoutManager) again.getLayoutManager()).getSpanCount());
    }

    /**
     * Deleting c1003 and then pulling shows that a refresh fetches anew. A different adapter fills
     * the list while loading, then a CamerasListAdapter returns with 2 rows instead of 3.
     */
    @Test
    public void pullReloadsWithLoadingRowsMeanwhile() {
        RecyclerView list = open();
        call(done -> service.deleteDevice("c1003", done::accept));
        pull();
        // Checked right after the gesture with no looper idle, so the test expects the loading
        // adapter to be set while the pull is dispatched.
        assertFalse(list.getAdapter() instanceof CamerasListAdapter);
        StandInRule.await(() -> list.getAdapter() instanceof CamerasListAdapter);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * The profile tab is chosen while the cameras load; when they arrive, the toolbar must keep
     * the profile title and not switch to the cameras title.
     */
    @Test
    public void camerasArrivingAfterATabSwitchLeaveItsTitle() {
        RecyclerView list = open();
        main.<AHBottomNavigation>findViewById(R.id.bottom_navigation_bar).setCurrentItem(MainActivity.BOTTOM_NAV_PROFILE_INDEX);
        pull();
        StandInRule.await(() -> list.getAdapter() instanceof CamerasListAdapter);
        assertEquals(main.getString(R.string.nav_profile_title), toolbarTitle());
    }

    /**
     * With all three devices removed, the list holds one plain TextView row with the
     * add-first-camera text, and tapping it opens the add dialog with its RTSP button shown.
     */
    @Test
    public void emptyAccountOffersItsFirstCamera() {
        // The deletes come after signIn and before open(), so the screen's first load already
        // finds no cameras.
        standIn.signIn();
        for (String devcode : new String[]{"c1001", "c1002", "c1003"}) {
            call(done -> service.deleteDevice(devcode, done::accept));
        }
        RecyclerView list = open();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.add_first_camera_text), ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        assertTrue(dialog().findViewById(R.id.add_camera_rtsp_btn).isShown());
    }

    /**
     * With no active network, a pull shows a dialog, and its ok button dismisses it.
     */
    @Test
    public void noNetworkShowsItsDialog() {
        open();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From here on, getActiveNetworkInfo returns null.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull();
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * The query is matched against camera names without regard to case: "ya" leaves only Yard. A
     * query with no match empties the list and shows the filters-empty text.
     */
    @Test
    public void searchFiltersByName() {
        RecyclerView list = open();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.cameras_menu_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.cameras_menu_search).getActionView();
        // Passing false leaves the query unsubmitted, so the list must filter on the typed text
        // alone.
        search.setQuery("ya", false);
        StandInRule.await(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        assertEquals("Yard", text(list, 0, R.id.camera_name));
        assertEquals(View.GONE, main.findViewById(R.id.cameras_filters_empty_text).getVisibility());
        search.setQuery("zzz", false);
        StandInRule.await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.cameras_filters_empty_text).getVisibility());
    }

    /**
     * The groups menu turns the toolbar into a group selector. Each tap on the title moves to the
     * next group and filters to it: Home holds 1 camera (Hall), Yard side 1 and Office 0. Closing
     * the groups bar restores all 3 cameras and the cameras title.
     */
    @Test
    public void groupTitleCyclesTheGroups() {
        RecyclerView list = open();
        TextView title = main.findViewById(R.id.groups_name_title);
        menu(R.id.cameras_menu_groups);
        assertEquals(main.getString(R.string.select_group_title), toolbarTitle());
        // a tap before the groups arrive
        title.performClick();
        // The early tap must still end on the first group, Home, without being lost or skipping
        // ahead.
        StandInRule.await(() -> "Home".contentEquals(title.getText()) && list.getAdapter().getItemCount() == 1);
        layout(list);
        assertEquals("Hall", text(list, 0, R.id.camera_name));
        title.performClick();
        StandInRule.await(() -> "Yard side".contentEquals(title.getText()) && list.getAdapter().getItemCount() == 1);
        title.performClick();
        StandInRule.await(() -> "Office".contentEquals(title.getText()) && list.getAdapter().getItemCount() == 0);
        main.findViewById(R.id.close_groups_container_btn).performClick();
        StandInRule.await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, main.findViewById(R.id.cameras_groups_container).getVisibility());
        assertEquals(main.getString(R.string.nav_cameras_title), toolbarTitle());
    }

    /**
     * With every group deleted on the service, the groups menu closes its container again and
     * shows the no-groups toast.
     */
    @Test
    public void accountWithoutGroupsIsTold() {
        standIn.signIn();
        // Group ids as the service knows them, deleted before the screen opens.
        for (String group : new String[]{"2", "1", "3"}) {
            call(done -> service.deleteGroup(group, done::accept));
        }
        open();
        menu(R.id.cameras_menu_groups);
        StandInRule.await(() -> main.findViewById(R.id.cameras_groups_container).getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.user_dont_have_groups), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picking a zone with the apply-to-all box checked reloads the list. The zone is saved for
     * each of the three cameras, for all cameras and for the events list.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void oneTimeZoneForAllCameras() {
        RecyclerView list = open();
        menu(R.id.cameras_menu_timezone);
        AlertDialog picker = dialog();
        ListView zones = picker.findViewById(R.id.timeZoneListView);
        // Counted before typing, so the search can be shown to shrink the list.
        int all = zones.getAdapter().getCount();
        ((EditText) picker.findViewById(R.id.searchEditText)).setText("Japan");
        StandInRule.await(() -> zones.getAdapter().getCount() < all);
        // The first match after searching "Japan" must contain Japan, and it is saved as
        // Asia/Tokyo.
        String name = (String) zones.getAdapter().getItem(0);
        assertTrue(name, name.contains("Japan"));
        // Picking a zone opens a second dialog that names it, where the checkbox extends the zone
        // to the other cameras.
        zones.performItemClick(null, 0, 0);
        AlertDialog apply = dialog();
        assertTrue(((TextView) apply.findViewById(R.id.mine_text)).getText().toString().contains(name));
        apply.findViewById(R.id.checkbox_apply_to_another).performClick();
        apply.findViewById(R.id.apply_btn).performClick();
        // As with a pull, applying swaps in the loading adapter at once, and the camera adapter
        // returns when the reload is done.
        assertFalse(list.getAdapter() instanceof CamerasListAdapter);
        StandInRule.await(() -> list.getAdapter() instanceof CamerasListAdapter);
        for (String devcode : new String[]{"c1001", "c1002", "c1003"}) {
            assertEquals("Asia/Tokyo", prefs.getTimeZoneIdForCamera(devcode));
        }
        assertEquals("Asia/Tokyo", prefs.getTimeZoneIdForAllCameras());
        assertEquals("Asia/Tokyo", prefs.getTimeZoneIdForEventsList());

        // the search field shows the saved zone; picking it again only closes the picker
        menu(R.id.cameras_menu_timezone);
        AlertDialog again = dialog();
        assertEquals(name, ((EditText) again.findViewById(R.id.searchEditText)).getText().toString());
        ListView saved = again.findViewById(R.id.timeZoneListView);
        // getPosition finds the row holding the saved name, so the same zone is picked again.
        saved.performItemClick(null, ((ArrayAdapter<String>) saved.getAdapter()).getPosition(name), 0);
        assertFalse(again.isShowing());
        // No new dialog follows: the latest dialog is still the picker that just closed.
        assertEquals(again, dialog());
    }

    @Test
    public void rtspCameraIsAddedOrRefused() {
        RecyclerView list = open();
        menu(R.id.add_new_camera_item);
        dialog().findViewById(R.id.add_camera_rtsp_btn).performClick();
        AlertDialog form = dialog();
        type(form, R.id.ip_cam_edit_text, "127.0.0.1");
        type(form, R.id.port_cam_edit_text, "554");
        type(form, R.id.login_cam_edit_text, "admin");
        type(form, R.id.pass_cam_edit_text, "pw");
        form.findViewById(R.id.add_btn).performClick();
        // Four of the five fields are filled, so the empty stream format alone triggers the
        // empty-fields toast.
        assertEquals(main.getString(R.string.error_empty_fields_text), ShadowToast.getTextOfLatestToast());
        type(form, R.id.stream_format_cam_edit_text, "live");
        assertEquals("rtsp://admin:pw@127.0.0.1:554/live", ((TextView) form.findViewById(R.id.preview_url)).getText().toString());
        form.findViewById(R.id.add_btn).performClick();
        // Adding opens a waiting dialog whose ok button shows only once the request has finished;
        // its header then holds the success text.
        AlertDialog await = dialog();
        StandInRule.await(() -> await.findViewById(R.id.ok_btn).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.happened_text), ((TextView) await.findViewById(R.id.header_title)).getText().toString());
        await.findViewById(R.id.ok_btn).performClick();
        // A pull fetches the list again so the new camera is counted.
        pull();
        StandInRule.await(() -> list.getAdapter() instanceof CamerasListAdapter && list.getAdapter().getItemCount() == 4);
        layout(list);
        // The new camera is the last of the four rows and shows as offline.
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.camera_offline).getVisibility());

        menu(R.id.add_new_camera_item);
        dialog().findViewById(R.id.add_camera_rtsp_btn).performClick();
        AlertDialog again = dialog();
        // Copies each field's text from the first form, so the second request uses the same
        // address.
        for (int id : new int[]{R.id.ip_cam_edit_text, R.id.port_cam_edit_text, R.id.login_cam_edit_text, R.id.pass_cam_edit_text, R.id.stream_format_cam_edit_text}) {
            type(again, id, ((TextView) form.findViewById(id)).getText().toString());
        }
        again.findViewById(R.id.add_btn).performClick();
        // The error dialog is the latest dialog once it has an error_text view; null means it has
        // not opened yet.
        StandInRule.await(() -> dialog().findViewById(R.id.error_text) != null);
        assertEquals("A camera with this address is already added", ((TextView) dialog().findViewById(R.id.error_text)).getText().toString());
    }

    /**
     * Tapping the second row starts CameraActivity with that camera's CameraInfo under
     * camera_info; devcode c1002 belongs to row 1.
     */
    @Test
    public void tapOpensThePlayerWithThatCamera() {
        RecyclerView list = open();
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c1002", intent.<CameraInfo>getParcelableExtra("camera_info").getDevcode());
    }

    /**
     * In the player opened from the first camera, the second multi-view surface opens the sheet
     * tagged TAG, which lists all 3 cameras. Picking Yard closes it and the title lists Yard,
     * Hall. The third surface shows the same sheet again, and its close button hides it.
     */
    @Test
    public void playersMultiViewSheetPicksACameraAndCloses() {
        RecyclerView list = open();
        list.getChildAt(0).performClick();
        // The started intent is replayed into a real CameraActivity, because only the intent was
        // recorded.
        ActivityController<CameraActivity> player = Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        CameraActivity camera = player.get();
        camera.findViewById(R.id.multi_view_btn).performClick();
        camera.<CustomPlayerView>findViewById(R.id.custom_video_player_02).getSurface().performClick();
        shadowOf(camera.getMainLooper()).idle();
        MultiViewCamerasListSheet sheet = (MultiViewCamerasListSheet) camera.getSupportFragmentManager().findFragmentByTag("TAG");
        RecyclerView cameras = sheet.requireView().findViewById(R.id.multi_view_cameras_rv);
        StandInRule.await(() -> cameras.getAdapter() != null && cameras.getAdapter().getItemCount() == 3);
        layout(cameras);
        cameras.getChildAt(1).performClick();
        shadowOf(camera.getMainLooper()).idle();
        assertFalse(sheet.isVisible());
        // The picked camera comes first, then the camera the player opened with.
        assertEquals("Yard, Hall", ((TextView) camera.findViewById(R.id.toolbar_title)).getText().toString());

        camera.<CustomPlayerView>findViewById(R.id.custom_video_player_03).getSurface().performClick();
        shadowOf(camera.getMainLooper()).idle();
        // The same sheet object becomes visible again, so it is reused and not added anew.
        assertTrue(sheet.isVisible());
        sheet.requireView().findViewById(R.id.btn_close_multi_view_rv).performClick();
        shadowOf(camera.getMainLooper()).idle();
        assertFalse(sheet.isVisible());
        // Torn down here because closeMainScreen destroys only the main screen.
        player.pause().stop().destroy();
    }

    /**
     * The player uses an intent captured before all cameras are deleted, so its sheet lists 0
     * cameras. Recreating the player while the sheet is up leaves no fragment under TAG.
     */
    @Test
    public void multiViewSheetOfNoCamerasAndOfARestoredPlayer() {
        RecyclerView list = open();
        list.getChildAt(0).performClick();
        // Captured while the camera still exists and replayed only after the list is emptied.
        Intent opened = shadowOf(main).getNextStartedActivity();
        for (String devcode : new String[]{"c1001", "c1002", "c1003"}) {
            call(done -> service.deleteDevice(devcode, done::accept));
        }
        pull();
        // An empty account shows one add-first-camera row, so a count of 1 means the deletes were
        // fetched.
        StandInRule.await(() -> list.getAdapter() instanceof CamerasListAdapter && list.getAdapter().getItemCount() == 1);
        ActivityController<CameraActivity> player = Robolectric.buildActivity(CameraActivity.class, opened).setup();
        player.get().findViewById(R.id.multi_view_btn).performClick();
        player.get().<CustomPlayerView>findViewById(R.id.custom_video_player_02).getSurface().performClick();
        shadowOf(main.getMainLooper()).idle();
        Fragment sheet = player.get().getSupportFragmentManager().findFragmentByTag("TAG");
        RecyclerView cameras = sheet.requireView().findViewById(R.id.multi_view_cameras_rv);
        // With no camera left, the sheet's list stays empty.
        StandInRule.await(() -> cameras.getAdapter().getItemCount() == 0);

        // the process is restored while the sheet is shown: the sheet made again goes
        player.recreate();
        shadowOf(main.getMainLooper()).idle();
        assertNull(player.get().getSupportFragmentManager().findFragmentByTag("TAG"));
        player.pause().stop().destroy();
    }

    /**
     * Idles first so earlier work is done. performIdentifierAction returns false when no item with
     * that id handles the action, which fails the test.
     */
    private void menu(int id) {
        shadowOf(main.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    private String toolbarTitle() {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private void pull() {
        pull(main);
    }

    /** Pulls the cameras list down past the refresh threshold, as a finger does. */
    static void pull(MainActivity main) {
        View layout = main.findViewById(R.id.camera_refresh_layout);
        long now = SystemClock.uptimeMillis();
        // Each step pairs an action with a y position: down at 10, moves to 100 and 400, up at
        // 400. The finger travels 390 pixels at x 100.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            // The arguments are downTime, eventTime, action, x, y and metaState; each event is
            // recycled once dispatched.
            MotionEvent event = MotionEvent.obtain(now, now, step[0], 100, step[1], 0);
            layout.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Idles the main looper so a dialog posted by the last action is shown, then returns the
     * latest one Robolectric recorded, which may already be dismissed.
     */
    private static AlertDialog dialog() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Measures and lays out exactly 1080 by 4000 so the rows exist as children; tests read row i
     * with getChildAt(i) from the unscrolled top.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /**
     * Reads a TextView inside the row child at that index, so the list must be laid out first.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
