package ru.sytator.mobile.sytator.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.Alert;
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
    @Rule
    public final StandInRule standIn = new StandInRule();
    private ActivityController<MainActivity> main;
    private ActivityController<CameraActivity> controller;
    private CameraActivity screen;
    private Intent intent;
    /** What the players loaded: "hls <uri>" for a playlist, "media <uri>" for a progressive stream. */
    private final List<String> loads = new ArrayList<>();
    /** The camera's zone: the app's default, as no zone is chosen. */
    private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Almaty");

    @After
    public void closeScreens() {
        // the tab fragments are static: the next test's screen can have them only after this one
        if (controller != null) controller.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    @Test
    public void liveRtmpThatCantOpenFallsBackToHls() {
        open("Gate");
        await(() -> loads.contains("hls https://127.0.0.1/api/v1/stream/hls/c1003"));
        assertEquals("media rtmp://127.0.0.1/live/c1003", loads.get(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_view_show_ptz_controls_btn).getVisibility());
    }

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
        assertEquals(bubble(), secondOfDay(first[0]), 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_view_live_btn).getVisibility());

        long clicked = System.currentTimeMillis();
        screen.findViewById(R.id.skip_forward_button).performClick();
        frame();
        await(() -> archive()[0] != first[0]);
        long moved = archive()[0] - first[0];
        assertTrue(moved >= 14 && moved <= 16 + (System.currentTimeMillis() - clicked) / 1000);
        assertEquals(bubble(), secondOfDay(archive()[0]), 2);
    }

    @Test
    public void exactTimePlaysThatTimeAndAFutureOneLive() {
        open("Yard");
        liveAndAlerts("c1002");
        pickExactTime(0, 0, 30);
        await(() -> archive() != null);
        assertEquals(30, secondOfDay(archive()[0]), 2);
        assertEquals(3600, archive()[1]);

        loads.clear();
        pickExactTime(23, 59, 59);
        assertEquals(screen.getString(R.string.online_play), ShadowToast.getTextOfLatestToast());
        await(() -> loads.contains("media rtmp://127.0.0.1/live/c1002") || loads.contains("hls https://127.0.0.1/api/v1/stream/hls/c1002"));
    }

    @Test
    public void calendarDayPlaysItsFirstAlertAndArrowsMoveBetweenAlerts() {
        Calendar day = Calendar.getInstance(ZONE);
        day.add(Calendar.DATE, -6);
        standIn.addRecordedHour("c1002", day.getTimeInMillis() / 3600_000 * 3600_000);
        open("Yard");
        liveAndAlerts("c1002");
        pickDay(-4);
        assertEquals(screen.getString(R.string.archive_for_date_not_available), ShadowToast.getTextOfLatestToast());

        pickDay(-1);
        alertsLoaded();
        frame();
        await(() -> archive() != null);
        List<Alert> alerts = alerts("c1002", startOfDay(-1));
        assertEquals(alerts.get(0).getStartTime() / 1000, archive()[0]);
        screen.findViewById(R.id.next_alert_button).performClick();
        frame();
        await(() -> archive()[0] == alerts.get(1).getStartTime() / 1000);
        screen.findViewById(R.id.prev_alert_button).performClick();
        frame();
        await(() -> archive()[0] == alerts.get(0).getStartTime() / 1000);
    }

    @Test
    public void daysAlertsAreListedAndDrawnAndARowPlaysItsAlert() {
        long detect = System.currentTimeMillis() - 90_000;
        standIn.addAlert("c1002", detect, detect + 40_000, 5);
        open("Yard");
        liveAndAlerts("c1002");
        List<Alert> today = alerts("c1002", startOfDay(0));
        RecyclerView list = alertList();
        assertEquals(today.size(), list.getAdapter().getItemCount());
        assertEquals(today.size(), alertZones());

        Alert newest = today.get(today.size() - 1);
        list.getChildAt(0).performClick();
        frame();
        await(() -> archive() != null);
        assertEquals(newest.getStartTime() / 1000, archive()[0]);
        assertEquals((newest.getEndTime() - newest.getStartTime()) / 1000, archive()[1]);
    }

    @Test
    public void speedListPlaysTheSpeedAddressAndScaleListIsKept() throws Exception {
        open("Yard");
        liveAndAlerts("c1002");
        alertList().getChildAt(0).performClick();
        frame();
        await(() -> archive() != null);
        long[] alert = archive();
        screen.findViewById(R.id.camera_view_speed_btn).performClick();
        click(latestDialog(), "4x");
        Pattern speed = Pattern.compile("hls https://127.0.0.1/nvr/hlsrew/4/c1002/(\\d+)/" + alert[1] + "/index.m3u8");
        await(() -> speed.matcher(loads.get(loads.size() - 1)).matches());
        assertEquals("4x", ((TextView) screen.findViewById(R.id.camera_view_speed_btn)).getText().toString());
        int shown = bubble();
        Thread.sleep(3100);
        assertTrue(bubble() - shown >= 6);

        View ruler = screen.findViewById(R.id.camera_seek_bar);
        long now = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, ruler.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ruler.dispatchTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_UP, 1, ruler.getHeight() / 2f, 0));
        click(latestDialog(), screen.getString(R.string.time_ruler_scale_minutes, 60));
        assertEquals(60, labelStep(screen));
        ActivityController<CameraActivity> again = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        assertEquals(60, labelStep(again.get()));
        again.pause().stop().destroy();
    }

    @Test
    public void alertClipAndCheckedRangeGoToTheDownloadManager() {
        open("Yard");
        liveAndAlerts("c1002");
        List<Alert> today = alerts("c1002", startOfDay(0));
        Alert newest = today.get(today.size() - 1);
        alertList().getChildAt(0).findViewById(R.id.alert_item_download).performClick();
        long id = assertDownload(newest.getStartTime() / 1000, newest.getEndTime() / 1000, newest.getDetectTime());
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.save_by_range_btn).performClick();
        View picker = dialog("DateTimePickerDialog");
        ViewGroup wheels = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.date_time_container)).getChildAt(0);
        ViewGroup start = (ViewGroup) wheels.getChildAt(0), end = (ViewGroup) wheels.getChildAt(1);
        int today0 = ((NumberPicker) end.getChildAt(0)).getMaxValue();
        assertEquals(screen.getString(R.string.needStartBeforeEndText), rangeCheck(picker, start, today0, 23, 59));
        turn(end.getChildAt(1), 23);
        turn(end.getChildAt(2), 59);
        assertTrue(rangeCheck(picker, start, today0 - 1, 23, 59).startsWith(prefix(R.string.setEndTimeBeforeCurrentText)));
        turn(end.getChildAt(0), today0 - 1);
        assertEquals(screen.getString(R.string.setDurationBeforeThreeHoursText), rangeCheck(picker, start, today0 - 2, 23, 59));
        assertTrue(rangeCheck(picker, start, today0 - 1, 22, 0).startsWith(prefix(R.string.are_you_doing_download_video_by_range_text)));
        latestDialog().findViewById(R.id.ok_btn).performClick();
        assertDownload(startOfDay(-1) / 1000 + 22 * 3600, startOfDay(-1) / 1000 + 23 * 3600 + 59 * 60, startOfDay(-1) + 22 * 3600_000L);
    }

    @Test
    public void deletedAlertLeavesTheServerTheStoreAndTheList() {
        open("Yard");
        liveAndAlerts("c1002");
        List<Alert> today = alerts("c1002", startOfDay(0));
        Alert newest = today.get(today.size() - 1);
        alertList().getChildAt(0).findViewById(R.id.alert_item_delete).performClick();
        await(() -> screen.getString(R.string.alert_delete).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Db.getAlertsDB().findAlert("c1002", newest.getStartTime()));
        assertEquals(today.size() - 1, alertList().getAdapter().getItemCount());
    }

    private void open(String name) {
        main = StandInRule.signInOnLauncher(null);
        RecyclerView list = main.get().findViewById(R.id.cameras_rv);
        StandInRule.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.camera_name)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        intent = shadowOf(main.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(CameraActivity.class, intent).create();
        screen = controller.get();
        watch(mainPlayer());
        controller.start().postCreate(null).resume().visible();
    }

    private void liveAndAlerts(String devcode) {
        await(() -> loads.contains("hls https://127.0.0.1/api/v1/stream/hls/" + devcode));
        alertsLoaded();
    }

    private void alertsLoaded() {
        RecyclerView list = screen.findViewById(R.id.alerts_view_rv);
        await(() -> list.getAdapter() instanceof CameraAlertListAdapter);
    }

    /** The alert list under the player, laid out tall enough for every row. */
    private RecyclerView alertList() {
        RecyclerView list = screen.findViewById(R.id.alerts_view_rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 10000);
        return list;
    }

    /** The camera's stored alerts from that time on, oldest first. */
    private static List<Alert> alerts(String devcode, long from) {
        return Db.getAlertsDB().findAllByRangeForStart(from, from + 86400_000L - 1).stream()
                .filter(alert -> alert.getDevcode().equals(devcode)).collect(Collectors.toList());
    }

    /** How many alert zones (red) the ruler draws. */
    private int alertZones() {
        int red = screen.getColor(R.color.glaz_red);
        int[] zones = {0};
        View ruler = screen.findViewById(R.id.camera_seek_bar);
        ruler.draw(new Canvas(Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                if (paint.getColor() == red) zones[0]++;
            }
        });
        return zones[0];
    }

    /** Minutes between two neighbouring labels of the screen's ruler. */
    private static int labelStep(CameraActivity screen) {
        List<Integer> labels = new ArrayList<>();
        View ruler = screen.findViewById(R.id.camera_seek_bar);
        ruler.draw(new Canvas(Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(Integer.parseInt(text.substring(0, 2)) * 60 + Integer.parseInt(text.substring(3)));
            }
        });
        return labels.get(1) - labels.get(0);
    }

    /** The latest archive playlist loaded: {start s, length s}, or null. */
    private long[] archive() {
        for (int i = loads.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile("hls https://127.0.0.1/api/v2/stream/\\w+/dvr/(\\d+)/(\\d+)/index.m3u8").matcher(loads.get(i));
            if (m.matches()) return new long[]{Long.parseLong(m.group(1)), Long.parseLong(m.group(2))};
        }
        return null;
    }

    private static int secondOfDay(long seconds) {
        Calendar calendar = Calendar.getInstance(ZONE);
        calendar.setTimeInMillis(seconds * 1000);
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
    }

    private static long startOfDay(int days) {
        Calendar calendar = Calendar.getInstance(ZONE);
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The display's next frame of the ruler and of the time bubble above it. */
    private void frame() {
        for (int id : new int[]{R.id.camera_seek_bar, R.id.up_selector_time_container}) {
            View view = screen.findViewById(id);
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The second of the day that the bubble above the ruler shows. */
    private int bubble() {
        frame();
        List<String> texts = new ArrayList<>();
        View view = screen.findViewById(R.id.up_selector_time_container);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        String[] time = texts.get(0).substring(texts.get(0).length() - 8).split(":");
        return Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 + Integer.parseInt(time[2]);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the time bubble and picks that time of today in the exact-time picker. */
    private void pickExactTime(int hour, int minute, int second) {
        frame();
        View bubble = screen.findViewById(R.id.up_selector_time_container);
        tap(bubble, bubble.getWidth() / 2f, bubble.getHeight() / 3f);
        View picker = dialog("SelectedByTimeDialog");
        ViewGroup wheels = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.selected_time_container)).getChildAt(0)).getChildAt(0);
        turn(wheels.getChildAt(1), hour);
        turn(wheels.getChildAt(2), minute);
        turn(wheels.getChildAt(3), second);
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
        assertEquals(screen.getString(R.string.start_download), ShadowToast.getTextOfLatestToast());
        return id;
    }

    private static View latestDialog() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
    }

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
        screen.findViewById(R.id.calendar_btn_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        android.app.AlertDialog calendarDialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        MaterialCalendarView calendar = calendarDialog.findViewById(R.id.camera_view_calendar);
        Calendar date = Calendar.getInstance(ZONE);
        date.add(Calendar.DATE, days);
        calendar.setCurrentDate(CalendarDay.from(date), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(calendar, String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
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

    private View mainPlayer() {
        ViewGroup layout = screen.findViewById(R.id.main_player_layout);
        return layout.getChildAt(layout.getChildCount() - 1);
    }

    private static ExoPlayer exo(View player) {
        return (ExoPlayer) ((PlayerControlView) player.findViewById(R.id.playerControlsView)).getPlayer();
    }

    private void watch(View player) {
        exo(player).addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onLoadStarted(EventTime time, LoadEventInfo info, MediaLoadData data, int retryCount) {
                if (retryCount == 0) {
                    loads.add((data.dataType == C.DATA_TYPE_MANIFEST ? "hls " : "media ") + info.uri);
                }
            }
        });
    }

    /** Runs the main looper and the clock that the players' threads follow until done. */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(true, done.getAsBoolean());
    }
}
