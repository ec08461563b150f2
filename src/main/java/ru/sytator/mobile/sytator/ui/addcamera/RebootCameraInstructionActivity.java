/*
 * Shows camera reboot instructions whose picture and hint depend on the camera type passed in the
 * launching intent. "Try again" closes this screen and returns to whichever screen started it,
 * while "Exit" discards the whole task and opens the main screen fresh.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.main.MainActivity;

public class RebootCameraInstructionActivity extends AppCompatActivity {

    public static final String CAMERA_TYPE_KEY = "CAMERA_TYPE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reboot_camera_instruction);

        toolbarInit();

        ImageView imageView = findViewById(R.id.reboot_camera_instruction_image_view);
        TextView textHint = findViewById(R.id.reboot_camera_text_hint);


        // A missing extra gives null, which fails the ETHERNET test and so gets the Wi-Fi image
        // and hint.
        CameraType cameraType = (CameraType)getIntent().getSerializableExtra(CAMERA_TYPE_KEY);

        // Only the Wi-Fi branch replaces the hint; for ETHERNET the text set in the layout stays.
        if(cameraType == CameraType.ETHERNET){
            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.street_camera_reboot_img));
        }else{
            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.home_camera_reboot_img));
            textHint.setText(R.string.hint_reboot_wifi_camera);
        }

        Button tryAgainBtn = findViewById(R.id.button_try_again);
        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button exitBtn = findViewById(R.id.button_exit);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RebootCameraInstructionActivity.this, MainActivity.class);
                // CLEAR_TASK only takes effect together with NEW_TASK; the pair removes every
                // activity in the current task, so MainActivity becomes its sole root and Back
                // cannot return into the add-camera flow.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                RebootCameraInstructionActivity.this.startActivity(intent);
                RebootCameraInstructionActivity.this.finish();
            }
        });
    }

    private void toolbarInit(){
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        // Selection is what lets a TextView set to marquee ellipsizing scroll a long title.
        toolbarTitle.setSelected(true);
        toolbarTitle.setText(R.string.app_name);

        ImageView backArrow = findViewById(R.id.toolbar_back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the toolbar arrow through the same path as the system Back key.
                onBackPressed();
            }
        });
    }

    public enum CameraType{
        ETHERNET,
        WIFI
    }
}
