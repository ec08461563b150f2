package ru.sytator.mobile.sytator.ui.main.players;

import android.view.View;

import ru.sytator.mobile.sytator.api.pojo.CameraInfo;

/**
 * The single video player of a screen (camera, video settings, cameras on a map). Its view is added
 * by the screen to its own container, and its state changes are reported to the
 * OnChangePlayerStateListener given to the implementation.
 */
public interface Player {

    View getView();

    void removeDefaultStroke();

    /**
     * Live addresses starting with "rtmp" play over RTMP, every other address (archive, speed
     * archive, live HLS) as HLS.
     */
    void play(String url, boolean isArchive);

    boolean isPlaying();

    void pause();

    // Continues after pause()
    void start();

    /**
     * Continues playback, or asks the listener to load the stream again when nothing is prepared.
     */
    void resume(CameraInfo cameraInfo);

    // Stops playback; the player stays usable for the next play()
    void close();

    void enableAudio(boolean enable);

    void saveScreenShot(CameraInfo cameraInfo);

    void showVideoControls();

    void hideVideoControls();

    // Back to the whole picture after a pinch zoom
    void zoomOut();

    void resumeZoomView();

    void pauseZoomView();

    void resetVideoZoomSurface();

    void clearVideoSurface();
}
