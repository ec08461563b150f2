/*
 * Screen for choosing one of five sound-detection thresholds (50 to 90 dB in steps of 10) for a
 * camera, and for sending the choice to that camera over Retrofit. The starting level and the
 * camera address come from the launching intent. onResume redraws the screen from sensitiveValue.
 * Each tap redraws the check icons, updates the dB caption, its colour and its label, then sends
 * the level. sensitiveValue is the state these steps share.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class SoundDetectionSensitiveActivity extends AppCompatActivity {

    /**
     * Level used when the intent has no "sensitive_value" extra, and the level the screen falls
     * back to for demo accounts.
     */
    private static final int DEFAULT_SOUND_SENSITIVE = 50;
    private ImageView firstSense;
    private ImageView secondSense;
    private ImageView thirdSense;
    private ImageView fourSense;
    private ImageView fiveSense;
    private Drawable checkGreenDrawable;
    private Drawable checkLimeDrawable;
    private Drawable checkYellowDrawable;
    private Drawable checkOrangeDrawable;
    private Drawable checkRedDrawable;
    private Drawable uncheckDrawable;
    /**
     * Currently chosen level in dB. Only 50, 60, 70, 80 and 90 map to an icon. Any other value
     * from the intent leaves all five icons unchecked.
     */
    private int sensitiveValue;
    private TextView currentVolumeText;
    private TextView sensitiveText;
    private ProgressBar progressBar;
    /**
     * Base address for the camera API. When it is null or empty, taps still update the screen, but
     * nothing is sent to the camera.
     */
    private String cameraUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_detect_sensitive);
        // Extras are read before viewInit runs. The views are drawn from them only later, in
        // onResume.
        sensitiveValue = getIntent().getIntExtra("sensitive_value", DEFAULT_SOUND_SENSITIVE);
        cameraUrl = getIntent().getStringExtra("url");
        toolbarInit();
        viewInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume always runs after onCreate, so viewInit has already assigned the icon fields
        // that selectSensitive uses. Example: an intent value of 70 marks the third icon yellow
        // and shows "70 дБ".
        selectSensitive(sensitiveValue);
        setVolumeText(sensitiveValue);
    }

    private void toolbarInit() {
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setSelected(true);
        toolbarTitle.setText(R.string.settings_volume_text);

        ImageView toolbarBackArrow = findViewById(R.id.toolbar_back_arrow);
        toolbarBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar arrow behaves like the system back action.
                onBackPressed();
            }
        });
    }

    private void viewInit() {
        progressBar = findViewById(R.id.progress_bar_audio_sensitive);
        // Each drawable is loaded once from the application context and reused for every redraw.
        // uncheckDrawable is shared by all five icons.
        uncheckDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_unchecked_circle);

        checkGreenDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_green_stroke);
        checkLimeDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_lime_stroke);
        checkYellowDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_yellow_stroke);
        checkOrangeDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_orange_stroke);
        checkRedDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_red_stroke);

        currentVolumeText = findViewById(R.id.current_db);
        sensitiveText = findViewById(R.id.sensitive_desc);

        firstSense = findViewById(R.id.sense_one);
        // Each icon passes a fixed level. The icons are redrawn and the caption is updated before
        // the request, so the screen changes even if the request later fails.
        firstSense.setOnClickListener(view -> {
            selectSensitive(50);
            setVolumeText(50);
            setSensitiveOnCamera(50);
        });

        secondSense = findViewById(R.id.sense_two);
        secondSense.setOnClickListener(view -> {
            selectSensitive(60);
            setVolumeText(60);
            setSensitiveOnCamera(60);
        });

        thirdSense = findViewById(R.id.sense_three);
        thirdSense.setOnClickListener(view -> {
            selectSensitive(70);
            setVolumeText(70);
            setSensitiveOnCamera(70);
        });

        fourSense = findViewById(R.id.sense_four);
        fourSense.setOnClickListener(view -> {
            selectSensitive(80);
            setVolumeText(80);
            setSensitiveOnCamera(80);
        });

        fiveSense = findViewById(R.id.sense_five);
        fiveSense.setOnClickListener(view -> {
            selectSensitive(90);
            setVolumeText(90);
            setSensitiveOnCamera(90);
        });
    }

    /**
     * Clears all five icons, so that selectSensitive leaves at most one marked.
     */
    private void uncheckAll() {
        firstSense.setImageDrawable(uncheckDrawable);
        secondSense.setImageDrawable(uncheckDrawable);
        thirdSense.setImageDrawable(uncheckDrawable);
        fourSense.setImageDrawable(uncheckDrawable);
        fiveSense.setImageDrawable(uncheckDrawable);
    }

    /**
     * sensitiveValue is stored even when no case matches. In that case every icon stays unchecked,
     * because uncheckAll already ran.
     */
    private void selectSensitive(int level) {
        uncheckAll();
        sensitiveValue = level;
        switch (sensitiveValue) {
            case 50:
                firstSense.setImageDrawable(checkGreenDrawable);
                break;
            case 60:
                secondSense.setImageDrawable(checkLimeDrawable);
                break;
            case 70:
                thirdSense.setImageDrawable(checkYellowDrawable);
                break;
            case 80:
                fourSense.setImageDrawable(checkOrangeDrawable);
                break;
            case 90:
                fiveSense.setImageDrawable(checkRedDrawable);
                break;
        }
    }

    private void setVolumeText(int volume) {
        if (currentVolumeText != null) {
            // The dB number is shown for any value. Colour and label change only for the five
            // listed levels. For example, 55 would show "55 дБ" but keep the previous colour and
            // label.
            currentVolumeText.setText(String.format(Locale.getDefault(), "%d дБ", volume));
        }
        // Each level gets its own colour and label, in the same green-to-red order as the check
        // icons in selectSensitive.
        switch (volume) {
            case 50:
                if (currentVolumeText != null) {
                    currentVolumeText.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.sensitive_green));
                }
                if (sensitiveText != null) {
                    sensitiveText.setText("Обычная речь");
                }
                break;
            case 60:
                if (currentVolumeText != null) {
                    currentVolumeText.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.sensitive_lime));
                }
                if (sensitiveText != null) {
                    sensitiveText.setText("Громкая речь");
                }
                break;
            case 70:
                if (currentVolumeText != null) {
                    currentVolumeText.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.sensitive_yellow));
                }
                if (sensitiveText != null) {
                    sensitiveText.setText("Раздражающая громкость");
                }
                break;
            case 80:
                if (currentVolumeText != null) {
                    currentVolumeText.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.sensitive_orange));
                }
                if (sensitiveText != null) {
                    sensitiveText.setText("Опасная громкость");
                }
                break;
            case 90:
                if (currentVolumeText != null) {
                    currentVolumeText.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.sensitive_red));
                }
                if (sensitiveText != null) {
                    sensitiveText.setText("Очень опасная громкость");
                }
                break;
        }
    }

    private void setSensitiveOnCamera(int newSensitive) {
        // Without an address there is no request, no progress bar and no message. The new level
        // stays on screen.
        if (cameraUrl != null && !cameraUrl.isEmpty()) {
            // Demo accounts get an access-denied toast, and the screen is reset to 50 dB instead
            // of the tapped level. Nothing is sent to the camera.
            if (MobileRetrofitService.getInstance().isDemo()) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
                selectSensitive(DEFAULT_SOUND_SENSITIVE);
                setVolumeText(DEFAULT_SOUND_SENSITIVE);
                sensitiveValue = DEFAULT_SOUND_SENSITIVE;
                return;
            }
            // The analytics event is logged before the request starts, whatever its outcome.
            MetricaManager.getInstance().sendEvent("Cam.Settings.SoundDetect.ClickSaveSensitive");
            // The bar stays visible until one of the two callbacks hides it.
            progressBar.setVisibility(View.VISIBLE);
            // enqueue runs the request asynchronously. On Android, Retrofit delivers the callbacks
            // on the main thread, so they can touch views directly. A new request is built from
            // cameraUrl on every tap.
            CameraControlRetrofitService.getApi(cameraUrl).setAudioSensitive(newSensitive).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    progressBar.setVisibility(View.GONE);
                    // isSuccessful is true only for HTTP 2xx codes. The String body is not read.
                    if (response.isSuccessful()) {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Новое состояние чувствительности установлено.", Toast.LENGTH_SHORT).show();
                        MetricaManager.getInstance().sendEvent("Cam.Settings.SoundDetect.SaveSensitiveSuccess");
                    } else {
                        // A non-2xx reply shows the error toast, but the on-screen selection is
                        // not reverted to the previous level.
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние чувствительности.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Network errors and response conversion errors both end here. They show the
                    // same message as a non-2xx reply, and no analytics event is logged.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние чувствительности.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
