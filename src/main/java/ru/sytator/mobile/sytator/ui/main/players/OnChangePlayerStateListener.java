package ru.sytator.mobile.sytator.ui.main.players;

/**
 * Player events, called on the main thread (the screenshot results on the player's copier thread).
 */
public interface OnChangePlayerStateListener {

    // An archive clip has played to its end
    void playComplete();

    // resume found nothing prepared: load the live stream again
    void playLive();

    // resume found nothing prepared: load the archive again
    void playArchive();

    // Frames are playing
    void onIsPlaying();

    void onSuccessSaveScreenshot();

    void onFailSaveScreenshot();

    // The live RTMP stream failed: play the camera's other (HLS) stream
    void onAlternativePlay();

    /**
     * A tap on the left (seconds negative) or right half of the picture; two quick taps make a
     * skip.
     */
    void handleSkip(int seconds, boolean isLeft);
}
