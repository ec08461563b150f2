/*
 * Lets the user format a camera's SD card and switch its cloud sync on or off. Tapping either row
 * first asks the camera at its own URL for device info. The plain-text reply is scanned for the
 * first storage entry, and only a found entry lets the action go ahead. Formatting talks to the
 * camera using the stored path. Cloud sync goes through the mobile backend, keyed by devcode, and
 * its starting state is loaded when the view is built. The shared fields path and
 * isCloudSyncEnable carry results from one asynchronous callback to the next.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class SettingsSdMemoryCardFragment extends BaseSettingsCameraFragment {

    /**
     * Set only by parseSdCardInformation on a matching line, so it stays null until the first
     * successful device-info reply. It keeps its last value across taps, and sendRequestToFormat
     * sends nothing while it is null.
     */
    private String path;

    private TextView cloudSyncLabel;
    private LinearLayout updateFirmwareProcessContainer;
    private ProgressBar progressBar;

    /**
     * Last state the backend reported or accepted. It is false until getCloudSyncInfo replies. A
     * toggle request sends its negation, and the field changes only after a SUCCESS reply.
     */
    private boolean isCloudSyncEnable = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_sd_memory_card, container, false);
        viewInit(view);
        return view;
    }

    /**
     * The label is bound before getCloudSyncInfo runs, so a reply can update it. Both rows route
     * through getSdCardInformation, and their action strings must match the ones compared in its
     * onResponse.
     */
    private void viewInit(View view) {
        checkUpdateFirmware();
        progressBar = view.findViewById(R.id.bottom_progress_bar_sd_card);
        updateFirmwareProcessContainer = view.findViewById(R.id.sd_option_layout_update_firmware_process_container);
        RelativeLayout formatSdContainer = view.findViewById(R.id.format_sd_container);
        formatSdContainer.setOnClickListener((v) -> getSdCardInformation("formatSdCard"));

        cloudSyncLabel = view.findViewById(R.id.cloud_sync_label);
        getCloudSyncInfo();
        LinearLayout cloudContainer = view.findViewById(R.id.cloud_container);
        cloudContainer.setOnClickListener((v) -> getSdCardInformation("cloudSyncSdCard"));
    }

    /**
     * Demo users and cameras without a URL get a toast and no network call. Otherwise device info
     * is fetched again on every tap, so path reflects the card present now. A non-2xx reply, a
     * transport failure and a reply without a storage entry all show the same toast.
     */
    private void getSdCardInformation(String action) {
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            return;
        }
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty()) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_get_camera_information, Toast.LENGTH_SHORT).show();
            return;
        }
        CameraControlRetrofitService.getApi(cameraInfo.getUrl()).getDeviceInfo().enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                if (response.isSuccessful()) {
                    boolean hasSdCard = parseSdCardInformation(response.body());
                    if (hasSdCard) {
                        if (action.equals("formatSdCard")) {
                            formatSd();
                        } else if (action.equals("cloudSyncSdCard")) {
                            // Requests the opposite of the current state. The field itself is
                            // updated only in cloudSyncSd's SUCCESS branch.
                            cloudSyncSd(!isCloudSyncEnable);
                        }
                    } else {
                        Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_sd_card_not_in_camera, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_sd_card_not_in_camera, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_sd_card_not_in_camera, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the reply line by line and stops at the first line containing the key. It stores
     * everything after the line's first '=' and returns true, so "list.info[0].Name=abc" gives
     * path "abc". It returns false when no line matches or reading throws, and path then keeps its
     * old value.
     */
    private boolean parseSdCardInformation(String response) {
        String line;
        BufferedReader bufferedReader = new BufferedReader(new StringReader(response));
        try {
            while (bufferedReader.ready()) {
                // The loop ends through this break when readLine returns null at the end of the
                // text.
                if ((line = bufferedReader.readLine()) != null) {
                    // The first storage entry carries the SD card path after '='
                    if (line.contains("list.info[0].Name=")) {
                        path = line.substring(line.indexOf("=") + 1);
                        return true;
                    }
                } else break;
            }
            bufferedReader.close();
        } catch (IOException e) {
            Log.e("SettingsSdMemoryCard", "Error parseSdCardInformation", e);
        }
        return false;
    }

    /**
     * Builds the confirmation dialog. When the camera name is non-empty, the name with "?"
     * appended replaces the layout's text. The neutral button only cancels, and the positive
     * button starts the format request before closing this dialog.
     */
    private void formatSd() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.BaseDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.format_memory_card_alert_view, requireView()
                .findViewById(R.id.format_memory_card_alert_view));
        builder.setView(dialogView);
        if (cameraInfo.name != null && !cameraInfo.name.isEmpty()) {
            TextView nameTextView = dialogView.findViewById(R.id.format_sd_camera_name);
            nameTextView.setText(cameraInfo.name + "?");
        }
        builder.setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Форматировать", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendRequestToFormat();
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Needs both the parsed path and a camera URL, and does nothing at all if either is missing. A
     * separate waiting dialog is shown for the duration of the call and is dismissed on success,
     * HTTP error and failure alike, each time before the result toast.
     */
    private void sendRequestToFormat() {
        if (path != null && cameraInfo.getUrl() != null && !cameraInfo.getUrl().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.BaseDialogStyle);
            View dialogView = getLayoutInflater().inflate(R.layout.await_formatting_sd_card_alert_view, requireView()
                    .findViewById(R.id.await_formatting_sd_card_alert_view));
            builder.setView(dialogView);
            AlertDialog awaitFormattingSdDialog = builder.create();
            awaitFormattingSdDialog.show();
            CameraControlRetrofitService.getApi(cameraInfo.getUrl()).requestToFormatSD(path).enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    awaitFormattingSdDialog.dismiss();
                    if (response.isSuccessful()) {
                        Toast.makeText(SYTATORApplication.getAppContext(), "SD карта была отформатирована",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SYTATORApplication.getAppContext(), "При форматировании произошла ошибка",
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    awaitFormattingSdDialog.dismiss();
                    Toast.makeText(SYTATORApplication.getAppContext(), "При форматировании произошла ошибка",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows the progress bar and sends 1 to enable or 0 to disable. On SUCCESS the requested value
     * becomes the new state and the label is redrawn. Any other state only hides the progress bar,
     * leaving state and label as they were.
     */
    private void cloudSyncSd(boolean enableCloudSync) {
        String devcode = cameraInfo.getDevcode();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        MobileRetrofitService.OnMobileRestHandler.OnStringCallback listener =
                (RestState state, String response) -> {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    switch (state) {
                        case SUCCESS:
                            isCloudSyncEnable = enableCloudSync;
                            setCloudSyncLabel();
                            break;
                        default:
                            break;
                    }
                };
        MobileRetrofitService.getInstance().enableCloudSync(devcode, enableCloudSync ? 1 : 0, listener);
    }

    /**
     * Expects a JSON object with a "success" object holding "cloud_sync". For example
     * {"success":{"cloud_sync":"1"}} sets the state to true, and any other string sets it to
     * false. Missing keys or a non-SUCCESS state leave the state and label unchanged.
     */
    private void getCloudSyncInfo() {
        String devcode = cameraInfo.getDevcode();
        MobileRetrofitService.OnMobileRestHandler.OnStringCallback listener =
                (RestState state, String response) -> {
                    switch (state) {
                        case SUCCESS:
                            JsonParser parser = new JsonParser();
                            JsonObject answer = parser.parse(response).getAsJsonObject();
                            if (answer != null && answer.has("success")) {
                                JsonObject success = answer.get("success").getAsJsonObject();
                                if (success.has("cloud_sync")) {
                                    isCloudSyncEnable = success.get("cloud_sync").getAsString().equals("1");
                                    setCloudSyncLabel();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                };
        MobileRetrofitService.getInstance().getSyncInfo(devcode, listener);
    }

    /**
     * Returns early when the label is not bound yet. Otherwise colour and text follow
     * isCloudSyncEnable: green when enabled, red when not.
     */
    private void setCloudSyncLabel() {
        if (cloudSyncLabel == null) {
            return;
        }

        cloudSyncLabel.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(),
                isCloudSyncEnable ? R.color.green : R.color.red));
        cloudSyncLabel.setText(isCloudSyncEnable ? "Активно" : "Неактивно");
    }

    /**
     * The firmware-update container is shown or removed from layout with GONE, so it takes no
     * space while hidden.
     */
    @Override
    void showUpdateFirmwareProcess(boolean show) {
        if (show) updateFirmwareProcessContainer.setVisibility(View.VISIBLE);
        else updateFirmwareProcessContainer.setVisibility(View.GONE);
    }
}
