/*
 * A FrameLayout that plays camera video with ExoPlayer onto a zoomable surface, with a progress
 * bar, a stroke frame and a blurred-thumbnail overlay. The constructor inflates the layout and
 * binds the player to the ZoomSurfaceView's surface whenever that surface exists. It also forwards
 * playback events to the OnChangePlayerStateListener given through setListener, which must be set
 * before any media plays. playLink picks an HLS or RTMP source and records the archive and RTMP
 * flags that the error handler and resumePlayer read later. Screenshots are copied from the
 * surface on a background thread, saved as JPEG and registered with the media store, and
 * clearVideoSurface paints the surface black through a short-lived EGL context.
 */
package ru.sytator.mobile.sytator.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.rtmp.RtmpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerControlView;

import com.otaliastudios.zoom.ZoomSurfaceView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.players.OnChangePlayerStateListener;
import ru.sytator.mobile.sytator.utils.Utils;

public class CustomPlayerView extends FrameLayout {

    /**
     * The player draws into this surface and PixelCopy reads from it, so screenshots capture
     * exactly what is shown.
     */
    private final ZoomSurfaceView zoomSurfaceView;

    /**
     * FrameLayout.LayoutParams sizes are in pixels, so the bar is 100x100 or 50x50 px whatever the
     * density. Both instances are reused, and their gravity is set again on each call.
     */
    private final FrameLayout.LayoutParams bigParams = new FrameLayout.LayoutParams(100,100);
    private final FrameLayout.LayoutParams smallParams = new FrameLayout.LayoutParams(50,50);
    private final ProgressBar progressBar;
    private final ImageView itemStroke;
    private final ImageView blur;
    private final PlayerControlView playerControlView;
    private final ExoPlayer player;
    /**
     * Set only by playLink. Read when playback ends and in resumePlayer to choose archive or live.
     */
    private boolean isArchivePlay;
    private boolean isRtmpPlay;
    /**
     * Together with isRtmpPlay, this limits the request for an alternative stream to one per run
     * of failures. It is cleared when something starts playing.
     */
    private boolean isAlternativeAsked;
    private OnChangePlayerStateListener listener;
    /**
     * Starts true and flips on each finger release over the surface.
     */
    private boolean isControlsShow = true;

    public CustomPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_custom_player, this, true);
        playerControlView = view.findViewById(R.id.playerControlsView);
        zoomSurfaceView = view.findViewById(R.id.zoom_surface_player_view);
        zoomSurfaceView.setBackgroundColor(ContextCompat.getColor(context,R.color.black));
        // The player gets a video surface only while the zoom surface exists, and lets go of it
        // when the surface is destroyed.
        zoomSurfaceView.addCallback(new ZoomSurfaceView.Callback() {
            @Override
            public void onZoomSurfaceCreated(ZoomSurfaceView zoomSurfaceView) {
                player.setVideoSurface(zoomSurfaceView.getSurface());
            }
            @Override
            public void onZoomSurfaceDestroyed(ZoomSurfaceView zoomSurfaceView) {
                player.clearVideoSurface(zoomSurfaceView.getSurface());
            }
        });
        // Returning false leaves the event unconsumed, so the view's own touch handling, such as
        // pinch and pan, still receives it.
        zoomSurfaceView.setOnTouchListener((v, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (isControlsShow) {
                    isControlsShow = false;
                    hideVideoControls();
                } else {
                    isControlsShow = true;
                    showVideoControls();
                }

            }
            return false;
        });

        progressBar = findViewById(R.id.progressBarVideo);
        // The bar starts at the small size. Callers switch it with setProgressBig.
        setProgressSmall();

        itemStroke = findViewById(R.id.layout_stroke);

        blur = findViewById(R.id.cloud_archive_block_video_image_blur);

        // With extension mode ON, extension decoders that are on the classpath are used, tried
        // after the built-in ones.
        DefaultRenderersFactory defaultRenderersFactory = new DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                ;

        player = new ExoPlayer.Builder(context, defaultRenderersFactory).build();


        Player.Listener playerListener  = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.e("onPlaybackStateChanged","player state = " + playbackState);

                // Only archive playback reports completion; a live stream that ends is not
                // reported.
                if (playbackState == ExoPlayer.STATE_ENDED && isArchivePlay) {
                    listener.playComplete();
                }

                if (playbackState == ExoPlayer.STATE_READY) {
                    Log.e("onPlaybackStateChanged","player state = Player.STATE_READY");
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Log.e("onPlaybackStateChanged","player .isPlaying() " + isPlaying);
                // The first moment frames actually play hides the spinner and re-arms the RTMP
                // fallback, so a later failure can ask for the alternative stream again.
                if (isPlaying) {
                    progressBar.setVisibility(View.INVISIBLE);
                    isAlternativeAsked = false;
                    listener.onIsPlaying();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // A failed RTMP live stream asks once for the camera's other (HLS) live stream,
                // until something plays again.
                if (isRtmpPlay && !isAlternativeAsked) {
                    isAlternativeAsked = true;
                    listener.onAlternativePlay();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Passing the real video dimensions lets the zoom surface scale the picture with
                // its aspect ratio kept.
                zoomSurfaceView.setContentSize(videoSize.width,videoSize.height);
            }
        };



        // The control view is bound to the player but stays hidden.
        playerControlView.setPlayer(player);
        playerControlView.setVisibility(View.GONE);
        player.addListener(playerListener);
    }

    public void setListener(OnChangePlayerStateListener listener) {
        this.listener = listener;
    }

    /**
     * The player is released when the view leaves its window: its screen is destroyed, or a new
     * player view takes its place.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        player.release();
    }

    /**
     * Archive URLs and live HLS URLs are played as HLS, live rtmp URLs as RTMP through a progressive
     * source. isArchivePlay is set first because resumePlayer later relies on it.
     */
    public void playLink(String url, boolean isArchive) {
        isArchivePlay = isArchive;
        isRtmpPlay = !isArchive && url.startsWith("rtmp");
        // Stopping first returns the player to IDLE with an empty playlist before the new source
        // is set.
        stop();
        if (!isRtmpPlay) {
            // DefaultDataSource resolves http(s), file and content URIs for the HLS playlist and
            // its segments.
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(getContext());
            HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url));
            player.setMediaSource(hlsMediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        } else {
            RtmpDataSource.Factory factory = new RtmpDataSource.Factory();
            ProgressiveMediaSource progressiveMediaSource = new ProgressiveMediaSource.Factory(factory)
                    .createMediaSource(MediaItem.fromUri(url));
            player.setMediaSource(progressiveMediaSource);
            player.prepare();
            player.setPlayWhenReady(true);

        }
    }

    /**
     * When the player is IDLE, because nothing is prepared after stop or an error, the listener
     * reloads the stream. Archive reloads only if the camera's tariff includes archive, otherwise
     * live. In any other state, such as paused while READY, playback simply resumes.
     */
    public void resumePlayer(CameraInfo cameraInfo) {
        if (!player.isPlaying()) {
            if (player.getPlaybackState() == ExoPlayer.STATE_IDLE) {
                if (isArchivePlay) {
                    if (cameraInfo.hasTariffWithArchive()) {
                        listener.playArchive();
                    } else {
                        listener.playLive();
                    }
                } else {
                    listener.playLive();
                }
            } else {
                player.setPlayWhenReady(true);
                player.play();
            }
        }
    }

    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    /**
     * Order matters: playWhenReady is dropped first so nothing restarts, then stop moves to IDLE,
     * and clearing the items leaves no media to resume. resumePlayer then takes its reload path.
     */
    public void stop() {
        player.setPlayWhenReady(false);
        player.stop();
        player.clearMediaItems();

    }

    public boolean isPlaying() {
        return player.isPlaying();
    }



    /**
     * Muting only sets the volume to zero; decoding and playback go on.
     */
    public void enableAudio(boolean enable) {
        if (enable) {
            player.setVolume(1.0f);
        } else {
            player.setVolume(0.0f);
        }
    }

    public void showSurface() {
        zoomSurfaceView.setVisibility(VISIBLE);
    }

    public void goneSurface() {
        zoomSurfaceView.setVisibility(GONE);
    }

    public void setProgressBig() {
        bigParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(bigParams);
    }

    public void setProgressSmall() {
        smallParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(smallParams);
    }

    public void showVideoProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        // The indeterminate drawable is tinted with MULTIPLY each time the bar is shown, using the
        // application context for the color.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(SYTATORApplication.getAppContext(),
                R.color.glaz_red), PorterDuff.Mode.MULTIPLY);
    }

    public void hideVideoProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void resumeZoomView() {
        zoomSurfaceView.onResume();
    }

    public void showStroke() {
        itemStroke.setVisibility(VISIBLE);
    }

    public void hideStroke() {
        itemStroke.setVisibility(GONE);
    }

    public void showBlur(CameraInfo cameraInfo) {
        blur.setVisibility(VISIBLE);
        // Picasso loads the thumbnail asynchronously with blur radius 75 and sampling 1, so the
        // overlay is visible before the image arrives.
        Picasso.get().load(cameraInfo.getThumbURL()).transform(new BlurTransformation(getContext(),75,1)).into(blur);
    }

    public void hideBlur() {
        blur.setVisibility(GONE);
    }

    public void pauseZoomView() {
        if (zoomSurfaceView != null) {
            zoomSurfaceView.onPause();
        }
    }

    /**
     * The player is detached from the surface. It is attached again only when onZoomSurfaceCreated
     * fires for a new surface.
     */
    public void resetVideoZoomSurface() {
        player.setVideoSurface(null);
    }

    public ZoomSurfaceView getSurface() {
        return zoomSurfaceView;
    }

    public void removeDefaultStroke() {
        // This removes the black background set in the constructor.
        zoomSurfaceView.setBackground(null);
    }

    public void hideVideoControls() {
    }

    public void showVideoControls() {
    }

    public void saveScreenShot(CameraInfo cameraInfo) {

        // The bitmap matches the view's current size, so the view must be laid out; a zero width
        // or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(zoomSurfaceView.getWidth(),
                zoomSurfaceView.getHeight(),
                Bitmap.Config.ARGB_8888);

        // A dedicated thread receives the PixelCopy callback, so encoding and file writing stay
        // off the main thread. Every branch of the callback ends by quitting the thread.
        HandlerThread handlerThread = new HandlerThread("PixelCopier");
        handlerThread.start();
        // The listener callbacks below run on this PixelCopier thread, not on the main thread.
        PixelCopy.request(zoomSurfaceView, bitmap, (copyResult) -> {
            if (copyResult == PixelCopy.SUCCESS) {
                try {
                    // Время камеры
                    Calendar cal = Calendar.getInstance(Utils.getCameraTimeZone(cameraInfo.getDevcode()));
                    Date date = cal.getTime();

                    // The name reads like "<camera>_screenshot_saved_<d>-<full
                    // month>_<HH>-<mm>.jpg", with the month in the default locale and the time in
                    // the camera's zone. Separators in the camera name become underscores so the
                    // name can't form subdirectories.
                    SimpleDateFormat formatter = new SimpleDateFormat("d-MMMM_HH-mm", Locale.getDefault());
                    formatter.setTimeZone(cal.getTimeZone());
                    String fileName = String.format("%s_screenshot_saved_%s.jpg",cameraInfo.getName().replace(File.separatorChar, '_'), formatter.format(date));

                    File dirCacheSavePicture = new File(String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)));

                    File pictureCache = new File(dirCacheSavePicture,fileName);

                    // Try-with-resources closes the stream even when writing fails. Any exception
                    // here, including from insertImage, ends in onFailSaveScreenshot.
                    try (OutputStream fos = new FileOutputStream(pictureCache)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                        fos.flush();
                    }

                    // The saved file is registered with the media store by its path, with the file
                    // name as both title and description.
                    MediaStore.Images.Media.insertImage(SYTATORApplication.getAppContext().getContentResolver(),
                            pictureCache.getAbsolutePath(), pictureCache.getName(), pictureCache.getName());

                    listener.onSuccessSaveScreenshot();

                } catch (Exception e) {
                    Log.e("CustomPlayerView","Error saveScreenShot",e);
                    listener.onFailSaveScreenshot();
                }
            } else {
                listener.onFailSaveScreenshot();
            }
            handlerThread.quitSafely();
        },new Handler(handlerThread.getLooper()));
    }

    public void clearVideoSurface() {
        clearSurface(zoomSurfaceView.getSurface());
    }

    /**
     * A missing or released surface is left alone.
     */
    private void clearSurface(Surface surface) {
        if (surface == null || !surface.isValid()) {
            return;
        }
        // The clear runs on the main thread 500 ms after this call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EGL10 egl = (EGL10) EGLContext.getEGL();
                EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                egl.eglInitialize(display, null);
                // RGBA 8-8-8-8 and ES 2 renderability are requested, and the list is terminated by
                // EGL_NONE.
                int[] configAttribs = {
                        EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE, 0, EGL10.EGL_NONE};

                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                // Only the first matching config is asked for and used.
                egl.eglChooseConfig(display, configAttribs, configs, configs.length, numConfigs);
                EGLConfig eglConfig = configs[0];
                EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT,
                        new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});

                EGLSurface eglSurface = egl.eglCreateWindowSurface(display, eglConfig, surface,
                        new int[] {EGL10.EGL_NONE});
                // The context must be current on this thread before GL calls act on the window
                // surface.
                egl.eglMakeCurrent(display, eglSurface, eglSurface, context);

                // Opaque black is cleared and then swapped onto the screen, replacing the last
                // video frame.
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                egl.eglSwapBuffers(display, eglSurface);
                // Teardown releases the EGL surface before unbinding and destroying the context,
                // then terminates the display, so EGL no longer holds the Surface and the player
                // can render to it again.
                egl.eglDestroySurface(display, eglSurface);
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroyContext(display, context);
                egl.eglTerminate(display);
            }
        },500);
    }

}
