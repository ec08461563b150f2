/*
 * QR scanner screen built on QrCodeActivity from the qrcodescanner library, with its own toolbar
 * and a button that opens ActivitySerialAdd for manual entry. Scanning itself is handled by the
 * base class. Back asks for confirmation before closing with RESULT_CANCELED.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.blikoon.qrcodescanner.QrCodeActivity;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

/**
 * Класс, отвечающий за добавление камеры по QR-коду
 */
public class CameraAddActivityQR extends QrCodeActivity {
    /**
     * Request code for starting this scanner for a result.
     */
    public final static int REQUEST_CODE_QR_SCAN = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        ImageView backArrow = findViewById(R.id.toolbar_back_arrow);
        // Toolbar views are optional here; each is used only when the layout provides it.
        if (backArrow != null) {
            backArrow.setOnClickListener(v -> {
                onBackPressed();
            });
        }
        TextView title = findViewById(R.id.toolbar_title);
        if (title != null) {
            title.setSelected(true);
            title.setText(R.string.add_device);
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        initView();
        Button serialButton = findViewById(R.id.serial_button);
        serialButton.setOnClickListener((v) -> {
            MetricaManager
                    .getInstance()
                    .sendEvent("AddCam.ScanQR.Manual");
            Intent serialAddIntent = new Intent(this, ActivitySerialAdd.class);
            // With FLAG_ACTIVITY_NO_HISTORY the serial screen is removed once the user leaves it,
            // so coming back from later screens returns here.
            serialAddIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(serialAddIntent);
        });
    }

    /**
     * Replaces the default back behaviour with a confirmation. Yes cancels and finishes, and No
     * only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder interruptBuilder = new AlertDialog.Builder(CameraAddActivityQR.this, R.style.BaseDialogStyle);
        View interruptDialogView = View.inflate(CameraAddActivityQR.this, R.layout.interrupt_add_camera_alert_dialog, null);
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
