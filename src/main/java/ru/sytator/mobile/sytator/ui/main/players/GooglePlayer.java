package ru.sytator.mobile.sytator.ui.main.players;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CustomPlayerView;

/**
 * The media3 (ExoPlayer) player of CustomPlayerView under the Player names. Each tap on the
 * picture is reported to the listener as a skip of SKIP_SECONDS, backwards on the left half.
 */
public class GooglePlayer extends CustomPlayerView implements Player {

    private static final int SKIP_SECONDS = 10;

    @SuppressLint("ClickableViewAccessibility")
    public GooglePlayer(Context context, OnChangePlayerStateListener listener) {
        super(context, null);
        setListener(listener);
        // Returning false lets the zoom view still receive the gesture for pinch and pan.
        getSurface().setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                boolean isLeft = motionEvent.getX() < view.getWidth() / 2f;
                listener.handleSkip(isLeft ? -SKIP_SECONDS : SKIP_SECONDS, isLeft);
            }
            return false;
        });
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void play(String url, boolean isArchive) {
        playLink(url, isArchive);
    }

    @Override
    public void start() {
        play();
    }

    @Override
    public void resume(CameraInfo cameraInfo) {
        resumePlayer(cameraInfo);
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public void zoomOut() {
        getSurface().moveToCenter(1f, false);
    }
}
