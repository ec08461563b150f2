package ru.sytator.mobile.sytator.ui.main.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.UserBalance;
import ru.sytator.mobile.sytator.custom.CustomDeniedPermissionListener;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.CameraAddActivityQR;
import ru.sytator.mobile.sytator.ui.addcamera.NewlyAddedCameraDetails;
import ru.sytator.mobile.sytator.ui.main.EventsManager;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.ui.main.profile.settings.SettingsAppVersionFragment;
import ru.sytator.mobile.sytator.ui.main.profile.settings.SettingsUserDataFragment;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Several handlers cast requireActivity() to MainActivity, so this fragment only works inside that
 * activity; in any other host those clicks throw ClassCastException.
 */
public class MainProfileFragment extends Fragment {

    /**
     * Taken once from the shared singleton and read only in onResume to get the stored camera
     * count.
     */
    private final PreferencesController prefController = PreferencesController.getInstance();

    /**
     * Set in viewInit and reused by the balance callback, which checks for null before writing to
     * it.
     */
    private TextView moneyBalance;
    private ProgressBar progressBar;


    /**
     * Compared with the "code" field of the JSON error body returned by the serial check; only
     * this value makes the server's own "message" text reach the dialog.
     */
    private static final int CAMERA_ALREADY_ADDED = 400;
    /**
     * No code in this fragment starts an activity with this request code; onActivityResult only
     * reacts to its result by showing a toast when it is not RESULT_OK.
     */
    public static final int REQUEST_CODE_NEW_APP_VERSION = 354222;

    /**
     * Takes no arguments, so the fragment carries no Bundle and needs none to be rebuilt.
     */
    public static MainProfileFragment newInstance() {
        return new MainProfileFragment();
    }

    /**
     * Runs again each time the user comes back from a settings screen on the back stack, so the
     * view is rebuilt, the listeners are rewired and the "Tab.Profile" event is sent again.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        setHasOptionsMenu(true);
        viewInit(view);

        MetricaManager.getInstance().sendEvent("Tab.Profile");
        return view;
    }

    /**
     * Must run before onResume, which it does because onCreateView runs first; getUserBalance
     * relies on moneyBalance and progressBar having been set here.
     */
    private void viewInit(View view) {

        TextView userDataBtn = view.findViewById(R.id.user_profile_user_data);
        userDataBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).setToolBarTitle(getString(R.string.user_data_title));
                // replace puts the settings fragment into the activity's main container, and
                // addToBackStack(null) lets Back return to this profile view; that return calls
                // onCreateView and onResume again.
                requireActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_activity_container, SettingsUserDataFragment.getInstance())
                        .addToBackStack(null)
                        .commit();

                MetricaManager.getInstance().sendEvent("Profile.UserData");
            }
        });

        TextView settingsBtn = view.findViewById(R.id.user_profile_application_data);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).setToolBarTitle(getString(R.string.app_version_title));
                requireActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_activity_container, SettingsAppVersionFragment.getInstance())
                        .addToBackStack(null)
                        .commit();
                MetricaManager.getInstance().sendEvent("Profile.AppData");
            }
        });

        // User balance data
        moneyBalance = view.findViewById(R.id.money_balance);
        progressBar = view.findViewById(R.id.balance_progress_bar);
        moneyBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Demo sessions get a short toast instead of the web page; the application context
                // lets the toast show even without the fragment's context.
                if (MobileRetrofitService.getInstance().isDemo()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
                } else {
                    // The title and link are passed under the literal keys "TITLE_KEY" and
                    // "LINK_KEY", so the compiler cannot catch a mismatch with what WebActivity
                    // reads.
                    Intent webIntent = new Intent(getActivity(), WebActivity.class);
                    webIntent.putExtra("TITLE_KEY", getString(R.string.balance_title));
                    // The balance page is opened at the API host itself, with no path added.
                    webIntent.putExtra("LINK_KEY", ClientBuildConfig.API_MOBILE_HOST);
                    startActivity(webIntent);
                    MetricaManager.getInstance().sendEvent("Profile.MoneyBalance");
                }
            }
        });

        // Add camera
        TextView addNewCam = view.findViewById(R.id.user_profile_add_new_cam);
        addNewCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same demo check as the balance line; only non-demo users reach the camera
                // choice dialog.
                if (MobileRetrofitService.getInstance().isDemo()) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_demo_user_access, Toast.LENGTH_SHORT).show();
                } else {
                    MetricaManager.getInstance().sendEvent("Profile.AddNewCameras");
                    showAddCamerasDialog();
                }
            }
        });

        // Help Page
        TextView helpBtn = view.findViewById(R.id.user_profile_help);
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Profile.Help");
                Intent webIntent = new Intent(getActivity(), WebActivity.class);
                webIntent.putExtra("TITLE_KEY", getString(R.string.profile_title_help));
                // Plain string concatenation adds no separator, so the host constant must supply
                // any slash before the path segment.
                webIntent.putExtra("LINK_KEY", ClientBuildConfig.IPGLAZ_HOST + "podderzhka");
                startActivity(webIntent);
            }
        });

        // Logout and clear all user data
        TextView logoutBtn = view.findViewById(R.id.user_profile_logout);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent first, then stored user data is removed, then logout runs;
                // both calls get the application context rather than the fragment's.
                MetricaManager.getInstance().sendEvent("Profile.RemoveUserData&Logout");
                LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                LoginActivity.logout(SYTATORApplication.getAppContext());
            }
        });
    }

    /**
     * Shows the spinner and asks the server for the balance without blocking; the callback clears
     * the spinner and then writes the result or the "empty" text. Example: a balance of "150"
     * becomes "150 " followed by the currency string.
     */
    private void getUserBalance() {
        showBalanceProgress();
        MobileRetrofitService.getInstance().getUserBalance(new MobileRetrofitService.OnMobileRestHandler.OnUserBalanceCallback() {
            @Override
            public void onUserBalanceCallback(RestState restState, UserBalance userBalance) {
                // Hidden before any branch, so the spinner goes away on success and on every
                // failure alike.
                hideBalanceProgress();
                if (restState == RestState.SUCCESS) {
                    // A missing or empty balance shows the "empty" text, the same text used for
                    // any failed request.
                    if (userBalance.getBalance() != null && !userBalance.getBalance().isEmpty()) {
                        String balance = "";
                        // requireActivity would throw if the fragment were detached when the
                        // answer arrives, so in that case the balance stays "" and the line is set
                        // to blank text.
                        if (isAdded()) {
                            balance = userBalance.getBalance() + " " +
                                    requireActivity().getString(R.string.balance_currency);
                        }
                        if (moneyBalance != null) {
                            moneyBalance.setText(balance);
                        }
                    } else {
                        if (moneyBalance != null) {
                            moneyBalance.setText(R.string.get_money_balance_empty);
                        }
                    }
                } else {
                    if (moneyBalance != null) {
                        moneyBalance.setText(R.string.get_money_balance_empty);
                    }
                }
            }
        });
    }

    /**
     * Null-checked because it may run before viewInit has set progressBar.
     */
    private void showBalanceProgress() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    private void hideBalanceProgress() {
        // GONE rather than INVISIBLE, so the spinner stops taking up layout space once the balance
        // has arrived.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    /**
     * Offers the two ways to add a camera; each button starts its next step and then closes this
     * chooser.
     */
    private void showAddCamerasDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.BaseDialogStyle);
        View view = getLayoutInflater().inflate(R.layout.add_cameras_dialog_view, requireView().findViewById(R.id.add_cameras_dialog_view));
        builder.setView(view);

        Button addImouCamButton = view.findViewById(R.id.add_camera_imou_btn);
        Button addRtspCamButton = view.findViewById(R.id.add_camera_rtsp_btn);

        // The dialog is created before the listeners are set, so both handlers can hold the final
        // reference and dismiss it.
        final AlertDialog dialog = builder.create();

        addImouCamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareAddImouCamera();
                dialog.dismiss();
                MetricaManager.getInstance().sendEvent("Profile.Click.AddImouCamera");
            }
        });

        addRtspCamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRtspCameraDialog();
                dialog.dismiss();
                MetricaManager.getInstance().sendEvent("Profile.Click.AddRtspCamera");
            }
        });

        dialog.show();
    }

    /**
     * Stops at the no-internet dialog when offline. Otherwise Dexter checks the CAMERA permission
     * and passes the result to both listeners: the first opens the scanner when the permission is
     * granted, the second comes from the custom builder with the long enable-camera message.
     */
    private void prepareAddImouCamera() {
        if (!Utils.isNetworkConnected(requireActivity())) {
            showNoInternetError();
        } else {
            PermissionListener dialogPermissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    addImouCamera();
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {}

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {}
            };

            PermissionListener feedbackViewPermissionListener =
                    CustomDeniedPermissionListener.Builder.withContext(getContext()).withMessage(getString(R.string.enable_camera_text_long)).build();

            // Dexter gets the application context, not the fragment's; the two listeners are
            // joined so that one permission check drives both.
            Dexter.withContext(SYTATORApplication.getAppContext())
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new CompositePermissionListener(dialogPermissionListener, feedbackViewPermissionListener))
                    .check();
        }
    }

    /**
     * Also requires a network connection. The dialog holds five fields, and a single shared
     * TextWatcher rebuilds the preview URL after each change to any of them.
     */
    private void addRtspCameraDialog() {
        if (!Utils.isNetworkConnected(requireActivity())) {
            showNoInternetError();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.BaseDialogStyle);
            View view = getLayoutInflater().inflate(R.layout.add_rtsp_camera_dialog_view, requireView().findViewById(R.id.add_rtsp_camera_dialog_view));
            builder.setView(view);

            final EditText ipEditText = view.findViewById(R.id.ip_cam_edit_text);
            final EditText portEditText = view.findViewById(R.id.port_cam_edit_text);
            final EditText loginEditText = view.findViewById(R.id.login_cam_edit_text);
            final EditText passEditText = view.findViewById(R.id.pass_cam_edit_text);
            final EditText streamFormatEditText = view.findViewById(R.id.stream_format_cam_edit_text);
            final TextView previewUrl = view.findViewById(R.id.preview_url);

            TextView addButton = view.findViewById(R.id.add_btn);
            TextView cancelButton = view.findViewById(R.id.cancel_btn);
            final AlertDialog dialog = builder.create();

            // One watcher serves all five fields and rereads every field each time, so it does not
            // matter which field changed and the CharSequence argument is ignored.
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String ip = ipEditText.getText().toString();
                    String port = portEditText.getText().toString();
                    String login = loginEditText.getText().toString();
                    String password = passEditText.getText().toString();
                    String streamFormat = streamFormatEditText.getText().toString();
                    String rtspLink = String.format(Locale.getDefault(), "rtsp://%s:%s@%s:%s/%s", login, password, ip, port, streamFormat);
                    previewUrl.setText(rtspLink);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            ipEditText.addTextChangedListener(textWatcher);
            portEditText.addTextChangedListener(textWatcher);
            loginEditText.addTextChangedListener(textWatcher);
            passEditText.addTextChangedListener(textWatcher);
            streamFormatEditText.addTextChangedListener(textWatcher);

            // Builds the same URL as the preview, but only when every field has text; otherwise a
            // toast appears and the dialog stays open so the user can finish.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String ip = ipEditText.getText().toString();
                    String port = portEditText.getText().toString();
                    String login = loginEditText.getText().toString();
                    String password = passEditText.getText().toString();
                    String streamFormat = streamFormatEditText.getText().toString();

                    // isEmpty does not trim, so a field that holds only spaces passes this check.
                    if (ip.isEmpty() || port.isEmpty() || login.isEmpty() || password.isEmpty() || streamFormat.isEmpty()) {
                        Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_empty_fields_text, Toast.LENGTH_SHORT).show();
                    } else {
                        String rtspLink = String.format(Locale.getDefault(), "rtsp://%s:%s@%s:%s/%s", login, password, ip, port, streamFormat);
                        addRtspCamera(rtspLink);
                        dialog.dismiss();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Uses the fragment's own startActivityForResult, so the scan result comes back to this
     * fragment's onActivityResult under REQUEST_CODE_QR_SCAN.
     */
    private void addImouCamera() {
        Intent newCamera = new Intent(requireActivity(), CameraAddActivityQR.class);
        startActivityForResult(newCamera, CameraAddActivityQR.REQUEST_CODE_QR_SCAN);
    }

    /**
     * Shows a waiting dialog first and then sends the URL. On success the same dialog switches to
     * the success texts, hides its spinner and shows its OK button; on failure it is closed and
     * the server's data string appears in an error dialog.
     */
    private void addRtspCamera(String cameraRtspConnectionString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        // Inflated with a null parent because the whole layout becomes the dialog's custom title.
        View view = View.inflate(requireActivity(), R.layout.await_alert_view, null);
        builder.setCustomTitle(view);
        final AlertDialog awaitDialog = builder.create();

        final TextView titleTv = view.findViewById(R.id.header_title);

        final TextView infoText = view.findViewById(R.id.main_text);
        // This local progressBar hides the field of the same name; it is the waiting dialog's
        // spinner, not the balance spinner.
        final ProgressBar progressBar = view.findViewById(R.id.await_progressbar);

        final TextView okBtn = view.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                awaitDialog.dismiss();
            }
        });

        awaitDialog.show();

        MobileRetrofitService.getInstance().addRtspCamera(cameraRtspConnectionString, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState restState, String data) {
                // If the fragment has been detached, the callback returns before any dialog or
                // resource work, because requireActivity in showErrorDialog would throw.
                if (!isAdded()) return;
                if (restState == RestState.SUCCESS) {
                    titleTv.setText(R.string.happened_text);
                    infoText.setText(R.string.some_success_text);
                    progressBar.setVisibility(View.GONE);
                    okBtn.setVisibility(View.VISIBLE);
                    MetricaManager.getInstance().sendEvent("Profile.AddRtspCamera.Success");
                } else {
                    awaitDialog.dismiss();
                    showErrorDialog(data);
                    MetricaManager.getInstance().sendEvent("Profile.AddRtspCamera.Error");
                }
            }
        });
    }

    /**
     * A simple dialog with only an OK button, shown by both camera flows when Utils reports no
     * network.
     */
    private void showNoInternetError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View view = View.inflate(requireActivity(), R.layout.no_internet_connect_alert_dialog, null);
        builder.setCustomTitle(view);

        final AlertDialog dialog = builder.create();

        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the text exactly as passed in; a null message leaves the error text empty, since
     * TextView treats null as empty text.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View view = View.inflate(requireActivity(), R.layout.some_error_alert_dialog, null);
        builder.setCustomTitle(view);

        TextView errorText = view.findViewById(R.id.error_text);
        errorText.setText(message);

        final AlertDialog dialog = builder.create();

        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result is ignored for every request code, so backing out of the scanner or
        // the update screen does nothing here.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (resultCode == Activity.RESULT_OK && requestCode == CameraAddActivityQR.REQUEST_CODE_QR_SCAN) {
                // The extra holds the scanned QR text, which is expected to be JSON describing the
                // camera.
                String result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_result");
                try {
                    // Gson returns null for a null string, and the following getSerialNumber call
                    // then throws; that error, like bad JSON, ends up in the catch below as a
                    // toast and a log line.
                    NewlyAddedCameraDetails newlyAddedCameraDetails = new Gson().fromJson(result,NewlyAddedCameraDetails.class);
                    // Only the serial number is sent for the check, but the raw QR JSON is passed
                    // along so it can be handed to the add-camera activity later.
                    checkIfCameraAddToCloud(newlyAddedCameraDetails.getSerialNumber(), result);
                } catch (Exception e){
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_add_qr_cam_info, Toast.LENGTH_SHORT).show();
                    Log.e("MainProfileFragment", "Error onActivityResult", e);
                }
            }
            // Any result other than RESULT_OK, for example RESULT_FIRST_USER, shows the
            // update-cancelled toast; RESULT_CANCELED never gets here because of the outer check.
            if (requestCode == REQUEST_CODE_NEW_APP_VERSION) {
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.app_update_cancel, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Asks the server about the scanned serial number. On success, a "code" of 201 opens a
     * reset-confirmation dialog first; any other code starts the add flow directly. On ERROR, the
     * body decides which message the already-added dialog shows.
     */
    private void checkIfCameraAddToCloud(String serialNumber, String cameraQrScanData){
        MobileRetrofitService.OnMobileRestHandler.OnStringCallback onStringCallback = new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState restState, String data) {
                if (!isAdded()) return;
                if (restState == RestState.SUCCESS){
                    MetricaManager.getInstance().sendEvent("AddCam.ScanQR");
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // optString gives "" when "model" is missing, so the add activity still
                        // receives a non-null model name.
                        String model = jsonObject.optString("model");
                        // Example: 1 or any positive value gives true; 0, a negative value or a
                        // missing key gives false.
                        boolean cameraHasEthernetPort = jsonObject.optInt("modelHasEthernetPort") > 0;
                        if (jsonObject.optInt("code") == 201){
                            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
                            View view = View.inflate(requireActivity(), R.layout.reset_camera_dialog_view, null);
                            builder.setCustomTitle(view);

                            // A local that is never reassigned, so the anonymous listeners can
                            // capture it and dismiss it.
                            AlertDialog dialog = builder.create();
                            TextView cancelBtn = view.findViewById(R.id.reset_cam_cancel_btn);
                            cancelBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            // Only the confirm button continues the add flow; the cancel button
                            // just closes the dialog.
                            TextView okBtn = view.findViewById(R.id.reset_cam_ok_btn);
                            okBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startAddCameraProcess(cameraQrScanData, model, cameraHasEthernetPort);
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } else {
                            startAddCameraProcess(cameraQrScanData, model, cameraHasEthernetPort);
                        }
                    } catch (JSONException e){
                        // A success body that is not JSON is only logged; the user sees nothing
                        // and the add flow does not start.
                        Log.e("MainProfileFragment", "Error checkIfCameraAddToCloud on success", e);
                    }
                } else if (restState == RestState.ERROR){
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // getInt and getString throw when the error body lacks these keys; that
                        // error, like one that is not JSON, gets the default message. A RestState
                        // other than SUCCESS or ERROR is ignored entirely.
                        if (jsonObject.getInt("code") == CAMERA_ALREADY_ADDED){
                            cameraAlreadyAddedDialog(jsonObject.getString("message"));
                        } else {
                            cameraAlreadyAddedDialog(getString(R.string.default_check_serial_cam_error));
                        }
                    } catch (JSONException e){
                        Log.e("MainProfileFragment", "Error checkIfCameraAddToCloud on error", e);
                        cameraAlreadyAddedDialog(getString(R.string.default_check_serial_cam_error));
                    }
                }
            }
        };
        MobileRetrofitService.getInstance().checkCameraSerial(serialNumber, onStringCallback);
    }

    /**
     * Passes the raw QR JSON, the model name and the Ethernet flag under literal keys. The
     * activity is started for result with REQUEST_CODE_ADD_CAMERA, a code onActivityResult takes
     * no action on.
     */
    private void startAddCameraProcess(String cameraQrScanData, String model, boolean cameraHasEthernetPort){
        Intent intent = new Intent(getActivity(), AddCameraActivity.class);
        intent.putExtra("data_start_add_new_camera", cameraQrScanData);
        intent.putExtra("camera_model_name", model);
        intent.putExtra("camera_has_ethernet", cameraHasEthernetPort);
        startActivityForResult(intent, AddCameraActivity.REQUEST_CODE_ADD_CAMERA);
    }

    /**
     * Serves both the already-added case and every generic serial-check failure; the message goes
     * into the title view of the custom layout.
     */
    private void cameraAlreadyAddedDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View view = View.inflate(requireActivity(), R.layout.camera_already_added_dialog_view, null);
        builder.setCustomTitle(view);

        TextView errorTitle = view.findViewById(R.id.already_added_title);
        errorTitle.setText(message);

        final AlertDialog dialog = builder.create();

        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the balance is fetched again after returning from the web page,
        // a settings screen or any other activity.
        getUserBalance();

        int camerasCount = prefController.getCamerasCount();

        // Only stored counts from 1 to 99 refresh the unread alerts count; 0 and counts of 100 or
        // more skip it.
        if (camerasCount > 0 && camerasCount < 100){
            EventsManager.getInstance().refreshUnreadAlertsCount();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls killAll on the shared EventsManager when the fragment itself is destroyed, not
        // merely when its view is.
        EventsManager.getInstance().killAll();
    }
}
