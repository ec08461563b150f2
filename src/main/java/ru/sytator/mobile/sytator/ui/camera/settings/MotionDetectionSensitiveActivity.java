/*
 * Lets the user pick a motion-detection sensitivity level from 1 to 5 and sends the chosen level
 * to a camera. The starting level and the camera address come from the intent extras
 * "sensitive_value" and "url". Every tap redraws the five indicator icons first, then tries the
 * network write. Demo users are forced back to level 3. The result of the write is reported only
 * through a toast and the progress bar, and the on-screen selection stays as tapped whether the
 * request succeeds or fails.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class MotionDetectionSensitiveActivity extends AppCompatActivity {

    /**
     * Used when the intent carries no "sensitive_value", and as the level forced back in demo
     * mode.
     */
    private static final int DEFAULT_MOTION_SENSITIVE = 3;

    private ProgressBar progressBar;

    /**
     * One indicator per level, from 1 to 5 in field order.
     */
    private ImageView firstSense, secondSense, thirdSense, fourSense, fiveSense;

    /**
     * One shared unchecked icon, plus one colored check icon per level, running from green for 1
     * to red for 5.
     */
    private Drawable uncheckDrawable, checkGreenDrawable, checkLimeDrawable, checkYellowDrawable, checkOrangeDrawable, checkRedDrawable;

    /**
     * The level currently shown. It starts from the intent, each selectSensitive call overwrites
     * it, and onResume re-applies it so the icons match after the activity returns to the
     * foreground.
     */
    private int sensitiveValue;
    /**
     * A null or empty address turns off network writes, but taps still change the icons.
     */
    private String cameraUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_detect_sensitive);
        // No range check is made, so a value outside 1 to 5 is stored but leaves every indicator
        // unchecked.
        this.sensitiveValue = getIntent().getIntExtra("sensitive_value", DEFAULT_MOTION_SENSITIVE);
        this.cameraUrl = getIntent().getStringExtra("url");

        toolbarInit();
        viewInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drawing the selection here rather than in onCreate means it runs after viewInit has
        // bound the views, and again on every return to the foreground.
        selectSensitive(sensitiveValue);
    }

    private void toolbarInit() {
        TextView title = findViewById(R.id.toolbar_title);
        title.setSelected(true);
        title.setText(R.string.detection_sensitive_text);

        ImageView imageView = findViewById(R.id.toolbar_back_arrow);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void viewInit() {
        progressBar = findViewById(R.id.progress_bar_motion_sensitive);

        // The drawables are loaded once with the application context and reused; uncheckAll
        // assigns the same uncheckDrawable instance to all five views.
        uncheckDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_unchecked_circle);
        checkGreenDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_green_stroke);
        checkLimeDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_lime_stroke);
        checkYellowDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_yellow_stroke);
        checkOrangeDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_orange_stroke);
        checkRedDrawable = ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_check_red_stroke);

        firstSense = findViewById(R.id.sense_one);
        // Each listener redraws before sending, and that order matters: the demo branch in
        // setSensitiveOnCamera must run after this redraw to override the selection back to 3.
        firstSense.setOnClickListener(v ->  {
            selectSensitive(1);
            setSensitiveOnCamera(1);
        });
        secondSense = findViewById(R.id.sense_two);
        secondSense.setOnClickListener(v ->  {
            selectSensitive(2);
            setSensitiveOnCamera(2);
        });
        thirdSense = findViewById(R.id.sense_three);
        thirdSense.setOnClickListener(v ->  {
            selectSensitive(3);
            setSensitiveOnCamera(3);
        });
        fourSense = findViewById(R.id.sense_four);
        fourSense.setOnClickListener(v ->  {
            selectSensitive(4);
            setSensitiveOnCamera(4);
        });
        fiveSense = findViewById(R.id.sense_five);
        fiveSense.setOnClickListener(v ->  {
            selectSensitive(5);
            setSensitiveOnCamera(5);
        });
    }

    private void uncheckAll() {
        firstSense.setImageDrawable(uncheckDrawable);
        secondSense.setImageDrawable(uncheckDrawable);
        thirdSense.setImageDrawable(uncheckDrawable);
        fourSense.setImageDrawable(uncheckDrawable);
        fiveSense.setImageDrawable(uncheckDrawable);
    }

    private void selectSensitive(int value) {
        // All five are cleared first so that at most one shows a check. For example, value 4
        // clears all, stores 4, then gives fourSense the orange icon.
        uncheckAll();
        sensitiveValue = value;
        switch (value) {
            case 1: firstSense.setImageDrawable(checkGreenDrawable); break;
            case 2: secondSense.setImageDrawable(checkLimeDrawable); break;
            case 3: thirdSense.setImageDrawable(checkYellowDrawable); break;
            case 4: fourSense.setImageDrawable(checkOrangeDrawable); break;
            case 5: fiveSense.setImageDrawable(checkRedDrawable); break;
            default: break;
        }
    }

    private void setSensitiveOnCamera(int value) {
        // Without an address nothing is sent and no toast appears.
        if (cameraUrl == null || cameraUrl.isEmpty()) return;

        // Demo users get a toast, and the tapped selection is replaced by the default level
        // without any request.
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(SYTATORApplication.getAppContext(),
                    R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            selectSensitive(DEFAULT_MOTION_SENSITIVE);
            sensitiveValue = DEFAULT_MOTION_SENSITIVE;
            return;
        }

        // The event is sent before the request, so it counts attempts whatever their outcome.
        MetricaManager.getInstance().sendEvent("Cam.Settings.MotionDetect.ClickSaveSensitive");

        progressBar.setVisibility(View.VISIBLE);

        // Retrofit's enqueue runs the call in the background and, on Android, delivers the
        // callbacks on the main thread, so views can be touched directly inside them.
        CameraControlRetrofitService.getApi(cameraUrl).setMotionSensitive(value).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                progressBar.setVisibility(View.GONE);
                // Only a 2xx response counts as success and logs the success event; any other
                // status shows the error toast.
                if (response.isSuccessful()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Новое состояние чувствительности установлено.", Toast.LENGTH_SHORT).show();
                    MetricaManager.getInstance().sendEvent("Cam.Settings.MotionDetect.SaveSensitiveSuccess");
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние чувствительности.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Network or conversion failures show the same message as a non-2xx status.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. Не удалось установить новое состояние чувствительности.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
