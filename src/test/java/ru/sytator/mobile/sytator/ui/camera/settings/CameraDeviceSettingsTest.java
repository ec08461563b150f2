/*
 * Drives the app under Robolectric from sign-in, through the camera list and the player's settings
 * menu, to each device-settings page, with StandInRule's server answering both the app's backend
 * calls and the camera's own API. Each test opens a page through openSettings or openItem, acts on
 * its widgets, then checks the outcome twice: on screen, and by asking the camera through camera()
 * or the server through MobileRetrofitService. Every activity the file builds is recorded in
 * screens, and closeScreens tears them down after each test. Waits go through await, or through
 * awaitEachTask when a state lasts only a few looper tasks. awaitToast resets the toast record
 * after each match, so the next wait can only match a newer toast.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInRule.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.media3.common.MediaItem;
import androidx.media3.ui.PlayerControlView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlAPI;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.MotionAreaView;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.utils.adapters.CamerasListAdapter;
import standin.StandInRule;

/**
 * The camera's own settings (video, SD card, firmware, serial, Wi-Fi, schedule, detection, motion
 * area), opened from the app's start: sign in, tap the camera, its player's settings menu. The
 * stand-in server plays the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraDeviceSettingsTest {
    /**
     * JUnit makes a new rule for each test; setPermission, setCameraPassword, setCameraValue and
     * signIn change what its server answers for the current test only.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();
    /**
     * Controllers are kept in the order they were built: the main screen first, then the screens
     * each one started.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set by openSettings; openItem, page, openDetection and camera all read it, so each test must
     * open the settings before using them.
     */
    private CameraSettingsActivity settings;

    @After
    public void closeScreens() {
        // the main screen's tab fragments are static: the next test's screen can have them only after this one
        Collections.reverse(screens);
        // After the reversal the newest screens are torn down first, so a started screen is always
        // destroyed before the screen that started it.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    @Test
    public void videoSettingsAreSetOnTheCameraAndReadBackUnderTheLivePreview() {
        View page = openItem(0, R.id.video_settings_item);
        // The preview player gets its media item asynchronously, so the page's view tree is
        // searched again on each poll until the first camera's RTMP address shows up.
        await(() -> "rtmp://127.0.0.1/live/c1001".equals(previewAddress(page)));
        SeekBar seeker = page.findViewById(R.id.camera_video_settings_seeker);
        seeker.setProgress(70);
        // setProgress alone reports no finished drag; calling the listener's onStopTrackingTouch
        // by hand stands in for lifting the finger, and the toast awaited next shows that the
        // colour is saved at that point.
        shadowOf(seeker).getOnSeekBarChangeListener().onStopTrackingTouch(seeker);
        awaitToast("Настройки цвета сохранены");
        page.findViewById(R.id.camera_video_settings_night).performClick();
        awaitToast("Настройки ночного режима сохранены");
        page.findViewById(R.id.camera_video_settings_flip).performClick();
        awaitToast("Настройки ориентации изображения сохранены");

        // Going back to the menu and opening the item again builds a new page, so the values
        // awaited below must come from reading the camera, not from the widgets set above.
        settings.onBackPressed();
        View again = openItem(R.id.video_settings_item);
        SeekBar brightness = again.findViewById(R.id.camera_video_settings_seeker);
        // A tab counts as chosen when its background is the white rounded drawable; night and flip
        // were tapped, while auto and zero must stay unchosen.
        await(() -> brightness.getProgress() == 70 && active(again, R.id.camera_video_settings_night)
                && active(again, R.id.camera_video_settings_flip));
        assertFalse(active(again, R.id.camera_video_settings_auto) || active(again, R.id.camera_video_settings_zero));
        // The camera's config reply is a list of key=value lines, each ended by CRLF, so a whole
        // line is matched to rule out values such as 700.
        assertTrue(camera(api -> api.requestGetConfigByName("VideoColor")).contains("table.VideoColor[0][0].Brightness=70\r\n"));
    }

    @Test
    public void sdCardIsFormattedAfterConfirmationAndItsCloudSyncSwitched() {
        View page = openItem(0, R.id.sd_memory_card_item);
        TextView sync = page.findViewById(R.id.cloud_sync_label);
        await(() -> "Неактивно".contentEquals(sync.getText()));
        page.findViewById(R.id.format_sd_container).performClick();
        // Formatting waits for a confirmation dialog, which must name the camera before anything
        // is sent.
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hall?", confirm.<TextView>findViewById(R.id.format_sd_camera_name).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("SD карта была отформатирована");
        // A used-bytes value of zero in the camera's own device info shows that the format reached
        // the card.
        assertTrue(camera(CameraControlAPI::getDeviceInfo).contains("list.info[0].Detail[0].UsedBytes=0\r\n"));

        page.findViewById(R.id.cloud_container).performClick();
        await(() -> "Активно".contentEquals(sync.getText()));
        // StandInRule.call blocks until the callback fires and hands back its value; here it reads
        // the sync flag straight from the server.
        String info = StandInRule.<String>call(done -> MobileRetrofitService.getInstance().getSyncInfo("c1001", done::accept)).value;
        assertEquals("{\"success\":{\"cloud_sync\":\"1\"}}", info);
    }

    @Test
    public void firmwareVersionIsShownAndTheNewestBuildFlashedWithItsProgress() {
        View page = openItem(0, R.id.camera_firmware_version_item);
        TextView version = page.findViewById(R.id.firmware);
        View progress = page.findViewById(R.id.firmware_layout_update_firmware_process_container);
        Set<String> shown = new HashSet<>();
        // Running one task at a time lets each sample record the version text, plus " updating"
        // while the progress container is visible; the loop ends once the progress is gone and the
        // new build is shown.
        awaitEachTask(() -> {
            shown.add(version.getText() + (progress.getVisibility() == View.VISIBLE ? " updating" : ""));
            return progress.getVisibility() == View.GONE && "2.800.0000000.31.R".contentEquals(version.getText());
        });
        // The old build may be caught either before the update starts or while it is running, so
        // both forms count.
        assertTrue(shown.toString(), shown.contains("2.800.0000000.25.R") || shown.contains("2.800.0000000.25.R updating"));
        // At least one sample must have been taken while the progress was on screen.
        assertTrue(shown.toString(), shown.stream().anyMatch(state -> state.endsWith(" updating")));
        // The copy button copies the version now shown, which is the newest build.
        page.findViewById(R.id.copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2.800.0000000.31.R", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void serialNumberIsReadFromTheCameraAndCopied() {
        View page = openItem(0, R.id.camera_serial_number_item);
        TextView serial = page.findViewById(R.id.serial);
        await(() -> "7J0AA0001".contentEquals(serial.getText()));
        page.findViewById(R.id.copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("7J0AA0001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cameraJoinsAWifiNetworkItSees() {
        View page = openItem(0, R.id.wifi_settings_item);
        ListView networks = page.findViewById(R.id.wifi_networks_list);
        // The scan result arrives asynchronously; the list must hold both networks seen by the
        // camera, with HomeNet first.
        await(() -> networks.getAdapter().getCount() == 2);
        assertEquals("HomeNet", networks.getAdapter().getItem(0));
        shadowOf(networks).performItemClick(0);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(password).getView()).setText("home-pass-1");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast(settings.getString(R.string.camera_wifi_connected));
        // The camera's Wi-Fi list must now report HomeNet in slot 0 as connected.
        assertTrue(camera(CameraControlAPI::getAvailableCameraWifi).contains("wlanDevice[0].SSID=HomeNet\r\nwlanDevice[0].ApConnected=1"));
    }

    @Test
    public void scheduleFromTheServerIsEditedInTheSlotScreenAndSavedOnBack() {
        openSettings(0);
        // The schedule is stored on the server before the screen opens; each slot is start minute,
        // end minute and days, so 60 and 120 show as 01:00 – 02:00.
        StandInRule.call(done -> MobileRetrofitService.getInstance().setScheduler("c1001", "[[60,120,[1,2,3,4,5,6,7]]]", done::accept));
        settings.findViewById(R.id.scheduler_item).performClick();
        Activity scheduler = awaitStart(settings);
        RecyclerView slots = scheduler.findViewById(R.id.rv_scheduler);
        // A RecyclerView creates no child views until it is laid out.
        slots.layout(0, 0, 1000, 2000);
        assertEquals("01:00 – 02:00", ((TextView) slots.getChildAt(0)).getText().toString());

        slots.getChildAt(0).performClick();
        Intent slot = shadowOf(scheduler).getNextStartedActivity();
        Activity editor = start(slot);
        // Setting the end hour to 3 makes the slot end at minute 180.
        editor.<TimePicker>findViewById(R.id.time_table_end).setCurrentHour(3);
        editor.findViewById(R.id.time_table_save).performClick();
        // The test builds each activity itself, so the editor's result is handed to the scheduler
        // by hand.
        shadowOf(scheduler).receiveResult(slot, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Leaving the scheduler is what saves the edited slots.
        scheduler.onBackPressed();
        String saved = "[[60,180,[1,2,3,4,5,6,7]]]", stored = null;
        // The save is not awaited; the server is read up to 50 times, and each read waits for its
        // reply, until the stored schedule matches.
        for (int tries = 0; tries < 50 && !saved.equals(stored); tries++) {
            String info = StandInRule.<String>call(done -> MobileRetrofitService.getInstance().getSchedulerInfo("c1001", done::accept)).value;
            // The schedule comes back as a JSON string inside the success object, so it is read as
            // text and compared character for character.
            stored = JsonParser.parseString(info).getAsJsonObject().getAsJsonObject("success").get("time_scheduler_alarm").getAsString();
        }
        assertEquals(saved, stored);
    }

    @Test
    public void motionAndSoundSensitivityAreSetOnTheCameraAndOpenedWithIt() {
        openSettings(0);
        // openDetection returns only once the sensitivity screen is started, which carries the
        // level the camera reported: 3 for motion here.
        Activity motion = openDetection(R.id.motion_sensitive_item);
        assertEquals(3, motion.getIntent().getIntExtra("sensitive_value", 0));
        motion.findViewById(R.id.sense_five).performClick();
        awaitToast("Новое состояние чувствительности установлено.");
        Activity sound = openDetection(R.id.sound_sensitive_item);
        // Sound uses another scale: it starts at 50, and the fourth button stores 80, as the
        // reopened screen shows below.
        assertEquals(50, sound.getIntent().getIntExtra("sensitive_value", 0));
        sound.findViewById(R.id.sense_four).performClick();
        awaitToast("Новое состояние чувствительности установлено.");

        // Each reopening starts a new screen whose extra comes from asking the camera again.
        assertEquals(5, openDetection(R.id.motion_sensitive_item).getIntent().getIntExtra("sensitive_value", 0));
        assertEquals(80, openDetection(R.id.sound_sensitive_item).getIntent().getIntExtra("sensitive_value", 0));
    }

    @Test
    public void motionAreaIsLoadedFromTheCameraEditedByTouchAndSaved() {
        openSettings(0);
        settings.findViewById(R.id.motion_area_item).performClick();
        Activity area = start(shadowOf(settings).getNextStartedActivity());
        MotionAreaView grid = area.findViewById(R.id.motion_areaView);
        // A row has 22 cells, one bit each, so a fully marked row is bits 0 to 21, that is
        // 4194303.
        long full = (1L << 22) - 1;
        // Row 17 is the last of the 18 rows, so once it is full the grid has loaded.
        await(() -> grid.getAreas()[17] == full);
        // it starts erasing: a drag over row 2 clears columns 3 and 4; painting then sets column 4 again
        touch(grid, MotionEvent.ACTION_DOWN, 2, 3);
        touch(grid, MotionEvent.ACTION_MOVE, 2, 4);
        area.findViewById(R.id.select_btn).performClick();
        // A single press with no drag marks only the cell under the finger.
        touch(grid, MotionEvent.ACTION_DOWN, 2, 4);
        area.findViewById(R.id.save).performClick();
        // A successful save starts the main screen.
        await(() -> shadowOf(area).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(area).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Зона детекции успешно сохранена", ShadowToast.getTextOfLatestToast());
        String config = camera(api -> api.requestGetConfigByName("MotionDetect"));
        // Row 1 was never touched and stays full.
        assertTrue(config.contains("MotionDetectWindow[0].Region[1]=" + full + "\r\n"));
        // Row 2 loses column 3 only, since column 4 was painted back: 4194303 minus 8 gives
        // 4194295.
        assertTrue(config.contains("MotionDetectWindow[0].Region[2]=" + (full & ~(1L << 3)) + "\r\n"));
    }

    @Test
    public void noCardNoCameraLoginAndNoLiveWatchAreRefused() {
        // Live watching is turned off on the server before any screen opens, so the video page has
        // to refuse its preview.
        standIn.setPermission("c1002", "live_watch", "0");
        View page = openItem(1, R.id.sd_memory_card_item);
        page.findViewById(R.id.format_sd_container).performClick();
        awaitToast(settings.getString(R.string.error_sd_card_not_in_camera));
        // Without a card the refusal comes before any confirmation dialog is built.
        assertNull(ShadowDialog.getLatestDialog());

        settings.onBackPressed();
        // Clears any toast raised while going back, so only one from the video page can match the
        // next wait.
        ShadowToast.reset();
        View video = openItem(R.id.video_settings_item);
        awaitToast(settings.getString(R.string.not_have_online_permission));
        // No player in the page was given an address.
        assertNull(previewAddress(video));

        // After the password changes on the camera, the credentials in the app's camera address no
        // longer work, so the reads below fail.
        standIn.setCameraPassword("7J0AA0002", "changed-on-the-camera");
        settings.onBackPressed();
        TextView serial = openItem(R.id.camera_serial_number_item).findViewById(R.id.serial);
        await(() -> "Не удалось получить серийный номер камеры".contentEquals(serial.getText()));
        settings.onBackPressed();
        settings.findViewById(R.id.motion_area_item).performClick();
        Activity area = start(shadowOf(settings).getNextStartedActivity());
        area.findViewById(R.id.save).performClick();
        // the camera refuses the app's save as it refuses this read
        assertTrue(camera(api -> api.requestGetConfigByName("MotionDetect")).startsWith("401 "));
        // A refused save starts no other screen and leaves the editor open.
        assertNull(shadowOf(area).peekNextStartedActivity());
        assertFalse(area.isFinishing());
    }

    @Test
    public void aCameraWhoseAddressHasALoginAndNoPasswordIsRead() {
        // Signing in first lets the device list be read, so the address can be taken from the
        // server's own answer.
        standIn.signIn();
        String url = StandInRule.devAndGroups().value.cameras.get(0).getUrl();
        // Drops the password from the address's user info and keeps only the login.
        standIn.setCameraValue("c1001", "url", url.replace("admin:admin1@", "admin@"));
        TextView serial = openItem(0, R.id.camera_serial_number_item).findViewById(R.id.serial);
        await(() -> "7J0AA0001".contentEquals(serial.getText()));
    }

    @Test
    public void aCameraAddressWithNoLoginShowsTheFailureOnItsPage() {
        // An address with no user info at all, so there is no login for the camera.
        standIn.setCameraValue("c1001", "url", "rtsp://camera.example/7J0AA0001");
        TextView serial = openItem(0, R.id.camera_serial_number_item).findViewById(R.id.serial);
        await(() -> "Не удалось получить серийный номер камеры".contentEquals(serial.getText()));
    }

    @Test
    public void aCameraWithNoSerialHasNoDeviceSettings() {
        // Without a serial the device items are hidden, while the general item stays visible.
        standIn.setCameraValue("c1001", "dahua_serial", null);
        openSettings(0);
        assertEquals(View.GONE, settings.findViewById(R.id.video_settings_item).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.general_item).getVisibility());
    }

    /** Signs in on the launcher, taps the camera in the list and its player's settings button. */
    private void openSettings(int row) {
        // Signs in through the launcher; the main screen's controller is kept so that it is torn
        // down after the test.
        ActivityController<MainActivity> main = StandInRule.signInOnLauncher(null);
        screens.add(main);
        RecyclerView list = main.get().findViewById(R.id.cameras_rv);
        // The list is ready once the cameras adapter holds all three cameras.
        await(() -> list.getAdapter() instanceof CamerasListAdapter && list.getAdapter().getItemCount() == 3);
        // Measuring and laying out the list creates its rows, so that getChildAt(row) can find
        // one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.getChildAt(row).performClick();
        // Each screen's started intent is built into a real activity by start, first the player
        // and then the settings.
        Activity camera = start(shadowOf(main.get()).getNextStartedActivity());
        camera.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.action_settings, 0);
        settings = (CameraSettingsActivity) start(shadowOf(camera).getNextStartedActivity());
    }

    /** Opens the settings of the camera in the list's row, then the menu's item; hands back its page. */
    private View openItem(int row, int item) {
        openSettings(row);
        return openItem(item);
    }

    private View openItem(int item) {
        // The fragment in the container before the tap is the menu; the loop waits until another
        // fragment has replaced it and created its view.
        settings.findViewById(item).performClick();
        Fragment menu = settings.getSupportFragmentManager().findFragmentById(R.id.camera_settings_fragment_container_view);
        awaitEachTask(() -> page() != menu && page().getView() != null);
        return page().getView();
    }

    private Fragment page() {
        // Read afresh on every call, since the container's fragment changes as pages open and
        // close.
        return settings.getSupportFragmentManager().findFragmentById(R.id.camera_settings_fragment_container_view);
    }

    /** A sensitivity screen, started once the camera told its level. */
    private Activity openDetection(int item) {
        settings.findViewById(item).performClick();
        return awaitStart(settings);
    }

    private Activity awaitStart(Activity from) {
        // peekNextStartedActivity leaves the intent in place, while getNextStartedActivity below
        // takes it off the list.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return start(shadowOf(from).getNextStartedActivity());
    }

    private Activity start(Intent next) {
        try {
            // Builds the activity class named by the intent and passes the intent, so its extras
            // reach getIntent; setup runs the screen through create, start and resume.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            screens.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            // A class that cannot be found fails the test.
            throw new AssertionError(e);
        }
    }

    /** The camera's reply to a call of the app's camera client. */
    private String camera(Function<CameraControlAPI, Call<String>> request) {
        // Uses the camera address the settings screen was opened with, so the check uses the same
        // credentials as the app.
        String url = settings.getIntent().<CameraInfo>getParcelableExtra("camera_info").getUrl();
        AtomicReference<String> reply = new AtomicReference<>();
        request.apply(CameraControlRetrofitService.getApi(url)).enqueue(new Callback<String>() {
            public void onResponse(Call<String> call, Response<String> response) {
                // Code and body are joined, for example "401 " followed by the body when the
                // camera refuses the login.
                reply.set(response.code() + " " + response.body());
            }

            public void onFailure(Call<String> call, Throwable t) {
                // A network failure becomes the exception's text, so the wait below ends on either
                // callback.
                reply.set(t.toString());
            }
        });
        await(() -> reply.get() != null);
        return reply.get();
    }

    /** Runs the main looper one task at a time until done, so that what the screen shows for a moment is seen. */
    private static void awaitEachTask(BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The 10 s deadline is checked only while the looper has no pending task.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (!looper.isIdle()) {
                // Runs a single task and then checks done again, so a state that the next task
                // would replace is still seen.
                looper.runOneTask();
            } else if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("No answer in 10 s");
            } else {
                try {
                    // Sleeping a little while idle gives background calls time to post their
                    // replies to the main looper.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Reset after each match, so a later wait for the same text needs a new toast.
        ShadowToast.reset();
    }

    private static boolean active(View page, int tab) {
        // A tab counts as active when its background was inflated from the white rounded drawable.
        return shadowOf(page.findViewById(tab).getBackground()).getCreatedFromResId() == R.drawable.bg_white_rounded;
    }

    /** The address the preview's media3 player was given. */
    private static String previewAddress(View view) {
        // The first PlayerControlView found, depth first, decides the result: its current item's
        // URI, or null if it has no item yet.
        if (view instanceof PlayerControlView) {
            MediaItem item = ((PlayerControlView) view).getPlayer().getCurrentMediaItem();
            return item == null ? null : item.localConfiguration.uri.toString();
        }
        // Views that are not groups skip the loop and give null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String address = previewAddress(((ViewGroup) view).getChildAt(i));
            if (address != null) return address;
        }
        return null;
    }

    /** A finger on the grid's cell of the row and column (18 rows, 22 columns over the view). */
    private static void touch(View grid, int action, int row, int column) {
        // Aims at the cell's centre: column 4 on a 1100 px wide view gives 4.5 × 1100 / 22 = 225,
        // and row 2 on an 1800 px tall view gives 2.5 × 1800 / 18 = 250.
        float x = (column + 0.5f) * grid.getWidth() / 22, y = (row + 0.5f) * grid.getHeight() / 18;
        // Down time, event time and meta state are all 0; only the action and the position matter
        // to the grid.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
