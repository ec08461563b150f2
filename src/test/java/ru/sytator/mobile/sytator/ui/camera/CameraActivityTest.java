package ru.sytator.mobile.sytator.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.ui.PlayerControlView;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.sytator.mobile.sytator.R;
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
    /** What the players loaded: "hls <uri>" for a playlist, "media <uri>" for a progressive stream. */
    private final List<String> loads = new ArrayList<>();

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
        System.out.println("LOADS " + loads);
        assertEquals("media rtmp://127.0.0.1/live/c1003", loads.get(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_view_show_ptz_controls_btn).getVisibility());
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
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(CameraActivity.class, intent).create();
        screen = controller.get();
        watch(mainPlayer());
        controller.start().postCreate(null).resume().visible();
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
