/*
 * Shows the camera's serial number and lets the user copy it. The camera address comes from the
 * "camera_info" parcelable in the fragment arguments. The serial is fetched on every onResume,
 * parsed from a "key=value" reply, displayed, and kept for the copy button. Demo users get a toast
 * and no request.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class SettingsCameraSerialNumberFragment extends Fragment {

    private TextView serialNoView;
    private ProgressBar progressBar;
    private Button copyBtn;

    /**
     * This is set only when arguments are present, and getCameraSerialSection calls getUrl on it
     * without a null check, so the fragment must be created with "camera_info".
     */
    private CameraInfo cameraInfo;

    /**
     * Stays null until a successful response, so copying does nothing before then.
     */
    private String serialNumber;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_camera_serial_number, container, false);
        if (getArguments() != null) {
            // It is read again on every onCreateView, for example after the view is recreated.
            this.cameraInfo = getArguments().getParcelable("camera_info");
        }

        viewInit(view);
        return view;
    }

    private void viewInit(View view) {
        progressBar = view.findViewById(R.id.serial_progress_bar);
        serialNoView = view.findViewById(R.id.serial);

        copyBtn = view.findViewById(R.id.copy_btn);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (serialNumber == null || serialNumber.isEmpty()) return;

                Context context = SYTATORApplication.getAppContext();

                // The lookup can return null, hence the guard below.
                ClipboardManager clipboard = ContextCompat.getSystemService(context, ClipboardManager.class);

                if (clipboard != null) {
                    // "camera_sn" is only the clip's label; the copied text is the serial.
                    ClipData clip = ClipData.newPlainText("camera_sn", serialNumber);
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The serial is refreshed every time the fragment resumes.
        getCameraSerialSection();
    }

    // Получить серийный номер камеры
    private void getCameraSerialSection() {
        // Without a camera URL no request is made and the spinner stays hidden.
        if (cameraInfo.getUrl() == null || cameraInfo.getUrl().isEmpty())
            return;

        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        if (MobileRetrofitService.getInstance().isDemo()) {
            // This uses the fragment's own context, unlike the application context used for the
            // clipboard.
            Toast.makeText(getContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
            copyBtn.setVisibility(View.GONE);
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            return;
        }

        CameraControlRetrofitService.getApi(cameraInfo.getUrl()).requestGetSerialNo().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    final String responseText = response.body();

                    if (responseText != null) {
                        // For example, "sn= ABC1 " gives "ABC1" after the trim. A body with no '='
                        // leaves the view untouched, and only the part after the first '=' is
                        // used.
                        String[] arr = responseText.split("=");
                        if (serialNoView != null && arr.length > 1) {
                            serialNumber = arr[1].trim();
                            serialNoView.setVisibility(View.VISIBLE);
                            serialNoView.setText(serialNumber);
                        }
                    }
                } else {
                    // On a non-2xx status the message replaces the text, while serialNumber keeps
                    // any earlier value for copying.
                    if (serialNoView != null) {
                        serialNoView.setVisibility(View.VISIBLE);
                        serialNoView.setText("Не удалось получить серийный номер камеры");
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Network failures show the same message as a non-2xx status.
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (serialNoView != null) {
                    serialNoView.setVisibility(View.VISIBLE);
                    serialNoView.setText("Не удалось получить серийный номер камеры");
                }
            }
        });
    }
}
