/*
 * Shows and edits the general settings of one camera: its name, time zone, video player, stream
 * mode and map location. The camera record arrives in the fragment arguments under "camera_info",
 * and viewInit builds every widget from it. Time zone, player and stream mode are read from
 * PreferencesController keyed by the camera's devcode, and each change is written back and
 * reported as an analytics event. Renaming and map placement are edit actions: demo users are
 * refused first, then hasEditPermissions decides. A rename goes through a dialog and then the
 * remote editDeviceName call, whose callback updates the label and the shared camera record.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class SettingsGeneralItemFragment extends Fragment {

    private final PreferencesController prefController = PreferencesController.getInstance();

    private CameraInfo cameraInfo;
    /**
     * Assigned each time the rename dialog is built, so it stays null until the first dialog opens
     * and then refers to the latest dialog's button.
     */
    private TextView saveBtn;
    private TextView cameraNameTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_general, container, false);
        if (getArguments() != null) {
            // The arguments must carry this parcelable, because viewInit reads cameraInfo right
            // away with no null check.
            cameraInfo = getArguments().getParcelable("camera_info");
        }
        viewInit(v);
        return v;
    }

    private void viewInit(View v) {
        cameraNameTextView = v.findViewById(R.id.camera_name_text_view);
        cameraNameTextView.setText(cameraInfo.getName());
        cameraNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The demo check comes before the permission check, so a demo user sees only the
                // demo message and never the permission toast.
                if (MobileRetrofitService.getInstance().isDemo()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
                } else {
                    if (hasEditPermissions()) {
                        changeCameraNameDialog();
                    }
                }
            }
        });

        SearchableSpinner spinner = v.findViewById(R.id.timeZone_spinner);
        // Zones are deduplicated by display name, and the first ID in getAvailableIDs order wins.
        // uniqueTimezones and timeZonesList grow together, so a spinner position indexes both
        // lists alike.
        String[] all_time_zones_id = TimeZone.getAvailableIDs();
        List<TimeZone> timeZonesList = new ArrayList<>();
        List<String> uniqueTimezones = new ArrayList<>();
        int lastTimeZone_id_index = 0;
        String user_last_time_zone = prefController.getTimeZoneIdForCamera(cameraInfo.getDevcode());
        for (String timeZone_id : all_time_zones_id) {
            TimeZone timeZone = TimeZone.getTimeZone(timeZone_id);
            if (!uniqueTimezones.contains(timeZone.getDisplayName())) {
                timeZonesList.add(timeZone);
                uniqueTimezones.add(timeZone.getDisplayName());
                // The stored ID is matched only when its zone survives deduplication. If two IDs
                // share a display name and the second is stored, nothing matches, the index stays
                // 0 and the first list entry is preselected.
                if (timeZone.getID().equals(user_last_time_zone) && !timeZonesList.isEmpty()) {
                    // The zone just added is the last element, so its position is size minus one;
                    // for example, the fifth unique zone gives index 4.
                    lastTimeZone_id_index = timeZonesList.size() - 1;
                }
            }
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(requireActivity(), R.layout.timezone_spinner_item_grey, uniqueTimezones);
        spinner.setAdapter(spinnerAdapter);
        // The selection is set before the listener is attached. Any selection event the spinner
        // delivers later for this same position is ignored by the savedPosition check.
        spinner.setSelection(lastTimeZone_id_index);
        spinner.setTitle(getString(R.string.select_time_zone));
        spinner.setPositiveButton(getString(R.string.close_text));
        // The anonymous listener can only capture an effectively final local, and
        // lastTimeZone_id_index is reassigned in the loop, so a final copy is taken.
        int finalLastTimeZone_id_index = lastTimeZone_id_index;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The position of the zone saved last, at first the stored one
            int savedPosition = finalLastTimeZone_id_index;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions map back through timeZonesList, so the saved value is a zone ID, not
                // the display name the user sees.
                String selectedTimezoneId = timeZonesList.get(position).getID();
                // Only a position other than the one saved last is saved and reported, so
                // selecting the stored zone again writes nothing.
                if(position != savedPosition){
                    savedPosition = position;
                    prefController.saveTimeZoneIdForCamera(cameraInfo.getDevcode(), selectedTimezoneId);
                    MetricaManager.getInstance().sendEvent("Cam.Settings.General.SaveTimeZone");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing when nothing selected
            }
        });

        RadioButton giraffe_player_checkbox = v.findViewById(R.id.giraffe_player_checkbox);
        RadioButton google_player_checkbox = v.findViewById(R.id.google_player_checkbox);
        // A stored value of 0 checks the giraffe button, and any other value checks the google
        // button.
        if (prefController.getPlayerForCamera(cameraInfo.getDevcode()) == 0) {
            // The button is checked before the group listener is attached at the next step, so
            // restoring the saved state writes nothing and sends no event.
            giraffe_player_checkbox.setChecked(true);
        } else {
            google_player_checkbox.setChecked(true);
        }

        RadioGroup players_radio_group = v.findViewById(R.id.players_radioGroup_container);
        players_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Each choice stores 0 or 1 to match the read above. An ID that matches neither
                // button saves nothing but still sets the feedback flags below.
                if (checkedId == R.id.giraffe_player_checkbox) {
                    prefController.savePlayerForCamera(cameraInfo.getDevcode(), 0);
                    MetricaManager.getInstance().sendEvent("Cam.Settings.General.Save_GiraffePlayer");
                } else if (checkedId == R.id.google_player_checkbox) {
                    prefController.savePlayerForCamera(cameraInfo.getDevcode(), 1);
                    MetricaManager.getInstance().sendEvent("Cam.Settings.General.Save_GooglePlayer");
                }

                // AppFeedback
                // 1. Set app feedback ready status
                // 2. Set the user "Show later" click flag
                prefController.setAppFeedbackReadyToShow(true);
                // Both feedback flags are set on every checked change, even when the user picks
                // the player that was already saved.
                prefController.setUserClickedShowLaterAppFeedback(true);
            }
        });


        RadioButton rtmp_checkbox = v.findViewById(R.id.rtmp_checkbox);
        RadioButton hls_checkbox = v.findViewById(R.id.hls_checkbox);
        // As with the player, 0 selects RTMP and any other stored value selects HLS. The buttons
        // are checked before the listener exists, so restoring them saves nothing.
        if (prefController.getVideoStreamModeForCamera(cameraInfo.getDevcode()) == 0) {
            rtmp_checkbox.setChecked(true);
        } else {
            hls_checkbox.setChecked(true);
        }

        RadioGroup rtmp_hls_stream_radioGroup_container = v.findViewById(R.id.rtmp_hls_stream_radioGroup_container);
        rtmp_hls_stream_radioGroup_container.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The codes 0 for RTMP and 1 for HLS must match the check above, or the stored
                // mode would show the wrong button when the screen is reopened.
                if (checkedId == R.id.rtmp_checkbox) {
                    prefController.saveVideoStreamModeForCamera(cameraInfo.getDevcode(), 0);
                    MetricaManager.getInstance().sendEvent("Cam.Settings.General.SaveRTMP");
                } else if (checkedId == R.id.hls_checkbox) {
                    prefController.saveVideoStreamModeForCamera(cameraInfo.getDevcode(), 1);
                    MetricaManager.getInstance().sendEvent("Cam.Settings.General.SaveHLS");
                }
            }
        });


        FrameLayout add_camera_to_map_container = v.findViewById(R.id.add_camera_to_map_container);
        add_camera_to_map_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MobileRetrofitService.getInstance().isDemo()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), getString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
                } else {
                    if (hasEditPermissions()) {
                        // The same camera record goes on under the "camera_info" key that this
                        // fragment itself reads from its arguments.
                        Intent addCameraLocationToMapActivity = new Intent(getActivity(), CameraAddLocationActivity.class);
                        addCameraLocationToMapActivity.putExtra("camera_info", cameraInfo);
                        startActivity(addCameraLocationToMapActivity);
                        MetricaManager.getInstance().sendEvent("Cam.Settings.General.AddCamOnMap");
                    }
                }

            }
        });
    }

    private void changeCameraNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View viewAlertDialog = getLayoutInflater().inflate(R.layout.rename_camera_alert_dialog, requireView().findViewById(R.id.rename_camera_alert_dialog));

        //setting layout for AlertDialog
        builder.setView(viewAlertDialog);
        AlertDialog alertDialog = builder.create();
        EditText rename_camera_field = viewAlertDialog.findViewById(R.id.rename_camera_field);
        // The field starts with the current name, so pressing save without editing hits the
        // unchanged branch and makes no network call.
        rename_camera_field.setText(cameraInfo.getName());
        TextView cancel_btn = viewAlertDialog.findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        saveBtn = viewAlertDialog.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputName = rename_camera_field.getText().toString();

                // The unchanged check runs before the empty check. The text is compared as typed
                // with no trimming, so a name made only of spaces counts as non-empty and is sent.
                if (inputName.equals(cameraInfo.getName())) {
                    alertDialog.dismiss();
                } else if (inputName.isEmpty()) {

                    // The dialog stays open after this message so the user can correct the name.
                    Toast.makeText(getContext(), getString(R.string.name_can_not_be_empty), Toast.LENGTH_SHORT).show();
                } else {
                    renameCamera(inputName);
                    // The dialog closes without waiting for the server. The outcome is shown later
                    // by a toast from renameCamera's callback.
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
    }

    private void renameCamera(String inputName) {
        // The button is disabled while the request runs and is re-enabled in the callback, whether
        // the rename succeeds or fails.
        enabledSaveBtn(false);
        MetricaManager.getInstance().sendEvent("Cam.Settings.General.ClickRenameCamera");
        MobileRetrofitService.getInstance().editDeviceName(cameraInfo.getDevcode(), inputName, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState result, String message) {
                enabledSaveBtn(true);
                if (result == RestState.SUCCESS) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.cam_rename_success, Toast.LENGTH_SHORT).show();
                    // The label and the camera record shared with the player take the new name.
                    cameraInfo.name = inputName;
                    cameraNameTextView.setText(inputName);
                    MetricaManager.getInstance().sendEvent("Cam.Settings.General.RenameCameraSuccess");
                } else {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.cam_rename_error, Toast.LENGTH_SHORT).show();
                    MetricaManager.getInstance().sendEvent("Cam.Settings.General.RenameCameraError");
                }
            }
        });
    }

    private void enabledSaveBtn(boolean enabled) {
        // The null check covers calls made before any rename dialog has assigned the button.
        if (null != saveBtn) {
            saveBtn.setEnabled(enabled);
        }

    }

    private boolean hasEditPermissions() {
        // Editing is refused only when the permissions map exists and its "dev_edit" entry equals
        // "0". A missing map or key allows the edit. On refusal the toast is shown here, so
        // callers just skip the action.
        if (cameraInfo.getPermissions() != null &&
                cameraInfo.getPermissions().get("dev_edit") != null &&
                Objects.equals(cameraInfo.getPermissions().get("dev_edit"), "0")) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.not_have_permission, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
