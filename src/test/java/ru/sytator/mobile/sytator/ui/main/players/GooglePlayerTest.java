package ru.sytator.mobile.sytator.ui.main.players;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Live over RTMP that fails (RTMP has no library here) makes the player ask the screen for the
 * camera's HLS stream, once, not again and again while nothing plays.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayerTest {

    @Test
    public void failedRtmpLiveAsksForTheAlternativeStreamOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger alternatives = new AtomicInteger();
        Player player = new GooglePlayer(activity, new OnChangePlayerStateListener() {
            public void playComplete() {}
            public void playLive() {}
            public void playArchive() {}
            public void onIsPlaying() {}
            public void onSuccessSaveScreenshot() {}
            public void onFailSaveScreenshot() {}
            public void onAlternativePlay() {
                alternatives.incrementAndGet();
            }
            public void handleSkip(int seconds, boolean isLeft) {}
        });
        activity.setContentView(player.getView());

        player.play("rtmp://127.0.0.1/live/dev1", false);
        int rounds = 0;
        while (alternatives.get() == 0 && rounds < 1000) {
            runPlayer();
            rounds++;
        }
        assertEquals(1, alternatives.get());

        // the same failure again, given twice the time the first one took
        player.play("rtmp://127.0.0.1/live/dev1", false);
        for (int i = 0; i < 2 * rounds + 20; i++) {
            runPlayer();
        }
        assertEquals(1, alternatives.get());
        player.close();
    }

    // The player's threads run for real; its retry delays follow the main looper's clock
    private static void runPlayer() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
