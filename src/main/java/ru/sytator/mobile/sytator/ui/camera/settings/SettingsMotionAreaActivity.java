/*
 * Lets the user mark which cells of a camera's motion-detection grid are active, over a preview
 * image of that camera. On start it reads the camera address and preview image from the intent and
 * sizes the scroll containers and the MotionAreaView to the screen. It then asks the camera for
 * its MotionDetect config, whose Region lines fill the shared region array that is handed to the
 * view. Select and unselect buttons switch the view's mode. Save sends the view's 18 row values
 * back to the camera and returns to MainActivity on success. Back and the back arrow ask for
 * confirmation before leaving.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.CustomHScrollView;
import ru.sytator.mobile.sytator.custom.CustomScrollView;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.custom.MotionAreaView;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class SettingsMotionAreaActivity extends AppCompatActivity {

    /**
     * Grid height: row takes this value, so it sets both the row count given to the view and the
     * length of region, which holds one long per row.
     */
    private static final int ROW18 = 18;
    /**
     * Passed to setRowAndCol as the second grid dimension, next to row.
     */
    private static final int LINE = 22;

    private final int row = ROW18;

    private String cameraUrl;
    private String cameraPreviewImage;

    private int screenWidth;
    private int screenHeight;

    private TextView selectBtn;
    private TextView unselectBtn;

    private MotionAreaView motionAreaView;
    private CustomScrollView customScrollView;
    private CustomHScrollView customHScrollView;

    private final PreferencesController prefController = PreferencesController.getInstance();

    /**
     * Region values read from the camera. Indexes that parseMotionConfig never matches stay 0, and
     * its length is the size check in setAreaMotion.
     */
    private final long[] region = new long[row];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // установим полноэкранный режим
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_motion_area);

        // Either extra may be null; a null camera_url skips the config request in
        // getCameraMotionSection.
        cameraUrl = getIntent().getStringExtra("camera_url");
        cameraPreviewImage = getIntent().getStringExtra("camera_image");

        // Screen size in pixels, used to give each scroll container and the grid view the full
        // screen size.
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        viewInit();
        // The request starts only after viewInit, so motionAreaView is already set when
        // parseMotionConfig checks it.
        getCameraMotionSection(cameraUrl);
    }

    private void viewInit() {
        ImageView backArrow = findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(v -> showExitDialog());
        RelativeLayout overlay = findViewById(R.id.overlay_layout);
        Button continueBtn = findViewById(R.id.continue_button);
        continueBtn.setOnClickListener(v -> overlay.setVisibility(View.GONE));

        customScrollView = findViewById(R.id.motion_vScroll);
        customScrollView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));

        customHScrollView = findViewById(R.id.motion_hScroll);
        customHScrollView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));

        LinearLayout motionAreaParent = findViewById(R.id.motion_area_parent);
        motionAreaParent.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight));

        motionAreaView = findViewById(R.id.motion_areaView);
        motionAreaView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenHeight));
        // The view receives both scroll containers, whose scrolling the mode buttons switch off.
        motionAreaView.setScrollView(customScrollView, customHScrollView);
        motionAreaView.setRowAndCol(row, LINE);

        selectBtn = findViewById(R.id.select_btn);
        // Mode 0. Scrolling is disabled in both directions, and the two buttons swap dark and gray
        // styles so the active mode's button is the dark one.
        selectBtn.setOnClickListener(v -> {
            motionAreaView.setMode(0);
            customScrollView.setScrollEnable(false);
            customHScrollView.setScrollEnable(false);

            selectBtn.setBackground(ContextCompat.getDrawable(
                    SYTATORApplication.getAppContext(), R.drawable.button_dark_round_stroke_n_fill));
            selectBtn.setTextColor(ContextCompat.getColor(
                    SYTATORApplication.getAppContext(), R.color.white));

            unselectBtn.setBackground(ContextCompat.getDrawable(
                    SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke_n_fill));
            unselectBtn.setTextColor(ContextCompat.getColor(
                    SYTATORApplication.getAppContext(), R.color.background));
        });

        // Mirror of the select button with mode 1. It is assigned after the select listener is
        // set, which works because that listener only reads unselectBtn when clicked.
        unselectBtn = findViewById(R.id.unselect_btn);
        unselectBtn.setOnClickListener(v -> {
            motionAreaView.setMode(1);
            customScrollView.setScrollEnable(false);
            customHScrollView.setScrollEnable(false);

            unselectBtn.setBackground(ContextCompat.getDrawable(
                    SYTATORApplication.getAppContext(), R.drawable.button_dark_round_stroke_n_fill));
            unselectBtn.setTextColor(ContextCompat.getColor(
                    SYTATORApplication.getAppContext(), R.color.white));

            selectBtn.setBackground(ContextCompat.getDrawable(
                    SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke_n_fill));
            selectBtn.setTextColor(ContextCompat.getColor(
                    SYTATORApplication.getAppContext(), R.color.background));

        });

        TextView save = findViewById(R.id.save);
        // Nothing is sent if getAreas returns null, and setAreaMotion also drops arrays whose
        // length differs from region.
        save.setOnClickListener(v -> {
            if (motionAreaView != null) {
                long[] area = motionAreaView.getAreas();
                if (area != null)
                    setAreaMotion(area);
            }
        });

        ImageView cameraPreview = findViewById(R.id.camera_preview_image);
        Picasso.get().load(cameraPreviewImage).into(cameraPreview);
        // Runs the unselect listener now so the screen opens in mode 1 with that button styled as
        // active.
        unselectBtn.performClick();
    }

    private void getCameraMotionSection(String url) {
        // Nothing is requested for demo users or without a camera URL, so region stays all zero
        // and setAreas is never called. Request failures are ignored, leaving the grid untouched.
        if (url != null && !MobileRetrofitService.getInstance().isDemo()) {
            CameraControlRetrofitService.getApi(url)
                    .requestGetConfigByName("MotionDetect")
                    .enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.isSuccessful()) {
                                parseMotionConfig(response.body());
                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {

                        }
                    });
        }
    }

    /**
     * Picks up Region entries only in order: Region[1] is looked for only after Region[0] has
     * matched, so an entry that comes out of order is skipped. The value is everything after the
     * first '='; for example, a line ending in Region[0]=15 stores 15 in region[0] and moves index
     * to 1.
     */
    private void parseMotionConfig(String params) {
        BufferedReader reader = new BufferedReader(new StringReader(params));
        int index = 0;
        try {
            // The loop actually ends on the null check below, when readLine reaches the end of the
            // text.
            while (reader.ready()) {
                String line = reader.readLine();
                if (line == null)
                    break;
                if (line.contains(String.format(Locale.getDefault(),
                        "table.MotionDetect[0].MotionDetectWindow[0].Region[%d]=", index))) {
                    region[index++] = Long.parseLong(line.substring(line.indexOf("=") + 1));
                }
            }
            reader.close();
            // The field array itself is passed, so the view sees the values just parsed.
            if (motionAreaView != null)
                motionAreaView.setAreas(region);
        } catch (IOException e) {
            Log.e("SettingsMotionArea", "Error parseMotionConfig", e);
        }
    }

    private void setAreaMotion(long[] area) {

        // Guards the 18 fixed indexes read below.
        if (area.length != region.length)
            return;

        // Demo users get a toast and nothing is sent.
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(this, R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            return;
        }

        MetricaManager.getInstance().sendEvent("Cam.Settings.MotionDetect.Window.Changed");

        // Each row value goes as its own argument, area[0] through area[17].
        CameraControlRetrofitService.getApi(cameraUrl)
                .setCameraMotionArea(area[0], area[1], area[2] ,area[3], area[4], area[5], area[6], area[7], area[8], area[9], area[10], area[11], area[12], area[13], area[14], area[15], area[16], area[17])
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // A refusal (non-2xx) is not a save.
                        if (!response.isSuccessful()) return;
                        // On a 2xx reply the screen hands over to MainActivity, and the toast uses
                        // the application context because this activity is finishing.
                        doneSuccess();
                        Toast.makeText(SYTATORApplication.getAppContext(), "Зона детекции успешно сохранена", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // On a transport failure only a toast is shown, and the screen stays open
                        // so the user can save again.
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка. " + "Не удалось сохранить зону детекции.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void doneSuccess() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and drops the activities above it in
        // the task; finish closes this screen either way.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the confirmation dialog instead of closing at once.
        showExitDialog();
    }

    private void showExitDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.BaseDialogStyle);
        View dialogLayout = View.inflate(this, R.layout.before_exit_alert_dialog, null);
        builder.setCustomTitle(dialogLayout);

        final AlertDialog dialog = builder.create();
        // Exit closes the screen without saving; Cancel only dismisses the dialog and keeps the
        // edits.
        dialogLayout.findViewById(R.id.dlg_btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.dismiss();
            }
        });

        dialogLayout.findViewById(R.id.dlg_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
