package ru.sytator.mobile.sytator.ui.main.players;

import android.content.Context;

/**
 * The player kept for cameras whose stored player type is 0 (PreferencesController.GIRAFFE_PLAYER).
 * Its own engine is not part of the app, so it plays through the same media3 player as
 * GooglePlayer; the camera screen marks it only by the colour of its progress bar.
 */
public class GiPlayer extends GooglePlayer {

    public GiPlayer(Context context, OnChangePlayerStateListener listener) {
        super(context, listener);
    }
}
