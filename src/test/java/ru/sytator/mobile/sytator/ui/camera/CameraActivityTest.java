/*
 * Drives the camera player screen under Robolectric by opening it the way a user does: sign in on
 * the launcher, wait for the three-row camera list, click a row by name, then build CameraActivity
 * from the intent that click started. Each test then checks what a control asks of the StandInRule
 * server and which URIs the ExoPlayers load. The listener added by watch records every first load
 * attempt into the shared loads list. archive(), live() and the await loop read that list to tell
 * live from archive playback and to find the requested second. frame() draws the ruler and the
 * time bubble into a bitmap canvas to read the shown time, and the other helpers tap views, turn
 * wheels and click dialog texts. open must run before any helper that reads screen, and
 * closeScreens destroys both activities after each test.
 */
package ru.sytator.mobile.sytator.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.ui.PlayerControlView;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.settings.CameraSettingsActivity;
import ru.sytator.mobile.sytator.utils.adapters.CameraAlertListAdapter;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import standin.StandInRule;

/**
 * The player screen, opened from the camera list after signing in on the launcher: what each
 * control asks of the server and what address reaches the media3 player.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * JUnit requires a public field for a rule. Tests use it to seed recorded hours and alerts, to
     * set permissions, and to read the server's PTZ actions and talk counts.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();
    /**
     * Built by the first open of a test and reused by later opens in the same test. It stays null
     * when a test builds the player directly, as the push test does.
     */
    private ActivityController<MainActivity> main;
    /**
     * The current player screen. open destroys the previous one before building the next, and a
     * test that destroys it itself sets this to null so closeScreens skips it.
     */
    private ActivityController<CameraActivity> controller;
    /**
     * The activity of controller. Tests reassign it after controller.recreate(), because the
     * recreated activity is a new object.
     */
    private CameraActivity screen;
    /**
     * Kept so a test can build a second CameraActivity from the same intent and see which settings
     * outlive the first one.
     */
    private Intent intent;
    /** What the players loaded: "hls <uri>" for a playlist, "media <uri>" for a progressive stream. */
    private final List<String> loads = new ArrayList<>();
    /** The camera's zone: the app's default, as no zone is chosen. */
    private static final ZoneId ZONE = ZoneId.of("Asia/Almaty");

    /**
     * Clears any audio source a test installed on ShadowAudioRecord, then destroys the player and
     * main screens if this test built them.
     */
    @After
    public void closeScreens() {
        ShadowAudioRecord.clearSource();
        // the tab fragments are static: the next test's screen can have them only after this one
        if (controller != null) controller.pause().stop().destroy();
        // main is still null when open was never called, as in the push test, which builds its
        // player from the launcher.
        if (main != null) main.pause().stop().destroy();
    }

    /**
     * Gate (c1003) first loads its RTMP address as a progressive stream. The test waits for the
     * HLS live playlist and then checks that the first recorded load was the RTMP one, so the
     * order of loads shows the fallback.
     */
    @Test
    public void liveRtmpThatCantOpenFallsBackToHls() {
        open("Gate");
        await(() -> loads.contains(live("c1003")));
        assertEquals("media rtmp://127.0.0.1/live/c1003", loads.get(0));
        assertEquals(View.VISIBLE, shown(R.id.camera_view_show_ptz_controls_btn));
    }

    /**
     * Taps the ruler's leftmost pixel. The archive playlist must then start at the second the
     * bubble shows, within 2 s, and the skip button must move that start forward by about 15 s.
     */
    @Test
    public void rulerTapPlaysTheShownTimeAndSkipsMoveIt() throws Exception {
        open("Yard");
        liveAndAlerts("c1002");
        frame();
        View ruler = screen.findViewById(R.id.camera_seek_bar);
        tap(ruler, 1, ruler.getHeight() / 2f);
        Thread.sleep(1100); // the ruler's clock moves the selector to the tap
        frame();
        await(() -> archive() != null);
        long[] first = archive();
        // Both values are seconds of the day in ZONE, compared with a tolerance of 2 s.
        assertEquals(frame(), secondOfDay(first[0]), 2);

        long clicked = System.currentTimeMillis();
        press(R.id.skip_forward_button);
        frame();
        await(() -> archive()[0] != first[0]);
        long moved = archive()[0] - first[0];
        // The lower bound is 14 s, and the upper bound grows by each whole second spent since the
        // click, because playback advances meanwhile. Example: 2.5 s elapsed adds 2, so any move
        // from 14 s to 18 s passes.
        assertTrue(moved >= 14 && moved <= 16 + (System.currentTimeMillis() - clicked) / 1000);
        assertEquals(frame(), secondOfDay(archive()[0]), 2);
    }

    /**
     * Picks 00:00:30 in the exact-time picker and expects an archive playlist from that second
     * with a length of 3600 s. It then picks a time that is still ahead of now and expects the
     * online-play toast and a live load.
     */
    @Test
    public void exactTimePlaysThatTimeAndAFutureOneLive() {
        open("Yard");
        liveAndAlerts("c1002");
        pickExactTime(0, 0, 30);
        await(() -> archive() != null);
        assertEquals(30, secondOfDay(archive()[0]), 2);
        // An exact-time pick asks for an hour-long playlist, whatever the chosen time.
        assertEquals(3600, archive()[1]);

        // Cleared so that the earlier live load of c1002 cannot satisfy the final await.
        loads.clear();
        // not 23:59:59: a ruler clock tick before the ruler draws would move it to 24:00, which wraps to midnight
        pickExactTime(23, 59, 58);
        // 23:59:58 of today is ahead of now except in the day's last two seconds, so the screen
        // switches to live, either by RTMP or by HLS.
        toast(R.string.online_play);
        await(() -> loads.contains("media rtmp://127.0.0.1/live/c1002") || loads.contains(live("c1002")));
    }

    @Test
    public void calendarDayPlaysItsFirstAlertAndArrowsMoveBetweenAlerts() {
        // Day -6 gets a recorded hour, so picking it later shows that day's empty alert list,
        // while day -4, with no records, gets the not-available toast.
        standIn.addRecordedHour("c1002", startOfDay(-6));
        open("Yard");
        liveAndAlerts("c1002");
        pickDay(-4);
        toast(R.string.archive_for_date_not_available);

        pickDay(-1);
        alertsLoaded();
        frame();
        await(() -> archive() != null);
        List<Alert> alerts = alerts("c1002", startOfDay(-1));
        // Alert times are in milliseconds and playlist starts are in seconds, hence the division
        // by 1000.
        assertEquals(alerts.get(0).getStartTime() / 1000, archive()[0]);
        press(R.id.next_alert_button);
        frame();
        await(() -> archive()[0] == alerts.get(1).getStartTime() / 1000);
        press(R.id.prev_alert_button);
        frame();
        await(() -> archive()[0] == alerts.get(0).getStartTime() / 1000);

        pickDay(-6);
        TextView empty = screen.findViewById(R.id.alerts_view_empty);
        // The empty text is compared only up to its first formatted value, which depends on the
        // day.
        await(() -> empty.getText().toString().startsWith(prefix(R.string.empty_alerts_title_format)));
        assertEquals(View.VISIBLE, shown(R.id.alerts_view_empty));
        assertEquals(View.GONE, shown(R.id.alerts_view_rv));
    }

    /**
     * The alert list must have one row for each of today's stored alerts, and the ruler must draw
     * the same number of glaz_red rectangles. Clicking row 0 must play the newest alert, with its
     * start and length in seconds.
     */
    @Test
    public void daysAlertsAreListedAndDrawnAndARowPlaysItsAlert() {
        open("Yard");
        liveAndAlerts("c1002");
        List<Alert> today = alerts("c1002", startOfDay(0));
        RecyclerView list = alertList();
        assertEquals(today.size(), list.getAdapter().getItemCount());
        // draw() records each rectangle's paint colour, so counting the red ones counts the alert
        // marks.
        assertEquals(today.size(), Collections.frequency(draw(screen.findViewById(R.id.camera_seek_bar)), screen.getColor(R.color.glaz_red)));

        Alert newest = newest("c1002");
        list.getChildAt(0).performClick();
        frame();
        await(() -> archive() != null);
        assertEquals(newest.getStartTime() / 1000, archive()[0]);
        assertEquals((newest.getEndTime() - newest.getStartTime()) / 1000, archive()[1]);
    }

    /**
     * Choosing 4x from the speed dialog must load the hlsrew playlist with the alert's length, and
     * the bubble must then move faster than real time. A long press on the ruler opens the scale
     * dialog, and the chosen 60-minute scale must hold on a newly built screen too.
     */
    @Test
    public void speedListPlaysTheSpeedAddressAndScaleListIsKept() throws Exception {
        open("Yard");
        liveAndAlerts("c1002");
        alertList().getChildAt(0).performClick();
        frame();
        await(() -> archive() != null);
        long[] alert = archive();
        press(R.id.camera_view_speed_btn);
        click(latestDialog(), "4x");
        // Only the start is matched loosely, since at 4x the start comes from the current
        // position. The length must equal the alert's length.
        Pattern speed = Pattern.compile("hls https://127.0.0.1/nvr/hlsrew/4/c1002/(\\d+)/" + alert[1] + "/index.m3u8");
        await(() -> speed.matcher(loads.get(loads.size() - 1)).matches());
        assertEquals("4x", text(R.id.camera_view_speed_btn));
        int shown = frame();
        Thread.sleep(3100);
        // At 4x, 3.1 s of wall time moves the bubble by about 12 s. The check asks for only 6 s,
        // to leave room for the player's startup.
        assertTrue(frame() - shown >= 6);

        View ruler = screen.findViewById(R.id.camera_seek_bar);
        touch(ruler, MotionEvent.ACTION_DOWN, 1, ruler.getHeight() / 2f);
        // Holding the finger down for 800 ms of looper time makes the touch a long press, which
        // opens the scale dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        touch(ruler, MotionEvent.ACTION_UP, 1, ruler.getHeight() / 2f);
        click(latestDialog(), screen.getString(R.string.time_ruler_scale_minutes, 60));
        assertEquals(60, labelStep(screen));
        ActivityController<CameraActivity> again = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // A freshly built activity from the same intent shows the same step, so the scale choice
        // is stored outside the activity.
        assertEquals(60, labelStep(again.get()));
        again.pause().stop().destroy();
    }

    /**
     * An alert row's download icon must enqueue the alert's clip with the DownloadManager, and the
     * completion broadcast must produce the download-complete toast. The range picker then answers
     * each invalid range with its own message before a valid one is enqueued.
     */
    @Test
    public void alertClipAndCheckedRangeGoToTheDownloadManager() {
        open("Yard");
        liveAndAlerts("c1002");
        Alert newest = newest("c1002");
        alertList().getChildAt(0).findViewById(R.id.alert_item_download).performClick();
        long id = assertDownload(newest.getStartTime() / 1000, newest.getEndTime() / 1000, newest.getDetectTime());
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        toast(R.string.download_complete);

        press(R.id.save_by_range_btn);
        View picker = dialog("DateTimePickerDialog");
        ViewGroup wheels = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.date_time_container)).getChildAt(0);
        ViewGroup start = (ViewGroup) wheels.getChildAt(0), end = (ViewGroup) wheels.getChildAt(1);
        // The end row's day wheel tops out at today, so its maximum is today's index, and one less
        // is yesterday.
        int today0 = ((NumberPicker) end.getChildAt(0)).getMaxValue();
        // With the end row untouched, a start of today at 23:59 is not before the end.
        assertEquals(screen.getString(R.string.needStartBeforeEndText), rangeCheck(picker, start, today0, 23, 59));
        turn(end.getChildAt(1), 23);
        turn(end.getChildAt(2), 59);
        // An end of today at 23:59 is after now, so it gets the end-before-current message, whose
        // text carries values and is compared by prefix.
        assertTrue(rangeCheck(picker, start, today0 - 1, 23, 59).startsWith(prefix(R.string.setEndTimeBeforeCurrentText)));
        turn(end.getChildAt(0), today0 - 1);
        // A start of the day before yesterday at 23:59 against an end of yesterday at 23:59 is 24
        // h long, over the three-hour limit.
        assertEquals(screen.getString(R.string.setDurationBeforeThreeHoursText), rangeCheck(picker, start, today0 - 2, 23, 59));
        // A range of yesterday 22:00 to 23:59 lasts 1 h 59 min, so the picker asks for
        // confirmation. rangeCheck leaves that dialog open, and the next line confirms it.
        assertTrue(rangeCheck(picker, start, today0 - 1, 22, 0).startsWith(prefix(R.string.are_you_doing_download_video_by_range_text)));
        latestDialog().findViewById(R.id.ok_btn).performClick();
        // For a range, the file name is built from the range start used as the detect time: 22:00
        // yesterday in milliseconds.
        assertDownload(startOfDay(-1) / 1000 + 22 * 3600, startOfDay(-1) / 1000 + 23 * 3600 + 59 * 60, startOfDay(-1) + 22 * 3600_000L);
    }

    /**
     * Deleting the newest alert from its row must show the delete toast, remove it from Db's alert
     * store by device and start time, and shrink the list by one row.
     */
    @Test
    public void deletedAlertLeavesTheServerTheStoreAndTheList() {
        open("Yard");
        liveAndAlerts("c1002");
        Alert newest = newest("c1002");
        int rows = alertList().getAdapter().getItemCount();
        alertList().getChildAt(0).findViewById(R.id.alert_item_delete).performClick();
        toast(R.string.alert_delete);
        assertNull(Db.getAlertsDB().findAlert("c1002", newest.getStartTime()));
        assertEquals(rows - 1, alertList().getAdapter().getItemCount());
    }

    /**
     * Native graphics mode makes the screenshot bitmap real. The saved JPEG's name starts with the
     * camera's name.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsSavedToDocumentsWithTheCodesMessage() {
        open("Yard");
        press(R.id.camera_screenshot);
        toast(R.string.screenshot_save_success);
        assertTrue(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).list()[0].matches("Yard_screenshot_saved_.+\\.jpg"));
    }

    @Test
    public void heldMicSendsTheRecordedSoundToTheCloudServer() throws Exception {
        // Each read fills the buffer with a constant byte and takes 5 ms, so the recorder produces
        // sound at a steady pace while the mic is held.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                Arrays.fill(audioData, offset, offset + size, (byte) 3); // the user's voice
                LockSupport.parkNanos(5_000_000);
                return size;
            }
        });
        // Granted before open, so the screen finds the permission already held when the mic is
        // pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open("Yard");
        press(R.id.camera_mic);
        assertEquals(View.VISIBLE, shown(R.id.two_way_mic_container));
        View mic = screen.findViewById(R.id.two_way_mic);
        // touch returns whether the view handled the event, so await keeps pressing until the mic
        // accepts it.
        await(() -> touch(mic, MotionEvent.ACTION_DOWN, 1, 1));
        assertEquals(screen.getString(R.string.active_say), text(R.id.two_way_label));
        Thread.sleep(300); // talking
        touch(mic, MotionEvent.ACTION_UP, 1, 1);
        // The server counts what it received per key. Any count above zero means the recorded
        // sound arrived.
        await(() -> standIn.server.talks().getOrDefault("7J0AA0002", 0) > 0);
    }

    /**
     * Pressing the up arrow must make the server's last PTZ action for c1003 "up", and releasing
     * it must make it "stop".
     */
    @Test
    public void ptzArrowMovesTheCameraWhileHeld() {
        open("Gate");
        await(() -> shown(R.id.camera_view_show_ptz_controls_btn) == View.VISIBLE);
        press(R.id.camera_view_show_ptz_controls_btn);
        View up = screen.findViewById(R.id.ptz_arrow_up);
        assertTrue(up.isShown());
        touch(up, MotionEvent.ACTION_DOWN, 1, 1);
        await(() -> "up".equals(standIn.server.ptzAction("c1003")));
        touch(up, MotionEvent.ACTION_UP, 1, 1);
        await(() -> "stop".equals(standIn.server.ptzAction("c1003")));
    }

    /**
     * Mute must set the music stream to 0, and pressing it again must restore half of the maximum
     * volume. Volume-up then adds one step.
     */
    @Test
    public void muteQualityPlayAndFullScreenOnRotation() {
        open("Yard");
        liveAndAlerts("c1002");
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        press(R.id.camera_mute);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(R.id.camera_mute);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        TextView quality = screen.findViewById(R.id.change_video_quality);
        quality.performClick();
        assertEquals("SD", quality.getText().toString());
        // SD switches the live stream to the address ending in _mobile, and FHD switches back to
        // the plain one.
        await(() -> loads.get(loads.size() - 1).endsWith("c1002_mobile"));
        quality.performClick();
        assertEquals("FHD", quality.getText().toString());
        await(() -> loads.get(loads.size() - 1).endsWith("c1002"));

        exo(mainPlayer()).pause();
        press(R.id.camera_view_play_btn);
        assertTrue(exo(mainPlayer()).getPlayWhenReady());

        rotate(Configuration.ORIENTATION_LANDSCAPE);
        // View.GONE is 8, VISIBLE is 0 and INVISIBLE is 4, so the bitwise AND equals GONE only
        // when both containers are GONE.
        assertEquals(View.GONE, shown(R.id.toolbar_container) & shown(R.id.controls_container));
        rotate(Configuration.ORIENTATION_PORTRAIT);
        // The OR is 0, meaning VISIBLE, only when both containers are VISIBLE.
        assertEquals(View.VISIBLE, shown(R.id.toolbar_container) | shown(R.id.controls_container));
    }

    /**
     * Each of the four grid slots is watched with its own tag, so a load shows which slot made it.
     * The test checks that a slot plays the camera picked for it, that the grid fills the height
     * in landscape, and that leaving the grid keeps a single main player.
     */
    @Test
    public void gridPlaysTheCameraChosenForEachSlot() {
        open("Yard");
        liveAndAlerts("c1002");
        ViewGroup grid = screen.findViewById(R.id.video_players_multiview_container);
        // Slot views already exist before the grid is shown, so their players can be watched
        // before any load starts.
        for (int i = 0; i < 4; i++) watch(grid.getChildAt(i), "slot" + (i + 1) + " ");
        press(R.id.multi_view_btn);
        assertEquals(View.VISIBLE, grid.getVisibility());
        await(() -> loads.contains("slot1 " + live("c1002")));

        ((CustomPlayerView) grid.getChildAt(1)).getSurface().performClick();
        // Lets the camera-choice dialog fragment, tagged "TAG", attach before its list is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cameras = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TAG")).requireView()
                .findViewById(R.id.multi_view_cameras_rv);
        await(() -> cameras.getAdapter() != null && cameras.getAdapter().getItemCount() == 3);
        // The dialog's list has to be laid out before its first row exists as a child view to
        // click.
        layout(cameras).getChildAt(0).performClick();
        await(() -> loads.contains("slot2 " + live("c1001")));
        assertEquals("Hall, Yard", text(R.id.toolbar_title));

        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, grid.getLayoutParams().height);
        rotate(Configuration.ORIENTATION_PORTRAIT);
        loads.clear();
        // Pausing and resuming the screen must start the slot players' live loads again.
        controller.pause().resume();
        await(() -> loads.contains("slot1 " + live("c1002")));

        press(R.id.multi_view_btn);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.main_player_layout)).getChildCount());
        loads.clear();
        // The player view shown after leaving the grid is a new one, so its player has to be
        // watched again.
        watch(mainPlayer(), "");
        await(() -> loads.contains(live("c1001")));
    }

    /**
     * The settings menu item must start CameraSettingsActivity with the screen's CameraInfo. The
     * back arrow must finish the screen without starting another one.
     */
    @Test
    public void menuOpensTheSettingsAndBackReturnsToTheList() {
        open("Yard");
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(CameraSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("c1002", settings.<CameraInfo>getParcelableExtra("camera_info").getDevcode());
        press(R.id.toolbar_back_arrow);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Opening from a push must play the pushed archive window and not live. Back must then start
     * MainActivity as a new, cleared task.
     */
    @Test
    @Config(shadows = SlowAudioManager.class)
    public void pushOpensItsAlertsRecordAndBackGoesToTheMainScreen() {
        // Yesterday at 10:30, so the alert lies in a closed day and outside the two-minute window
        // that open uses.
        long detect = startOfDay(-1) + 10 * 3600_000L + 30 * 60_000L;
        standIn.addAlert("c1002", detect, detect + 40_000, 5);
        // The push asks for 45 s starting 5 s before detection. signInOnLauncher returns the
        // player's controller, and main stays null.
        controller = StandInRule.signInOnLauncher(StandInRule.push("c1002", detect - 5000, 45_000L));
        screen = controller.get();
        alertsLoaded();
        frame();
        // Example: detect - 5000 ms at 10:29:55 yesterday gives that second as the start and 45 as
        // the length in the playlist path.
        await(() -> exo(mainPlayer()).getCurrentMediaItem() != null && exo(mainPlayer()).getCurrentMediaItem().localConfiguration.uri.toString()
                .equals("https://127.0.0.1/api/v2/stream/c1002/dvr/" + (detect - 5000) / 1000 + "/45/index.m3u8"));
        press(R.id.toolbar_back_arrow);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly these two, so the main screen replaces the task instead of
        // stacking on the player.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    /**
     * Each camera loses one permission. Hall must not load any stream at all, Yard must hide the
     * range download and the alerts, must not keep the two-way mic, and must refuse archive
     * playback. Gate must still play live but hide the PTZ button.
     */
    @Test
    public void permissionsForbidLiveArchiveAndPtz() {
        standIn.server.setPermission("c1001", "live_watch", "0");
        standIn.server.setPermission("c1002", "arch_watch", "0");
        standIn.server.setPermission("c1002", "live_radio", "0");
        standIn.server.setPermission("c1003", "live_ptz", "0");
        open("Hall");
        toast(R.string.not_have_online_permission);
        assertTrue(loads.isEmpty());

        open("Yard");
        liveAndAlerts("c1002");
        assertEquals(View.GONE, shown(R.id.save_by_range_btn));
        assertEquals(0, alertList().getAdapter().getItemCount());
        press(R.id.camera_mic);
        // The mic container's visibility is checked after a pause and resume, when the screen has
        // applied the refused permission.
        controller.pause().resume();
        assertEquals(View.GONE, shown(R.id.two_way_mic_container));
        pickExactTime(0, 0, 30);
        toast(R.string.not_have_archive_permission);
        assertEquals(null, archive());

        open("Gate");
        await(() -> loads.contains(live("c1003")));
        assertEquals(View.GONE, shown(R.id.camera_view_show_ptz_controls_btn));
    }

    /**
     * Switching to the grid and back must release the first main player, and destroying the screen
     * must release both the new main player and the slot players.
     */
    @Test
    public void playersAreReleasedWhenTheirViewsGoAway() {
        open("Yard");
        liveAndAlerts("c1002");
        ExoPlayer first = exo(mainPlayer());
        press(R.id.multi_view_btn);
        press(R.id.multi_view_btn);
        assertTrue(first.isReleased());
        ExoPlayer main = exo(mainPlayer());
        ExoPlayer slot = exo(((ViewGroup) screen.findViewById(R.id.video_players_multiview_container)).getChildAt(0));
        controller.pause().stop().destroy();
        // Set to null so closeScreens does not destroy it a second time.
        controller = null;
        assertTrue(main.isReleased() && slot.isReleased());
    }

    /**
     * Adds a 40-second alert and, 20 s after it ends, a 10-minute one. Tapping the long alert's
     * bar near its left edge must play the long alert and not the short one just before it.
     */
    @Test
    public void rulerTapInALongAlertPlaysItAndNotAShortOneBeforeIt() {
        // both alerts today: in the day's first quarter of an hour, wait until there is room for them
        while (System.currentTimeMillis() - startOfDay(0) < 900_000) LockSupport.parkNanos(1_000_000_000L);
        // and clear of the stand-in's own alerts, which take 15:00 to 15:40 past some hours
        long clock = System.currentTimeMillis(), pastHour = clock % 3_600_000;
        // Example: at 14:25 the past-hour part is 25 min, so now becomes 14:15. The alerts then
        // take 14:01:00 to 14:01:40 and 14:02 to 14:12, clear of 14:15:00 to 14:15:40. Outside the
        // 18 to 30 minute span, neither alert reaches into that quarter of an hour.
        long now = pastHour >= 18 * 60_000 && pastHour < 30 * 60_000 ? clock - pastHour + 15 * 60_000 : clock;
        standIn.addAlert("c1002", now - 14 * 60_000, now - 13 * 60_000 - 20_000, 5);
        standIn.addAlert("c1002", now - 13 * 60_000, now - 3 * 60_000, 5);
        open("Yard");
        liveAndAlerts("c1002");
        View ruler = screen.findViewById(R.id.camera_seek_bar);
        List<RectF> drawn = new ArrayList<>();
        ruler.draw(new Canvas(Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                // Only the red rectangles are alert marks. Each is copied, because the canvas may
                // reuse the RectF it passes.
                if (paint.getColor() == screen.getColor(R.color.glaz_red)) drawn.add(new RectF(rect));
            }
        });
        // The widest red bar is the 10-minute alert.
        RectF longest = drawn.stream().max((a, b) -> Float.compare(a.width(), b.width())).get();
        // a minute into the long alert: nearer the short one's end than the long one's
        tap(ruler, longest.left + longest.width() / 10, ruler.getHeight() / 2f);
        frame();
        await(() -> archive() != null);
        // Found by the detect time it was added with, since it is now - 13 min.
        Alert longAlert = alerts("c1002", startOfDay(0)).stream().filter(alert -> alert.getDetectTime() == now - 13 * 60_000).findFirst().get();
        assertEquals(longAlert.getStartTime() / 1000, archive()[0]);
    }

    /**
     * A skip in landscape followed by a return to portrait must not stop a later ruler tap from
     * playing the second the bubble shows.
     */
    @Test
    public void afterASkipInFullScreenARulerTapPlaysTheTappedTime() {
        open("Yard");
        liveAndAlerts("c1002");
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        press(R.id.skip_forward_button);
        rotate(Configuration.ORIENTATION_PORTRAIT);
        frame();
        loads.clear();
        View ruler = screen.findViewById(R.id.camera_seek_bar);
        tap(ruler, 1, ruler.getHeight() / 2f);
        frame();
        await(() -> archive() != null);
        assertEquals(frame(), secondOfDay(archive()[0]), 2);
    }

    /**
     * A picker dialog open when the screen is recreated must be gone in the new screen, both for
     * the range picker and for the exact-time picker.
     */
    @Test
    public void anOpenPickerClosesWhenTheScreenIsRecreated() {
        open("Yard");
        liveAndAlerts("c1002");
        press(R.id.save_by_range_btn);
        dialog("DateTimePickerDialog");
        controller.recreate();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("DateTimePickerDialog"));

        frame();
        View bubble = screen.findViewById(R.id.up_selector_time_container);
        tap(bubble, bubble.getWidth() / 2f, bubble.getHeight() * 0.4f);
        dialog("SelectedByTimeDialog");
        controller.recreate();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("SelectedByTimeDialog"));
    }

    /**
     * Copies the current configuration so that only the orientation changes. Idling lets the
     * screen relayout before the caller checks visibility.
     */
    private void rotate(int orientation) {
        Configuration configuration = new Configuration(screen.getResources().getConfiguration());
        configuration.orientation = orientation;
        controller.configurationChange(configuration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the camera's player from the list on the main screen, signing in on the launcher first. */
    private void open(String name) {
        // Only one player screen runs at a time, so the previous one is destroyed before the next
        // is built.
        if (controller != null) controller.pause().stop().destroy();
        loads.clear();
        // The first open of a test signs in once, after seeding an alert from 90 s to 50 s before
        // now. Waiting out the first two minutes keeps that alert within today.
        if (main == null) {
            // an alert today: in the day's first two minutes, wait until there is room for it
            while (System.currentTimeMillis() - startOfDay(0) < 120_000) LockSupport.parkNanos(1_000_000_000L);
            standIn.addAlert("c1002", System.currentTimeMillis() - 90_000, System.currentTimeMillis() - 50_000, 5);
            main = StandInRule.signInOnLauncher(null);
        }
        RecyclerView list = main.get().findViewById(R.id.cameras_rv);
        // The list must show all three cameras before rows are matched by name.
        StandInRule.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // The RecyclerView creates child views only for rows it has laid out, so it is laid out
        // tall enough for all of them.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.camera_name)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        // The row click started CameraActivity through the main screen, and that intent is
        // replayed here.
        intent = shadowOf(main.get()).getNextStartedActivity();
        // Only created at first, so watch can attach its listener to the main player before start
        // and resume begin loading. Otherwise the first loads would not be recorded.
        controller = Robolectric.buildActivity(CameraActivity.class, intent).create();
        screen = controller.get();
        watch(mainPlayer(), "");
        controller.start().postCreate(null).resume().visible();
    }

    /**
     * Waits for the camera's live HLS load and then for the alert list's adapter.
     */
    private void liveAndAlerts(String devcode) {
        await(() -> loads.contains(live(devcode)));
        alertsLoaded();
    }

    /**
     * The list gets a CameraAlertListAdapter once the screen has loaded its alerts. Until then,
     * getAdapter() may be of another type or null.
     */
    private void alertsLoaded() {
        RecyclerView list = screen.findViewById(R.id.alerts_view_rv);
        await(() -> list.getAdapter() instanceof CameraAlertListAdapter);
    }

    /**
     * Laid out each time it is called so rows exist as children. Row 0 holds the newest alert.
     */
    private RecyclerView alertList() {
        return layout(screen.findViewById(R.id.alerts_view_rv));
    }

    /** The camera's stored alerts from that time on, oldest first. */
    private static List<Alert> alerts(String devcode, long from) {
        return Db.getAlertsDB().findAllByRangeForStart(from, from + 86400_000L - 1).stream()
                .filter(alert -> alert.getDevcode().equals(devcode)).collect(Collectors.toList());
    }

    /** Draws the view as in the display's next frame: the texts it writes and the colours of its rectangles. */
    private static List<Object> draw(View view) {
        List<Object> drawn = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                drawn.add(paint.getColor());
            }
        });
        return drawn;
    }

    /** The ruler and the time bubble above it in the next frame: the second of the day the bubble shows. */
    private int frame() {
        draw(screen.findViewById(R.id.camera_seek_bar));
        String time = (String) draw(screen.findViewById(R.id.up_selector_time_container)).get(0);
        return LocalTime.parse(time.substring(time.length() - 8)).toSecondOfDay();
    }

    /** Minutes between two neighbouring labels of the screen's ruler. */
    private static int labelStep(CameraActivity screen) {
        List<Integer> labels = draw(screen.findViewById(R.id.camera_seek_bar)).stream().filter(String.class::isInstance)
                .map(text -> LocalTime.parse((String) text).toSecondOfDay() / 60).collect(Collectors.toList());
        return labels.get(1) - labels.get(0);
    }

    /** The camera's live HLS playlist, as loaded. */
    private static String live(String devcode) {
        return "hls https://127.0.0.1/api/v1/stream/hls/" + devcode;
    }

    /** The latest archive playlist loaded: {start s, length s}, or null. */
    private long[] archive() {
        for (int i = loads.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile("hls https://127.0.0.1/api/v2/stream/\\w+/dvr/(\\d+)/(\\d+)/index.m3u8").matcher(loads.get(i));
            if (m.matches()) return new long[]{Long.parseLong(m.group(1)), Long.parseLong(m.group(2))};
        }
        return null;
    }

    /**
     * Converts epoch seconds to a second of the day in ZONE, the same clock the bubble shows.
     */
    private static int secondOfDay(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZONE).toLocalTime().toSecondOfDay();
    }

    /**
     * Returns midnight of today plus that many days in ZONE, in epoch milliseconds.
     */
    private static long startOfDay(int days) {
        return StandInRule.startOfDay(ZONE, days);
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * The down time and the event time are both now, with metaState 0. Returns whether the view
     * consumed the event.
     */
    private static boolean touch(View view, int action, float x, float y) {
        return view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Waits until the latest toast's text equals that string resource.
     */
    private void toast(int message) {
        await(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** Lays the list out tall enough for every row. */
    private static <T extends View> T layout(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 10000);
        return list;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The camera's newest alert of today, as stored. */
    private static Alert newest(String devcode) {
        List<Alert> today = alerts(devcode, startOfDay(0));
        return today.get(today.size() - 1);
    }

    /** Taps the time bubble and picks that time of today in the exact-time picker. */
    private void pickExactTime(int hour, int minute, int second) {
        frame();
        View bubble = screen.findViewById(R.id.up_selector_time_container);
        tap(bubble, bubble.getWidth() / 2f, bubble.getHeight() * 0.4f);
        View picker = dialog("SelectedByTimeDialog");
        ViewGroup wheels = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.selected_time_container)).getChildAt(0)).getChildAt(0);
        assertEquals(3, wheels.getChildCount());
        turn(wheels.getChildAt(0), hour);
        turn(wheels.getChildAt(1), minute);
        turn(wheels.getChildAt(2), second);
        picker.findViewById(R.id.ok_btn).performClick();
        frame();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a row of the range picker to that day, hour and minute, taps OK and tells what the dialog answers. */
    private static String rangeCheck(View picker, ViewGroup row, int day, int hour, int minute) {
        turn(row.getChildAt(0), day);
        turn(row.getChildAt(1), hour);
        turn(row.getChildAt(2), minute);
        picker.findViewById(R.id.ok_btn).performClick();
        View answer = latestDialog();
        TextView text = answer.findViewById(R.id.attention_mine_text);
        if (text == null) return ((TextView) answer.findViewById(R.id.mine_text)).getText().toString();
        answer.findViewById(R.id.ok_btn).performClick();
        return text.getText().toString();
    }

    /** The text of a message up to its first value. */
    private String prefix(int message) {
        String text = screen.getString(message, "\0", "\0", "\0");
        return text.substring(0, text.indexOf('\0'));
    }

    /** Checks the latest download handed to the DownloadManager and gives its id. */
    private long assertDownload(long start, long end, long detect) {
        DownloadManager manager = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = 0;
        for (Cursor rows = manager.query(new DownloadManager.Query()); rows.moveToNext(); ) {
            id = Math.max(id, rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals("https://127.0.0.1/api/v1/stream/c1002/nvr/mp4/" + start + "/" + (end - start) + "/archive-" + end + "-" + (end - start) + ".mp4",
                request.getUri().toString());
        assertEquals("Yard" + screen.getString(R.string.detect) + new SimpleDateFormat("d-MMMM_HH-mm", Locale.getDefault()).format(detect) + ".mp4",
                request.getDestination().getLastPathSegment());
        toast(R.string.start_download);
        return id;
    }

    /**
     * 100 ms of looper time lets a dialog posted by a click show before it is looked up.
     */
    private static View latestDialog() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Finds a dialog fragment by its tag after letting it show, and returns its window's root
     * view.
     */
    private View dialog(String tag) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog().getWindow().getDecorView();
    }

    /** Turns a wheel as a finger does, until it shows the value. */
    private static void turn(View view, int value) {
        NumberPicker wheel = (NumberPicker) view;
        assertTrue(wheel.getHeight() > 0);
        for (int i = 0; i < 100_000 && wheel.getValue() != value; i++) {
            wheel.scrollBy(0, value > wheel.getValue() ? -2 : 2);
        }
        assertEquals(value, wheel.getValue());
    }

    /** Opens the calendar and taps the day so many days from today. */
    private void pickDay(int days) {
        press(R.id.calendar_btn_container);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MaterialCalendarView calendar = ShadowAlertDialog.getLatestDialog().findViewById(R.id.camera_view_calendar);
        LocalDate date = LocalDate.now(ZONE).plusDays(days);
        calendar.setCurrentDate(CalendarDay.from(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(calendar, String.valueOf(date.getDayOfMonth()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the shown text view with that text. */
    private static void click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /**
     * The last child is the newest player view, since a new one is added after leaving the grid.
     */
    private View mainPlayer() {
        ViewGroup layout = screen.findViewById(R.id.main_player_layout);
        return layout.getChildAt(layout.getChildCount() - 1);
    }

    /**
     * Reaches the ExoPlayer through the view's PlayerControlView.
     */
    private static ExoPlayer exo(View player) {
        return (ExoPlayer) ((PlayerControlView) player.findViewById(R.id.playerControlsView)).getPlayer();
    }

    /**
     * Records only attempts with retryCount 0, so retries do not add duplicates. A manifest load
     * is written as "hls", any other load as "media", and each is prefixed by the tag.
     */
    private void watch(View player, String tag) {
        exo(player).addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onLoadStarted(EventTime time, LoadEventInfo info, MediaLoadData data, int retryCount) {
                if (retryCount == 0) {
                    loads.add(tag + (data.dataType == C.DATA_TYPE_MANIFEST ? "hls " : "media ") + info.uri);
                }
            }
        });
    }

    /** Runs the main looper and the clock that the players' threads follow until done. */
    private static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            LockSupport.parkNanos(10_000_000);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A slow phone: the player's volume takes over a second to set while it opens, so the ruler's clock ticks meanwhile. */
    @Implements(AudioManager.class)
    public static class SlowAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setStreamVolume(int streamType, int index, int flags) {
            LockSupport.parkNanos(1_100_000_000L);
            super.setStreamVolume(streamType, index, flags);
        }
    }
}
