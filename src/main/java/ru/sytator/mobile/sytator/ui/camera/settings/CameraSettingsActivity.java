/*
 * Hosts the camera settings screens in one fragment container, starting with the menu fragment and
 * handing it the camera from the "camera_info" extra. The menu is added to the back stack, so the
 * first back press on it pops it and empties the stack. Every back press resets the camera and
 * active-day caches, and once the stack is empty CameraActivity is reopened with the same camera.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.main.ActiveDaysManager;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;

public class CameraSettingsActivity extends AppCompatActivity {

    private CameraInfo cameraInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_settings);

        initToolbar();

        // Stays empty when the intent has no "camera_info" extra.
        Bundle bundle = new Bundle();
        if (getIntent().hasExtra("camera_info")) {
            cameraInfo = getIntent().getParcelableExtra("camera_info");
            bundle.putParcelable("camera_info", cameraInfo);
        }

        // Only on a fresh start; after recreation the fragment manager restores the fragments
        // already present.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.camera_settings_fragment_container_view, CameraSettingsItemsFragment.class, bundle)
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView textView = findViewById(R.id.toolbar_title);
        textView.setSelected(true);
        textView.setText(R.string.camera_settings_text);
        ImageView arrowBack = findViewById(R.id.toolbar_back_arrow);
        arrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setSupportActionBar(toolbar);
    }

    private void refreshCameraActivityAfterChangeSettings() {
        // Example: from the menu alone, back pops its entry, the count becomes 0 and
        // CameraActivity is started; from a sub-page the count stays above 0 and nothing is
        // started.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("camera_info", cameraInfo);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the pop on every back press, including ones that only leave a sub-page.
        CamerasRepository.getInstance().resetCashTime();
        ActiveDaysManager.Companion.getInstance().resetCacheTime();
        refreshCameraActivityAfterChangeSettings();
    }
}
