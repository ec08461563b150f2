/*
 * Shows a list of the Wi-Fi networks that the camera reports and asks it to join the one the user
 * taps. onCreateView reads the camera from the "camera_info" argument, binds the list, and starts
 * the scan. Tapping a row opens a password dialog, and confirming it sends the join request. Both
 * requests first pass canAskCamera, show the shared progress bar while they run, and hide it in
 * every callback.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * Lists the Wi-Fi networks the camera sees and joins the one tapped, with the password typed in a
 * dialog.
 */
public class SettingsCameraWifiFragment extends Fragment {

    /**
     * Comes from the "camera_info" argument. Both requests use its URL as the base address of the
     * camera's API.
     */
    private CameraInfo cameraInfo;
    private ProgressBar progressBar;
    /**
     * Holds only the SSID strings. A row's position is used to read its SSID back when it is
     * tapped.
     */
    private ArrayAdapter<String> networksAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_camera_wifi, container, false);
        if (getArguments() != null) {
            cameraInfo = getArguments().getParcelable("camera_info");
        }
        progressBar = view.findViewById(R.id.wifi_progress_bar);
        networksAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        ListView networksList = view.findViewById(R.id.wifi_networks_list);
        networksList.setAdapter(networksAdapter);
        networksList.setOnItemClickListener((parent, item, position, id) ->
                showPasswordDialog(networksAdapter.getItem(position)));
        // The scan runs on each onCreateView, so the list is rebuilt whenever the view is
        // recreated.
        getCameraNetworks();
        return view;
    }

    /**
     * Stops a request before it is sent when the camera has no URL or the user is a demo user,
     * showing a toast for either case. Both requests use it, so the rule is the same for scanning
     * and joining.
     */
    private boolean canAskCamera() {
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty()) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_get_camera_information, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The camera answers with "key=value" lines; every "wlanDevice[i].SSID=" line names one
     * network.
     */
    private void getCameraNetworks() {
        if (!canAskCamera()) return;
        progressBar.setVisibility(View.VISIBLE);
        CameraControlRetrofitService.getApi(cameraInfo.getUrl()).getAvailableCameraWifi().enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                // A non-2xx reply or an empty body goes through onFailure, so the user sees the
                // same toast as for a network error.
                if (!response.isSuccessful() || response.body() == null) {
                    onFailure(call, new Exception("HTTP " + response.code()));
                    return;
                }
                List<String> networks = new ArrayList<>();
                for (String line : response.body().split("\n")) {
                    // The value after the first '=' is taken, so "wlanDevice[0].SSID= Home " gives
                    // "Home". A line with no '=' gets index 0 and keeps the whole line, but the
                    // ".SSID=" check below drops it.
                    String ssid = line.substring(line.indexOf('=') + 1).trim();
                    // Lines for other keys and blank SSIDs are skipped. Duplicates are kept in
                    // reply order.
                    if (line.contains(".SSID=") && !ssid.isEmpty()) networks.add(ssid);
                }
                // Clearing first makes each reply replace the list rather than add to it.
                networksAdapter.clear();
                networksAdapter.addAll(networks);
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_get_camera_wifi_networks, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showPasswordDialog(String ssid) {
        EditText passwordField = new EditText(requireContext());
        passwordField.setHint(R.string.camera_wifi_password_hint);
        // Masks the typed characters.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(requireContext(), R.style.BaseDialogStyle)
                .setTitle(ssid)
                .setView(passwordField)
                .setNeutralButton(R.string.negative_cancel, null)
                .setPositiveButton(R.string.camera_wifi_connect_text,
                        (dialog, which) -> joinNetwork(ssid, passwordField.getText().toString()))
                .show();
    }

    private void joinNetwork(String ssid, String password) {
        if (!canAskCamera()) return;
        progressBar.setVisibility(View.VISIBLE);
        CameraControlRetrofitService.getApi(cameraInfo.getUrl()).setWiFiCamera(ssid, password).enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                // Success here means only that the camera accepted the HTTP request. The reply
                // body is not read.
                Toast.makeText(SYTATORApplication.getAppContext(), response.isSuccessful()
                        ? R.string.camera_wifi_connected : R.string.camera_wifi_connect_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.camera_wifi_connect_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
