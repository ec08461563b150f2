/*
 * Collects a serial number and a security code and asks the server, through
 * MobileRetrofitService.checkCameraSerial, whether that camera can be added. On success it passes
 * the pair and the returned model data to AddCameraActivity, then closes itself. A server error is
 * read as JSON: code 400 shows the server's own message in a dialog, and any other code or an
 * unreadable body shows a generic message. Leaving the screen by the arrow or the back key goes
 * through a confirmation dialog instead of closing at once.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * Класс, отвечающий за экран установки камеры по серийному номеру
 */
public class ActivitySerialAdd extends AppCompatActivity {
    /**
     * Bound in viewInit and read only when the button is clicked, so both are set before
     * onBtnClick can run.
     */
    private EditText serialNumberField;
    private EditText securityCodeField;

    /**
     * Value of the "code" field in an error body that makes the dialog show the server's "message"
     * text instead of the generic error string.
     */
    private static final int CAMERA_ALREADY_ADDED = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera_serial);
        // Binds the fields and listeners before any click can reach onBtnClick, which dereferences
        // both fields.
        viewInit();
    }

    private void viewInit() {
        TextView title = findViewById(R.id.toolbar_title);
        title.setSelected(true);
        title.setText(R.string.add_device_text);
        ImageView backArrow = findViewById(R.id.toolbar_back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the toolbar arrow through the overridden onBackPressed, so it also asks
                // for confirmation.
                onBackPressed();
            }
        });
        serialNumberField = findViewById(R.id.serial_field);
        securityCodeField = findViewById(R.id.sc_field);
        Button btnNext = findViewById(R.id.button_next);
        btnNext.setOnClickListener(this::onBtnClick);
    }

    /**
     * Both fields are read without trimming, so a field holding only spaces counts as filled in
     * and passes the empty check.
     */
    private void onBtnClick(View view) {
        String sn = serialNumberField.getText().toString();
        String sc = securityCodeField.getText().toString();

        if (sn.isEmpty() || sc.isEmpty()) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_empty_fields_text, Toast.LENGTH_SHORT).show();
        } else {
            // The callback captures sn and sc as they were at click time; both outcomes of the
            // check are handled inside it.
            MobileRetrofitService.OnMobileRestHandler.OnStringCallback callback = new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
                @Override
                public void onCallback(RestState state, String result) {
                    // States other than SUCCESS and ERROR match neither branch and leave the
                    // screen unchanged with no message.
                    if (state == RestState.SUCCESS) {
                        // The values checked are passed on, whatever the fields hold now. The keys
                        // "SN" and "SC" match the serialized names in NewlyAddedCameraDetails, which
                        // lets AddCameraActivity rebuild it with Gson.
                        JsonObject newlyAddedCameraDetailsJson = new JsonObject();
                        newlyAddedCameraDetailsJson.addProperty("SN", sn);
                        newlyAddedCameraDetailsJson.addProperty("SC", sc);
                        try {
                            JSONObject jsonObject = new JSONObject(result);

                            // optString gives an empty string when "model" is absent, so the next
                            // screen gets "" rather than null.
                            String modelName = jsonObject.optString("model");

                            // optInt gives 0 when the key is missing, and only a positive number
                            // counts as having a port. For example, 1 gives true, while 0 or a
                            // missing key gives false.
                            int hasEthernet = jsonObject.optInt("modelHasEthernetPort");
                            boolean modelHasEthernetPort = hasEthernet > 0;

                            Intent intent = new Intent(ActivitySerialAdd.this, AddCameraActivity.class);
                            intent.putExtra("data_start_add_new_camera", newlyAddedCameraDetailsJson.toString());
                            intent.putExtra("camera_model_name", modelName);
                            intent.putExtra("camera_has_ethernet", modelHasEthernetPort);
                            startActivity(intent);
                            // Finishing here keeps this screen out of the way once the wizard
                            // starts.
                            finish();
                        } catch (JSONException e) {
                            // A success body that is not valid JSON is only logged; the user stays
                            // on this screen with no message.
                            Log.e("ActivitySerialAdd", "Error onSuccess checkCameraSerial", e);
                        }
                    } else if (state == RestState.ERROR) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // getInt throws when "code" is absent, which lands in the catch below
                            // and shows the generic message.
                            int code = jsonObject.getInt("code");
                            // For example, {"code":400,"message":"…"} shows that message, while
                            // {"code":500} shows default_check_serial_cam_error.
                            if (code == CAMERA_ALREADY_ADDED) {
                                // getString throws when "message" is absent, which falls into the
                                // catch below and shows the generic text.
                                String message = jsonObject.getString("message");
                                cameraAlreadyAddedDialog(message);
                            } else {
                                cameraAlreadyAddedDialog(getString(R.string.default_check_serial_cam_error));
                            }
                        } catch (JSONException e) {
                            Log.e("ActivitySerialAdd", "Error onError checkCameraSerial", e);
                            cameraAlreadyAddedDialog(getString(R.string.default_check_serial_cam_error));
                        }
                    }
                }
            };

            // Only the serial number is sent for the check; the security code is just carried on
            // to the next screen.
            MobileRetrofitService
                    .getInstance()
                    .checkCameraSerial(sn, callback);
        }
    }

    /**
     * Shows a one-button dialog whose custom title layout holds both the message and the OK
     * button. Every error branch above uses it, not only the already-added case.
     */
    private void cameraAlreadyAddedDialog(String message) {
        AlertDialog.Builder cameraAlreadyAddedBuilder = new AlertDialog.Builder(this, R.style.BaseDialogStyle);
        View cameraAlreadyAddedView = View.inflate(this, R.layout.camera_already_added_dialog_view, null);
        cameraAlreadyAddedBuilder.setCustomTitle(cameraAlreadyAddedView);

        TextView cameraAlreadyAddedTitle = cameraAlreadyAddedView.findViewById(R.id.already_added_title);
        cameraAlreadyAddedTitle.setText(message);

        // The dialog is created before the OK listener is set, so the listener can dismiss that
        // same instance.
        AlertDialog cameraAlreadyAddedDialog = cameraAlreadyAddedBuilder.create();
        TextView okBtn = cameraAlreadyAddedView.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraAlreadyAddedDialog.dismiss();
            }
        });
        cameraAlreadyAddedDialog.show();
    }

    /**
     * Replaces the default back behaviour, since super is never called. Yes cancels with
     * RESULT_CANCELED and finishes, and No only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder interruptBuilder = new AlertDialog.Builder(this, R.style.BaseDialogStyle);
        View interruptDialogView = View.inflate(this, R.layout.interrupt_add_camera_alert_dialog, null);
        interruptBuilder.setCustomTitle(interruptDialogView);

        AlertDialog interruptDialog = interruptBuilder.create();
        TextView yesBtn = interruptDialogView.findViewById(R.id.yes_btn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                interruptDialog.dismiss();
            }
        });
        TextView noBtn = interruptDialogView.findViewById(R.id.no_btn);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interruptDialog.dismiss();
            }
        });
        interruptDialog.show();
    }

}
