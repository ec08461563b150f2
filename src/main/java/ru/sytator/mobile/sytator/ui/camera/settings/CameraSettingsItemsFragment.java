/*
 * Shows the camera settings menu and sends each item to its screen. Most items replace this
 * fragment in the activity's container and add to the back stack; the rest start activities.
 * Device-level items are visible only when isImouCamera() holds for the camera. Groups and tariffs
 * need edit rights, tariffs also a camera type other than 1, and delete needs delete rights and a
 * non-demo account. The scheduler and sensitivity items read current values over the network
 * before opening, and a successful delete clears cached cameras and stored alerts, then returns to
 * MainActivity.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class CameraSettingsItemsFragment extends Fragment {

    /**
     * Taken from the "camera_info" argument; viewInit dereferences it, so the fragment needs that
     * argument.
     */
    private CameraInfo cameraInfo;
    private final PreferencesController prefController = PreferencesController.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_settings_items, container, false);
        if (getArguments() != null) {
            cameraInfo = getArguments().getParcelable("camera_info");
        }
        viewInit(view);
        return view;
    }

    private void viewInit(View view) {
        // One bundle holding the same camera is shared by every sub-fragment transaction below.
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera_info", cameraInfo);

        TextView generalItem = view.findViewById(R.id.general_item);
        generalItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replacing with addToBackStack lets back return to this menu and keeps the host
                // activity's back stack count above zero.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsGeneralItemFragment.class, bundle)
                        .addToBackStack(null)
                        .commit();
                MetricaManager.getInstance().sendEvent("Cam.Settings.General");
            }
        });
        TextView groupsItem = view.findViewById(R.id.groups_item);
        groupsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasEditPermissions shows its own toast on refusal, so nothing more is needed on
                // the false path.
                if (hasEditPermissions()) {
                    requireActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.camera_settings_fragment_container_view, SettingsGroupsItemFragment.class, bundle)
                            .addToBackStack(null)
                            .commit();
                    MetricaManager.getInstance().sendEvent("Cam.Settings.Groups");
                }
            }
        });
        TextView tariffsItem = view.findViewById(R.id.tariffs_item);
        tariffsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The && short-circuits, so without edit rights the camera type is never checked
                // and only one toast appears.
                if (hasEditPermissions() && isNotDesktopTariff()) {
                    requireActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.camera_settings_fragment_container_view, SettingsTariffsItemFragment.class, bundle)
                            .addToBackStack(null)
                            .commit();
                    MetricaManager.getInstance().sendEvent("Cam.Settings.Tariffs");
                }
            }
        });

        TextView videoSettingsItem = view.findViewById(R.id.video_settings_item);
        // This and the other isImouCamera() items are hidden for other cameras, so their click
        // handlers are reachable only for those cameras.
        videoSettingsItem.setVisibility(cameraInfo.isImouCamera() ? View.VISIBLE : View.GONE);
        videoSettingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.VideoSettings");
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsVideoSettingsFragment.class, bundle)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView wifiSettingsItem = view.findViewById(R.id.wifi_settings_item);
        wifiSettingsItem.setVisibility(cameraInfo.isImouCamera() ? View.VISIBLE : View.GONE);
        wifiSettingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.Wi-Fi");
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsCameraWifiFragment.class, bundle)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView sdMemoryCardItem = view.findViewById(R.id.sd_memory_card_item);
        sdMemoryCardItem.setVisibility(cameraInfo.isImouCamera() ? View.VISIBLE : View.GONE);
        sdMemoryCardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.MemoryCard");
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsSdMemoryCardFragment.class, bundle)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView serialNumberItem = view.findViewById(R.id.camera_serial_number_item);
        serialNumberItem.setVisibility(cameraInfo.isImouCamera() ? View.VISIBLE : View.GONE);
        serialNumberItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.Serial");
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsCameraSerialNumberFragment.class, bundle)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView firmwareVersionItem = view.findViewById(R.id.camera_firmware_version_item);
        firmwareVersionItem.setVisibility(cameraInfo.isImouCamera() ? View.VISIBLE : View.GONE);
        firmwareVersionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Cam.Settings.Software");
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.camera_settings_fragment_container_view, SettingsCameraFirmwareFragment.class, bundle)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Fetches the schedule first; a failed request shows the error text plus info, while a
        // successful one reads success.time_scheduler_alarm from the JSON and passes it with the
        // devcode, only if the fragment is still attached.
        view.findViewById(R.id.scheduler_item).setOnClickListener(v -> MobileRetrofitService.getInstance()
                .getSchedulerInfo(cameraInfo.getDevcode(), (state, info) -> {
                    if (state != RestState.SUCCESS) {
                        Toast.makeText(SYTATORApplication.getAppContext(), SYTATORApplication.getAppContext().getString(R.string.error_text) + " " + info, Toast.LENGTH_SHORT).show();
                    } else if (isAdded()) {
                        String scheduler = JsonParser.parseString(info).getAsJsonObject().getAsJsonObject("success")
                                .get("time_scheduler_alarm").getAsString();
                        startActivity(new Intent(requireActivity(), SettingsSchedulerActivity.class)
                                .putExtra("devcode", cameraInfo.getDevcode()).putExtra("scheduler", scheduler));
                    }
                }));
        View motionSensitiveItem = view.findViewById(R.id.motion_sensitive_item);
        motionSensitiveItem.setVisibility(cameraInfo.isImouCamera() ? View.VISIBLE : View.GONE);
        // Each sensitivity screen reads one config/key pair from the camera: MotionDetect/Level
        // here, AudioDetect/MinVolume below.
        motionSensitiveItem.setOnClickListener(v -> openDetectionSettings(MotionDetectionSensitiveActivity.class, "MotionDetect", "Level"));
        View soundSensitiveItem = view.findViewById(R.id.sound_sensitive_item);
        soundSensitiveItem.setVisibility(cameraInfo.isImouCamera() ? View.VISIBLE : View.GONE);
        soundSensitiveItem.setOnClickListener(v -> openDetectionSettings(SoundDetectionSensitiveActivity.class, "AudioDetect", "MinVolume"));
        View motionAreaItem = view.findViewById(R.id.motion_area_item);
        motionAreaItem.setVisibility(cameraInfo.isImouCamera() ? View.VISIBLE : View.GONE);
        // Opens directly with the camera URL and poster image, without any request.
        motionAreaItem.setOnClickListener(v -> startActivity(new Intent(requireActivity(), SettingsMotionAreaActivity.class)
                .putExtra("camera_url", cameraInfo.getUrl()).putExtra("camera_image", cameraInfo.getPosterURL())));
        // Starts the map screen with no extras.
        view.findViewById(R.id.cameras_on_map_item).setOnClickListener(v ->
                startActivity(new Intent(requireActivity(), CamerasOnMapActivity.class)));

        TextView deleteCameraItem = view.findViewById(R.id.delete_camera_item);
        deleteCameraItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete rights are checked before the demo check and the confirmation dialog
                // inside deleteCamera.
                if (hasDeletePermissions()) {
                    deleteCamera();
                }
            }
        });
    }

    /**
     * Opens a sensitivity screen with the camera's "url" and, when the camera tells it, its
     * current "sensitive_value" (the "table.<config>[0].<key>=" line).
     */
    private void openDetectionSettings(Class<?> screen, String config, String key) {
        Intent intent = new Intent(requireActivity(), screen).putExtra("url", cameraInfo.getUrl());
        // With no URL or a demo account the screen opens at once with no "sensitive_value" extra.
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty() || MobileRetrofitService.getInstance().isDemo()) {
            startActivity(intent);
            return;
        }
        // The read is asynchronous and both outcomes open the screen; a failed request simply
        // leaves the value out.
        CameraControlRetrofitService.getApi(cameraInfo.getUrl()).requestGetConfigByName(config).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Example: body "table.MotionDetect[0].Level=3" gives the extra 3; a null body is
                // matched as "", and a body without the line adds no extra.
                Matcher value = Pattern.compile("table\\." + config + "\\[0\\]\\." + key + "=(\\d+)")
                        .matcher(response.body() != null ? response.body() : "");
                if (value.find()) intent.putExtra("sensitive_value", Integer.parseInt(value.group(1)));
                // A reply arriving after the fragment is detached starts nothing.
                if (isAdded()) startActivity(intent);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (isAdded()) startActivity(intent);
            }
        });
    }

    private void deleteCamera() {
        // Demo accounts are stopped before the click event is logged and before any dialog
        // appears.
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(getContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            return;
        }

        MetricaManager.getInstance().sendEvent("Cam.Settings.ClickDelete");

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View dialogDeleteCameraView = View.inflate(requireActivity(), R.layout.before_delete_camera_alert_dialog, null);
        builder.setCustomTitle(dialogDeleteCameraView);
        AlertDialog dialog = builder.create();

        TextView deleteBtn = dialogDeleteCameraView.findViewById(R.id.delete_cam_delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete request is asynchronous; the dialog is dismissed right after it is
                // sent, not when the answer comes.
                MobileRetrofitService.getInstance().deleteDevice(cameraInfo.getDevcode(), (restState, message) -> {
                    // States other than SUCCESS and ERROR fall through the switch and do nothing.
                    switch (restState) {
                        case SUCCESS:
                            // Forces the camera list to reload, then drops every stored alert for
                            // this devcode in one transaction.
                            CamerasRepository.getInstance().resetCashTime();
                            Db.getAlertsDB()
                                    .beginTransaction()
                                    .removeAllAlertsByDevcode(cameraInfo.getDevcode())
                                    .commit();
                            // A menu left before the answer opens nothing; the camera is gone all the same.
                            if (isAdded()) requireActivity().startActivity(new Intent(requireActivity(), MainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                            MetricaManager.getInstance().sendEvent("Cam.Settings.DeleteSucces");
                            break;
                        case ERROR:
                            // The application context is used so the toast works even after this
                            // fragment has gone.
                            Toast.makeText(SYTATORApplication.getAppContext(), R.string.delete_camera_error_text, Toast.LENGTH_SHORT).show();
                            break;
                    }
                });
                dialog.dismiss();
            }
        });

        TextView cancelBtn = dialogDeleteCameraView.findViewById(R.id.delete_cam_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Refuses only when the permissions map exists and "dev_edit" is exactly "0"; a missing map, a
     * missing key or any other value allows. Example: {"dev_edit":"1"} gives true,
     * {"dev_edit":"0"} shows a toast and gives false.
     */
    private boolean hasEditPermissions() {
        if (cameraInfo.getPermissions() != null
                && cameraInfo.getPermissions().get("dev_edit") != null
                && Objects.equals(cameraInfo.getPermissions().get("dev_edit"), "0")) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.not_have_permission, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean isNotDesktopTariff() {
        // Camera type 1 is refused with the same toast used for missing rights.
        if (cameraInfo.getCamType() == 1) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.not_have_permission, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean hasDeletePermissions() {
        // Same rule as hasEditPermissions, applied to the "dev_del" key.
        if (cameraInfo.getPermissions() != null
                && cameraInfo.getPermissions().get("dev_del") != null
                && Objects.equals(cameraInfo.getPermissions().get("dev_del"), "0")) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.not_have_permission, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
