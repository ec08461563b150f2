/*
 * Shows a live stream from one camera and lets the user change the camera's picture colour values
 * (brightness, contrast, saturation, hue, gamma), its day/night mode and its vertical flip. The
 * camera comes from the "camera_info" argument. onCreateView wires the tabs and seek bar, asks the
 * camera for its current "VideoColor" and "VideoInOptions" config, and then creates the player.
 * The config is returned as key=value text lines, which are parsed into the stored colour values
 * and the tab highlights. onResume asks SytatorRetrofitService for the stream address and plays
 * it, and onStop closes the player. Each user change is sent at once as an asynchronous request,
 * with the shared bottom progress bar shown while it runs and a toast for the result; demo mode
 * blocks changes and resets the controls to their defaults.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.SytatorRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.players.GooglePlayer;
import ru.sytator.mobile.sytator.ui.main.players.OnChangePlayerStateListener;
import ru.sytator.mobile.sytator.ui.main.players.Player;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * cameraInfo is dereferenced in viewInit and onResume without a null check, so the fragment
 * expects the "camera_info" argument to be supplied.
 */
public class SettingsVideoSettingsFragment extends Fragment {

    /**
     * The three night tabs and the two orientation tabs each act as a single-choice group, shown
     * by background drawable; the five colour tabs pick which value the one seek bar edits.
     */
    private TextView nightDayTab, nightNightTab, nightAutoTab, orientationZeroTab,
            orientationFlipTab, brightTab, contrastTab, saturationTab, hueTab, gammaTab;

    /**
     * Created in setupMainPlayer, started in play(), and closed in onStop.
     */
    private Player mainPlayer;
    private FrameLayout playerLayout;

    /**
     * progressBarVideo covers the player until the listener reports onIsPlaying. bottomProgressBar
     * is shown for each camera request and hidden in both callback branches; two requests start
     * together at creation, so the first one to finish hides it.
     */
    private ProgressBar progressBarVideo, bottomProgressBar;
    /**
     * Shared by the five colour tabs; selectColorTab loads it from the matching current* field
     * whenever the tab changes.
     */
    private SeekBar videoColorSeeker;


    /**
     * getUrl is the base for every camera-control request, getDevcode identifies the stream, and
     * getPermissions gates live viewing in play().
     */
    private CameraInfo cameraInfo;
    /**
     * Neutral start for each colour value and the position the seek bar returns to in demo mode.
     */
    private static final int COLOR_SEEK_DEFAULT = 50;


    /**
     * Passed to requestToDayNightMode; parseVideoInOptions maps DayNightColor 0 to day, 1 to auto
     * and any other value to night.
     */
    private static final int NIGHT_MODE_DAY = 0;
    private static final int NIGHT_MODE_AUTO = 1;
    private static final int NIGHT_MODE_NIGHT = 2;

    /**
     * Passed to requestToFlipVertically; parseVideoInOptions treats any Flip value other than
     * "false" as flipped.
     */
    private static final boolean CAMERA_ORIENTATION_NORMAL = false;
    private static final boolean CAMERA_ORIENTATION_FLIP = true;

    /*Переменные для сохранения текущего значения ползунков цвета*/
    private COLOR_PARAMETER currentSelectedColorTab;
    /**
     * These start at COLOR_SEEK_DEFAULT (50) and are replaced by the camera's values and by
     * seeker edits. All five are sent in every color request.
     */
    private int currentBright = COLOR_SEEK_DEFAULT, currentContrast = COLOR_SEEK_DEFAULT,
            currentSaturation = COLOR_SEEK_DEFAULT, currentHue = COLOR_SEEK_DEFAULT,
            currentGamma = COLOR_SEEK_DEFAULT;

    /**
     * Views are bound in viewInit before its config requests start, so their callbacks have the
     * tabs and seek bar to update; the player is created afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_video_settings, container, false);

        Bundle args = getArguments();
        if (args != null) {
            // If the key is absent, cameraInfo stays null.
            cameraInfo = args.getParcelable("camera_info");
        }
        // Besides binding views, this starts the two asynchronous config requests.
        viewInit(rootView);

        initPlayer(rootView);
        return rootView;
    }

    /**
     * The stream is requested on every resume because onStop closes the player; returning to the
     * screen starts playback again on the same player object.
     */
    @Override
    public void onResume() {
        super.onResume();
        playLiveUrl(cameraInfo.getDevcode());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases playback while the fragment is not visible.
        if (mainPlayer != null) {
            mainPlayer.close();
        }
    }

    /**
     * Colour tabs and the seek bar are bound before selectColorTab(BRIGHT), which touches all five
     * tabs and the seeker. Night and orientation tabs are bound before the config requests,
     * because getCurrentVideoColorConfig may call setDefaultParameters at once, and that
     * highlights those tabs.
     */
    private void viewInit(View rootView) {
        bottomProgressBar = rootView.findViewById(R.id.bottom_progress_bar_video_settings); // Общий прогрессбар

        brightTab = rootView.findViewById(R.id.camera_video_settings_bright); // Таб: Яркость
        brightTab.setOnClickListener(v -> {
            selectColorTab(COLOR_PARAMETER.BRIGHT);
        });

        contrastTab = rootView.findViewById(R.id.camera_video_settings_contrast); // Таб: Контрастность
        contrastTab.setOnClickListener(v -> {
            selectColorTab(COLOR_PARAMETER.CONTRAST);
        });

        saturationTab = rootView.findViewById(R.id.camera_video_settings_saturation); // Таб: Насыщенность
        saturationTab.setOnClickListener(v -> {
            selectColorTab(COLOR_PARAMETER.SATURATION);
        });

        hueTab = rootView.findViewById(R.id.camera_video_settings_hue); //Таб: Оттенок
        hueTab.setOnClickListener(v -> {
            selectColorTab(COLOR_PARAMETER.HUE);
        });

        gammaTab = rootView.findViewById(R.id.camera_video_settings_gamma); // Таб :Гамма
        gammaTab.setOnClickListener(v -> {
            selectColorTab(COLOR_PARAMETER.GAMMA);
        });

        /* Действия для ползунка цветов видео*/
        videoColorSeeker = rootView.findViewById(R.id.camera_video_settings_seeker);
        // Only onStopTrackingTouch acts, so a drag sends one request when the finger lifts rather
        // than one per progress step.
        videoColorSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // In demo mode the value is not stored or sent; the seek bar snaps back to 50 and
                // the bright tab is selected.
                if (MobileRetrofitService.getInstance().isDemo()) {
                    setDefaultParameters();
                    Toast.makeText(getContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
                } else {
                    // Saves the new progress into the field of the selected tab, then sends all
                    // five values together.
                    prepareColorDataToSend(currentSelectedColorTab, seekBar.getProgress());
                }
            }
        });
        // Sets currentSelectedColorTab to a non-null tab before the seek listener or
        // parseCurrentVideoColorConfig can read it.
        selectColorTab(COLOR_PARAMETER.BRIGHT);

        nightAutoTab = rootView.findViewById(R.id.camera_video_settings_auto);
        // The tab is highlighted before the request, so the highlight stays even when the URL is
        // missing or the request fails; in demo mode the request method resets it to auto.
        nightAutoTab.setOnClickListener(v -> {
            selectNightModeTab(NIGHT_MODE_AUTO);
            changeDayNightOnCamera(NIGHT_MODE_AUTO);
        });

        nightDayTab = rootView.findViewById(R.id.camera_video_settings_day);
        nightDayTab.setOnClickListener(v -> {

            selectNightModeTab(NIGHT_MODE_DAY);
            changeDayNightOnCamera(NIGHT_MODE_DAY);
        });

        nightNightTab = rootView.findViewById(R.id.camera_video_settings_night);
        nightNightTab.setOnClickListener(v -> {
            selectNightModeTab(NIGHT_MODE_NIGHT);
            changeDayNightOnCamera(NIGHT_MODE_NIGHT);
        });

        orientationZeroTab = rootView.findViewById(R.id.camera_video_settings_zero);
        // Same pattern as the night tabs: highlight first, then send; demo mode resets the
        // highlight to the normal tab.
        orientationZeroTab.setOnClickListener(v -> {
            selectOrientationTab(CAMERA_ORIENTATION_NORMAL);
            changeRotationOnCamera(CAMERA_ORIENTATION_NORMAL);

        });

        orientationFlipTab = rootView.findViewById(R.id.camera_video_settings_flip);
        orientationFlipTab.setOnClickListener(v -> {
            selectOrientationTab(CAMERA_ORIENTATION_FLIP);
            changeRotationOnCamera(CAMERA_ORIENTATION_FLIP);
        });

        // Both requests return asynchronously; their callbacks update the stored values and
        // highlights once the camera answers.
        getCurrentVideoColorConfig(); //Получение настроек цвета видео с камеры
        getCurrentCameraVideoOptionConfig(); // Получение текущих настроек режима день/ночь + ориентация (flip)
    }

    /**
     * The video spinner stays visible until the player reports that it is playing.
     */
    private void initPlayer(View rootView) {
        playerLayout = rootView.findViewById(R.id.main_player_layout);
        progressBarVideo = rootView.findViewById(R.id.progress_bar_video_settings);
        progressBarVideo.setVisibility(View.VISIBLE);
        setupMainPlayer();
    }

    /**
     * Only onIsPlaying and onAlternativePlay act; the other events are ignored on this screen.
     */
    private final OnChangePlayerStateListener onChangePlayerStateListener = new OnChangePlayerStateListener() {

        @Override
        public void onIsPlaying() {
            progressBarVideo.setVisibility(View.GONE);
        }

        @Override
        public void onFailSaveScreenshot() {
        }

        @Override
        public void onSuccessSaveScreenshot() {
        }

        // Stores stream mode 1 for this camera, restarts the live stream, then after 2000 ms
        // stores 0 again, so 1 is in place only for about two seconds after the restart.
        @Override
        public void onAlternativePlay() {
            if (cameraInfo == null)
                return;

            PreferencesController.getInstance().saveVideoStreamModeForCamera(cameraInfo.getDevcode(), 1);
            //start Live after error
            playLiveUrl(cameraInfo.getDevcode());

            // The delayed reset is not cancelled if the fragment stops in the meantime; it still
            // writes 0 for the camera.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PreferencesController.getInstance().saveVideoStreamModeForCamera(cameraInfo.getDevcode(), 0);
                }
            }, 2000);
        }

        @Override
        public void playLive() {
        }

        @Override
        public void playArchive() {
        }

        @Override
        public void playComplete() {
        }

        @Override
        public void handleSkip(int sec, boolean reset) {
        }
    };


    /**
     * requireActivity throws if the fragment is not attached; it is called from onCreateView,
     * where it is attached. The player's view is added only if the layout was found.
     */
    private void setupMainPlayer() {
        mainPlayer = new GooglePlayer(requireActivity(), onChangePlayerStateListener);
        mainPlayer.removeDefaultStroke();

        if (playerLayout != null) {
            playerLayout.addView(mainPlayer.getView());
        }
    }

    /**
     * Resets only what is shown: bright tab, auto mode and normal orientation are highlighted and
     * the seeker set to 50. The current* fields are untouched, so switching colour tabs afterwards
     * shows the stored values again. setProgress runs after selectColorTab, overriding the value
     * it loaded.
     */
    private void setDefaultParameters() {
        selectColorTab(COLOR_PARAMETER.BRIGHT);
        selectNightModeTab(NIGHT_MODE_AUTO);
        selectOrientationTab(CAMERA_ORIENTATION_NORMAL);
        videoColorSeeker.setProgress(COLOR_SEEK_DEFAULT);
    }

    /**
     * Selects which current* field the seek bar reads and writes.
     */
    private enum COLOR_PARAMETER {
        BRIGHT,
        CONTRAST,
        SATURATION,
        HUE,
        GAMMA
    }

    /**
     * Clears every colour tab, then highlights one and loads its stored value into the seeker. A
     * programmatic setProgress reaches only the empty onProgressChanged, so switching tabs sends
     * nothing to the camera.
     */
    private void selectColorTab(COLOR_PARAMETER colorTab) {

        Drawable inactive = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.bg_gray_rounded);
        Drawable active = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.bg_white_rounded);
        currentSelectedColorTab = colorTab;
        /*Сброс всех цветовых таб в состояние non-active*/
        brightTab.setBackground(inactive);
        contrastTab.setBackground(inactive);
        saturationTab.setBackground(inactive);
        hueTab.setBackground(inactive);
        gammaTab.setBackground(inactive);
        switch (colorTab) {
            case BRIGHT:
                brightTab.setBackground(active);
                videoColorSeeker.setProgress(currentBright);
                break;
            case CONTRAST:
                contrastTab.setBackground(active);
                videoColorSeeker.setProgress(currentContrast);
                break;
            case SATURATION:
                saturationTab.setBackground(active);
                videoColorSeeker.setProgress(currentSaturation);
                break;
            case HUE:
                hueTab.setBackground(active);
                videoColorSeeker.setProgress(currentHue);
                break;
            case GAMMA:
                gammaTab.setBackground(active);
                videoColorSeeker.setProgress(currentGamma);
                break;
        }


    }

    /**
     * A mode outside the three constants leaves all three tabs inactive.
     */
    private void selectNightModeTab(int mode) {

        Drawable inactive = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.bg_gray_rounded);
        Drawable active = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.bg_white_rounded);

        nightAutoTab.setBackground(inactive);
        nightDayTab.setBackground(inactive);
        nightNightTab.setBackground(inactive);
        switch (mode) {
            case NIGHT_MODE_DAY:
                nightDayTab.setBackground(active);
                break;
            case NIGHT_MODE_AUTO:
                nightAutoTab.setBackground(active);
                break;
            case NIGHT_MODE_NIGHT:
                nightNightTab.setBackground(active);
        }
    }


    /**
     * true highlights the flip tab, false the normal one.
     */
    private void selectOrientationTab(boolean mode) {

        Drawable inactive = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.bg_gray_rounded);
        Drawable active = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.bg_white_rounded);

        orientationZeroTab.setBackground(inactive);
        orientationFlipTab.setBackground(inactive);

        if (mode)
            orientationFlipTab.setBackground(active);
        else
            orientationZeroTab.setBackground(active);


    }

    /**
     * Example: with the contrast tab selected and the thumb released at 70, currentContrast
     * becomes 70 and the request carries bright, 70, saturation, hue and gamma.
     */
    private void prepareColorDataToSend(COLOR_PARAMETER colorParameter, int value) {
        switch (colorParameter) {
            case BRIGHT:
                currentBright = value;
                break;
            case CONTRAST:
                currentContrast = value;
                break;
            case SATURATION:
                currentSaturation = value;
                break;
            case HUE:
                currentHue = value;
                break;
            case GAMMA:
                currentGamma = value;
                break;
        }
        sendNewVideoColorValue();
    }

    /**
     * A null or empty URL returns silently after the caller has already stored the new value
     * locally. The demo check is done by the seek listener, not here.
     */
    private void sendNewVideoColorValue() {
        if (cameraInfo.getUrl() != null) {
            if (cameraInfo.getUrl().isEmpty())
                return;
        } else return;

        final String url = cameraInfo.getUrl();

        bottomProgressBar.setVisibility(View.VISIBLE);


        // Toasts use the application context, so they can still appear if the fragment has gone by
        // the time the response arrives.
        CameraControlRetrofitService.getApi(url).requestToChangeVideoColor(
                currentBright, currentContrast, currentSaturation,
                currentHue, currentGamma
        ).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                bottomProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Настройки цвета сохранены", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось сохранить настройки цвета.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                bottomProgressBar.setVisibility(View.GONE);
                Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось сохранить настройки цвета.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The URL check comes before the demo check, so with no URL there is no demo toast and the tab
     * stays as clicked.
     */
    private void changeRotationOnCamera(boolean mode) {
        if (cameraInfo.getUrl() != null) {
            if (cameraInfo.getUrl().isEmpty())
                return;
        } else return;

        if (MobileRetrofitService.getInstance().isDemo()) {
            setDefaultParameters();
            Toast.makeText(getContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            return;
        }

        final String url = cameraInfo.getUrl();

        bottomProgressBar.setVisibility(View.VISIBLE);


        // A non-2xx response and a network failure show the same error toast.
        CameraControlRetrofitService.getApi(url).requestToFlipVertically(mode).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                bottomProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Настройки ориентации изображения сохранены", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось сохранить настройки ориентации изображения.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                bottomProgressBar.setVisibility(View.GONE);
                Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось сохранить настройки ориентации изображения.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * mode is one of the NIGHT_MODE constants and goes to the camera unchanged.
     */
    private void changeDayNightOnCamera(int mode) {
        if (cameraInfo.getUrl() != null) {
            if (cameraInfo.getUrl().isEmpty())
                return;
        } else return;

        if (MobileRetrofitService.getInstance().isDemo()) {
            setDefaultParameters();
            Toast.makeText(getContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            return;
        }

        final String url = cameraInfo.getUrl();

        bottomProgressBar.setVisibility(View.VISIBLE);


        CameraControlRetrofitService.getApi(url).requestToDayNightMode(mode).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                bottomProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Настройки ночного режима сохранены", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. " + "Не удалось сохранить настройки ночного режима.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                bottomProgressBar.setVisibility(View.GONE);
                Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. " + "Не удалось сохранить настройки ночного режима.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unlike the other requests, a missing URL or demo mode falls back to the default highlights
     * and seeker position. Only a successful response is parsed; an error or failure keeps the
     * starting values of 50.
     */
    private void getCurrentVideoColorConfig() {
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty()
                || MobileRetrofitService.getInstance().isDemo()) {
            setDefaultParameters();
            return;
        }

        final String url = cameraInfo.getUrl();
        bottomProgressBar.setVisibility(View.VISIBLE);

        // The camera answers with text lines, which parseCurrentVideoColorConfig reads.
        CameraControlRetrofitService.getApi(url).requestGetConfigByName("VideoColor").enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                bottomProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    parseCurrentVideoColorConfig(response.body());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                bottomProgressBar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Expects lines such as "table.VideoColor[0][0].Brightness=40": the text after the first '='
     * gives "40" and currentBright becomes 40. Only channel [0][0] keys match; a later matching
     * line overwrites an earlier one, and keys that never appear keep their previous value.
     */
    private void parseCurrentVideoColorConfig(String data) {
        BufferedReader reader = new BufferedReader(new StringReader(data));
        String line;

        // These locals shadow the fields; this. selects the fields when the parsed text is stored.
        String currentBright = null, currentContrast = null,
                currentSaturation = null, currentHue = null,
                currentGamma = null;

        try {
            // readLine returning null also ends the loop.
            while (reader.ready()) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.contains("table.VideoColor[0][0].Brightness=")) {
                    currentBright = line.substring(line.indexOf("=") + 1);
                } else if (line.contains("table.VideoColor[0][0].Contrast=")) {
                    currentContrast = line.substring(line.indexOf("=") + 1);
                } else if (line.contains("table.VideoColor[0][0].Saturation=")) {
                    currentSaturation = line.substring(line.indexOf("=") + 1);
                } else if (line.contains("table.VideoColor[0][0].Hue=")) {
                    currentHue = line.substring(line.indexOf("=") + 1);
                } else if (line.contains("table.VideoColor[0][0].Gamma=")) {
                    currentGamma = line.substring(line.indexOf("=") + 1);
                }
            }
            reader.close();

            // Each value is stored only when its key was found.
            if (currentBright != null) {
                this.currentBright = Integer.parseInt(currentBright);
            }
            if (currentContrast != null) {
                this.currentContrast = Integer.parseInt(currentContrast);
            }
            if (currentSaturation != null) {
                this.currentSaturation = Integer.parseInt(currentSaturation);
            }
            if (currentHue != null) {
                this.currentHue = Integer.parseInt(currentHue);
            }
            if (currentGamma != null) {
                this.currentGamma = Integer.parseInt(currentGamma);
            }
            // The seeker shows the camera's value of the selected tab
            selectColorTab(currentSelectedColorTab);

        } catch (IOException e) {
            Log.e("SettingsVideoSettings", "Error parseCurrentVideoColorConfig", e);
        }
    }


    /**
     * Here a missing URL or demo mode just returns; in those cases getCurrentVideoColorConfig has
     * already applied the default highlights.
     */
    private void getCurrentCameraVideoOptionConfig() {
        if (cameraInfo.getUrl() != null) {
            if (cameraInfo.getUrl().isEmpty())
                return;
        } else return;

        if (MobileRetrofitService.getInstance().isDemo()) {
            return;
        }

        final String url = cameraInfo.getUrl();
        bottomProgressBar.setVisibility(View.VISIBLE);

        // Only a successful response is parsed; otherwise the night and orientation tabs keep
        // their current highlight.
        CameraControlRetrofitService.getApi(url).requestGetConfigByName("VideoInOptions").enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                bottomProgressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    parseVideoInOptions(response.body());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                bottomProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Converts each value to an intermediate label, then to a tab. Example:
     * "table.VideoInOptions[0].Flip=true" is not "false", so it becomes "180" and
     * selectOrientationTab(true) highlights the flip tab. DayNightColor "0" maps to day, "1" to
     * auto and anything else to night. Only highlights change; no field stores these modes.
     */
    private void parseVideoInOptions(String data) {
        BufferedReader reader = new BufferedReader(new StringReader(data));
        String line;

        String currentDayNightColorMode = null, currentFlipMode = null;

        try {
            while (reader.ready()) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.contains("table.VideoInOptions[0].DayNightColor=")) {
                    String value = line.substring(line.indexOf("=") + 1);
                    if (value.equals("1")) {
                        currentDayNightColorMode = "Авто";
                    } else if (value.equals("0")) {
                        currentDayNightColorMode = "День";
                    } else {
                        currentDayNightColorMode = "Ночь";
                    }
                } else if (line.contains("table.VideoInOptions[0].Flip=")) {
                    String value = line.substring(line.indexOf("=") + 1);
                    if (value.equals("false")) {
                        currentFlipMode = "0";
                    } else {
                        currentFlipMode = "180";
                    }
                }
            }
            reader.close();

            // A key that was not in the response leaves its tab group unchanged.
            if (currentDayNightColorMode != null) {
                if (currentDayNightColorMode.equals("Авто"))
                    selectNightModeTab(NIGHT_MODE_AUTO);
                else if (currentDayNightColorMode.equals("День"))
                    selectNightModeTab(NIGHT_MODE_DAY);
                else selectNightModeTab(NIGHT_MODE_NIGHT);
            }

            if (currentFlipMode != null) {
                selectOrientationTab(!currentFlipMode.equals("0"));
            }

        } catch (IOException e) {
            Log.e("SettingsVideoSettings", "Error parseVideoInOptions", e);
        }
    }

    /**
     * On SUCCESS the played link is the returned base, a slash and the devcode, e.g. base "S" and
     * devcode "D" give "S/D". Any other status is ignored, so the video spinner stays visible.
     */
    private void playLiveUrl(String cameraDevCode) {
        final SytatorRetrofitService.SytatorServiceCallbacks.OnStreamUrl callback = (status, streamUrl) -> {

            switch (status) {
                case SUCCESS:
                    play(streamUrl + "/" + cameraDevCode);
                    break;
                default:
                    break;
            }
        };

        SytatorRetrofitService.getInstance()
                .getStreamUrl(cameraDevCode, true, callback);
    }

    /**
     * Playback is refused only when the permission map holds "live_watch" equal to "0"; a missing
     * map, a missing key or any other value allows it.
     */
    private void play(String link) {

        if (cameraInfo.getPermissions() != null) {
            if (cameraInfo.getPermissions().get("live_watch") != null) {
                if (Objects.equals(cameraInfo.getPermissions().get("live_watch"), "0")) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.not_have_online_permission, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        // An empty link shows a toast instead of starting the player.
        if (link == null || link.equals("")) {
            Toast.makeText(requireActivity(), "error: video link is empty", Toast.LENGTH_LONG).show();
        } else {
            mainPlayer.play(link, false);
        }
    }
}
