/*
 * Shows the camera's firmware version and lets the user copy it. It relies on cameraInfo and the
 * other members it inherits. The version is fetched from the camera on every onResume. The
 * response body is split on '=', and the part after the first '=' is shown and kept for the copy
 * button. The overridden onFirmwareUpdated replaces the shown version, and
 * showUpdateFirmwareProcess swaps between the version row with its copy button and the
 * update-progress container.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class SettingsCameraFirmwareFragment extends BaseSettingsCameraFragment {

    private TextView firmwareView;
    private ProgressBar progressBar;
    private Button copyBtn;

    /**
     * These are shown alternately by showUpdateFirmwareProcess.
     */
    private LinearLayout updateFirmwareProcessContainer, firmwareContainer;

    /**
     * This is what the copy button puts on the clipboard. It stays null until a successful fetch
     * or an onFirmwareUpdated call sets it.
     */
    private String firmwareNumber;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_camera_firmware, container, false);
        viewInit(view);
        return view;
    }

    private void viewInit(View view) {
        firmwareView = view.findViewById(R.id.firmware);
        progressBar = view.findViewById(R.id.current_firmware_progress_bar);

        checkUpdateFirmware();

        updateFirmwareProcessContainer = view.findViewById(R.id.firmware_layout_update_firmware_process_container);

        firmwareContainer = view.findViewById(R.id.linearLayout_firmware);

        copyBtn = view.findViewById(R.id.copy_btn);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any version is known, a tap does nothing.
                if (firmwareNumber == null || firmwareNumber.isEmpty()) return;

                Context context = SYTATORApplication.getAppContext();

                // The lookup can return null, hence the guard below.
                ClipboardManager clipboard = ContextCompat.getSystemService(context, ClipboardManager.class);

                if (clipboard != null) {
                    // "camera_firmware" is only the clip's label; the copied text is the version.
                    ClipData clip = ClipData.newPlainText("camera_firmware", firmwareNumber);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The version is fetched again on every resume, so returning to this screen shows the
        // camera's current value.
        getCameraFirmwareSection();
    }

    @Override
    protected void onFirmwareUpdated(String firmwareVersion) {
        // The stored value is kept in step with the text so that the copy button copies the new
        // version.
        firmwareNumber = firmwareVersion;
        firmwareView.setText(firmwareVersion);
    }

    // Получить версию прошивки камеры
    private void getCameraFirmwareSection() {
        // Without a camera URL no request is made and the spinner is never shown.
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty())
            return;

        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        // For demo users the spinner and copy button are hidden and the version view keeps its
        // layout text.
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(SYTATORApplication.getAppContext(),
                    getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
            copyBtn.setVisibility(View.GONE);
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            return;
        }

        CameraControlRetrofitService.getApi(cameraInfo.getUrl()).requestGetFirmware().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    final String responseText = response.body();

                    if (responseText != null) {
                        // For example, "fw= X12 " splits into "fw" and " X12 ", and "X12" is
                        // shown. A body with no '=' gives one part, so nothing changes except the
                        // spinner hiding. With "a=b=c", only "b" is kept.
                        String[] arr = responseText.split("=");
                        if (firmwareView != null && arr.length > 1) {
                            firmwareNumber = arr[1].trim();
                            firmwareView.setVisibility(View.VISIBLE);
                            firmwareView.setText(firmwareNumber);
                        }
                    }
                } else {
                    // On a non-2xx status a message replaces the version text, but firmwareNumber
                    // keeps any earlier value, so the copy button still copies it.
                    if (firmwareView != null) {
                        firmwareView.setVisibility(View.VISIBLE);
                        firmwareView.setText("Не удалось получить прошивку камеры");
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Network failures are reported the same way as a non-2xx status.
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (firmwareView != null) {
                    firmwareView.setVisibility(View.VISIBLE);
                    firmwareView.setText("Не удалось получить прошивку камеры");
                }
            }
        });
    }

    @Override
    void showUpdateFirmwareProcess(boolean isEnabled) {
        // Only the version row and copy button are null-checked; updateFirmwareProcessContainer
        // must already be bound by viewInit when this runs.
        if (isEnabled) {
            updateFirmwareProcessContainer.setVisibility(View.VISIBLE);
            if (firmwareContainer != null && copyBtn != null) {
                firmwareContainer.setVisibility(View.GONE);
                copyBtn.setVisibility(View.GONE);
            }
        } else {
            updateFirmwareProcessContainer.setVisibility(View.GONE);
            if (firmwareContainer != null && copyBtn != null) {
                firmwareContainer.setVisibility(View.VISIBLE);
                copyBtn.setVisibility(View.VISIBLE);
            }
        }
    }
}
