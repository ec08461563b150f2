/*
 * Runs the Wi-Fi step of camera setup: it shows which network the phone is on, fills in a saved
 * password for that network, and checks the input before passing the step on. checkConnectedWifi
 * runs on start and on each connectivity broadcast, and the receiver for that broadcast is
 * registered only between onResume and onPause. It reads the live SSID and hands it to
 * onNetworkSelected, which is also the OnWiFiHandler callback registered with WiFiHelper. Both
 * Next buttons go through onNext, which checks the SSID, the band and the password, saves
 * preferences and sends a Bundle to the steps listener.
 */
package ru.sytator.mobile.sytator.ui.addcamera.viewholder;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.ConnectionStatementsActivity;
import ru.sytator.mobile.sytator.ui.addcamera.OnAddCameraStepsListener;
import ru.sytator.mobile.sytator.utils.adapters.OnWiFiHandler;
import ru.sytator.mobile.sytator.utils.helpers.Crypto;
import ru.sytator.mobile.sytator.utils.helpers.WiFiHelper;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/** {@link OnAddCameraStepsListener} step fragment */
public class StepWifiScreenViewHolder extends Fragment implements OnWiFiHandler {

	/**
	 * Bundle keys for the data given to onStepComplete; WIFI_PASS is also the prefix of the
	 * per-network password preference keys.
	 */
	public static final String WIFI_NAME_SSID = "wifi_name_ssId";
	public static final String WIFI_PASS = "wifi_pass";
	public static final String MANUAL_MODE = "manual_mode";
	/**
	 * Compared with the SSID after its quotes have been stripped, so it must stay without quotes.
	 */
	public static final String UNKNOWN_SSID = "<unknown ssid>";
	/**
	 * A dialog given this tag opens the system Wi-Fi settings when OK is pressed.
	 */
	public static final String OPEN_WIFI_SETTINGS = "open_wifi_settings_tag";
	/**
	 * Preference key for the SSID of the last completed step, read back in checkConnectedWifi.
	 */
	public static final String LAST_WIFI_SSID = "last_wifi_ssid";
	/**
	 * Passed as the key argument to both Crypto.encrypt in onNext and Crypto.decrypt in
	 * onNetworkSelected.
	 */
	public static final String WIFI_PASSWORD_KEY = "2516";
	/**
	 * Tells the eye icon whether to call hidePassword or showPassword next; the field starts
	 * hidden.
	 */
	private boolean isPasswordVisible = false;

	private WifiManager wifiManager;

	private ImageView showHideWiFiPassword;

	private TextView wifiNameSsIdView;
	private EditText wifiPasswordView;
	private CheckBox saveWiFiPasswordCheckBox;

	private WiFiHelper wifiHelper;
	private BroadcastReceiver changeNetworkBroadcastReceiver;
	/**
	 * Filled in onCreateView and used in onResume to register the receiver.
	 */
	private final IntentFilter changeNetworkIntentFilter = new IntentFilter();

	private final PreferencesController preferences = PreferencesController.getInstance();

    /**
     * Listener to handle step progression
     */
    private OnAddCameraStepsListener cameraStepsListener;

	private Button manualNextButton;
	private TextView manualHintText;
	/**
	 * Kept so that repeated checks can see a dialog that is still open and not stack a new one on
	 * it.
	 */
	private AlertDialog unknownSsidDialog;

	/**
	 * When the system re-creates the fragment it uses this constructor, so cameraStepsListener
	 * stays null; every call on the listener is therefore guarded.
	 */
	public StepWifiScreenViewHolder() {}

	/**
     * @param onAddCameraStepsListener {@link OnAddCameraStepsListener} to handle progression
     * @return fragment instance
     */
    public static StepWifiScreenViewHolder newInstance(Bundle arguments, OnAddCameraStepsListener onAddCameraStepsListener) {
        StepWifiScreenViewHolder stepWifiScreenViewHolder = new StepWifiScreenViewHolder(onAddCameraStepsListener);
        stepWifiScreenViewHolder.setArguments(arguments);
        return stepWifiScreenViewHolder;
    }

    /**
     * @param onAddCameraStepsListener {@link OnAddCameraStepsListener} to handle progression
     */
    private StepWifiScreenViewHolder(OnAddCameraStepsListener onAddCameraStepsListener) {
        this.cameraStepsListener = onAddCameraStepsListener;
    }

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Connectivity changes rerun checkConnectedWifi, so the SSID field follows network
		// switches made while the step is visible.
		changeNetworkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		changeNetworkBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				checkConnectedWifi();
			}
		};

		// The WifiManager is read later by checkConnectedWifi and onNext to get the live
		// connection.
		wifiManager = (WifiManager) SYTATORApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		LayoutInflater layoutInflater = LayoutInflater.from(SYTATORApplication.getAppContext());
		final View view = layoutInflater.inflate(R.layout.fragment_addcamera_wifi, container, false);

        if (cameraStepsListener != null)  {
            cameraStepsListener.setCurrentStep(AddCameraActivity.STEPS.WIFI_SCREEN);
        }

		viewInit(view);

		// Created after viewInit; tapping the SSID field opens this helper's chooser dialog, and
		// selections come back through the OnWiFiHandler methods.
		wifiHelper = new WiFiHelper(getActivity());
		wifiHelper.setListener(this);

		return view;
	}

	private void viewInit(View view) {
		TextView connectionTips = view.findViewById(R.id.wifi_router_hint);
		connectionTips.setOnClickListener(v -> startActivity(new Intent(getActivity(), ConnectionStatementsActivity.class)));

		wifiNameSsIdView = view.findViewById(R.id.wifi_name_ssId_text_view);
		wifiNameSsIdView.setOnClickListener(v -> {
			if (wifiHelper != null) {
				wifiHelper.showWifiChooseDialog();
			}
		});
		wifiPasswordView = view.findViewById(R.id.wifi_password_edit_text);
        showHideWiFiPassword = view.findViewById(R.id.image_sign_in_show_pass);

        showHideWiFiPassword.setOnClickListener(v -> {
			if (isPasswordVisible) {
				hidePassword();
			} else {
				showPassword();
			}
        });

        saveWiFiPasswordCheckBox = view.findViewById(R.id.save_pass);
        Button nextButton = view.findViewById(R.id.button_next);
		manualNextButton = view.findViewById(R.id.manualNextButton);
		manualHintText = view.findViewById(R.id.manualHintText);

		nextButton.setOnClickListener(v -> onNext(false));
		// The manual button differs only in passing true, which adds MANUAL_MODE to the result
		// Bundle.
		manualNextButton.setOnClickListener(v -> onNext(true));

		// Manual controls are made visible on every view creation.
		showManual();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs once on start because the receiver is registered only in onResume and may not
		// deliver a change before then.
		checkConnectedWifi();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The overload that takes a flag exists from API 33; RECEIVER_NOT_EXPORTED keeps other
		// apps from sending to this receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			requireActivity().registerReceiver(changeNetworkBroadcastReceiver, changeNetworkIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else requireActivity().registerReceiver(changeNetworkBroadcastReceiver, changeNetworkIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Matches the registration in onResume, so each registration is undone exactly once.
		requireActivity().unregisterReceiver(changeNetworkBroadcastReceiver);
	}

	@Override
	public void onNetworkSelected(String ssid) {
		// A null or empty SSID leaves the name, password and checkbox as they are.
		if (ssid != null && !ssid.isEmpty()) {
			wifiNameSsIdView.setText(ssid);
			// Saved passwords are keyed per network, e.g. SSID "Home" gives key "wifi_pass_Home".
			String wifiPasswordStored = preferences.getLastWifiName(WIFI_PASS + "_" + ssid);
			// An empty value means nothing was saved, so the password field and checkbox keep
			// their current state.
			if (!wifiPasswordStored.isEmpty()) {
				String decryptedPassword = Crypto.decrypt(wifiPasswordStored, WIFI_PASSWORD_KEY);
				wifiPasswordView.setText(decryptedPassword);
				saveWiFiPasswordCheckBox.setChecked(true);
			}
		}
	}

	@Override
	public void onPasswordEntered() {
	}

	/**
	 * Check Wifi connection
	 */
	private void checkConnectedWifi() {
		// WifiInfo reports a readable SSID in double quotes, e.g. "\"Home\"", which becomes Home
		// here.
		String currentSsid = wifiManager.getConnectionInfo().getSSID();
		String ssid = currentSsid.replace("\"", "");
		if (ssid.equals(UNKNOWN_SSID)) {
			// Runs on every check; a dialog still showing from an earlier check is not shown again.
			if (unknownSsidDialog == null || !unknownSsidDialog.isShowing()) {
				unknownSsidDialog = showAttentionDialog(getString(R.string.add_camera_step_wifi_screen_connect_to_your_wifi), OPEN_WIFI_SETTINGS);
			}
			// Cleared so the placeholder text never reaches the name field.
			ssid = "";
		}
		// The SSID passed on is the value stored under LAST_WIFI_SSID, with the live SSID given as
		// the second argument.
		ssid = preferences.getLastWifiName(LAST_WIFI_SSID, ssid);
		onNetworkSelected(ssid);
	}

	private void showManual() {
		manualNextButton.setVisibility(View.VISIBLE);
		manualHintText.setVisibility(View.VISIBLE);
	}

	private void onNext(boolean manual) {
		// The shown name can come from the chooser or from the stored last SSID, so it is checked
		// against the live connection.
		String ssid = wifiNameSsIdView.getText().toString();
		WifiInfo info = wifiManager.getConnectionInfo();
		// Example: the field shows "Home" but the phone is on "Office", so the user is sent to the
		// Wi-Fi settings and nothing is saved.
		if (!ssid.equals(info.getSSID().replace("\"", ""))) {
			showAttentionDialog(getString(R.string.add_camera_step_wifi_screen_connect_to_wifi, ssid), OPEN_WIFI_SETTINGS);
		} else if (!is24GHz(info.getFrequency())) {
			showAttentionDialog(getString(R.string.add_camera_step_wifi_screen_wifi_ghz_hint), "");
		} else if (wifiPasswordView != null && wifiPasswordView.getText().toString().isEmpty()) {
			showAttentionDialog(getString(R.string.add_camera_step_wifi_screen_empty_password), "");
		} else {
			Bundle data = new Bundle();
			data.putString(WIFI_NAME_SSID, ssid);
			data.putString(WIFI_PASS, wifiPasswordView.getText().toString());
			// MANUAL_MODE is added only for the manual button, so the receiver should treat a
			// missing key as automatic mode.
			if (manual) {
				data.putBoolean(MANUAL_MODE, true);
			}
			// With the box unchecked nothing is written, and a password saved earlier for this
			// SSID stays stored.
			if (saveWiFiPasswordCheckBox.isChecked()) {
				preferences.getEditor().putString(WIFI_PASS + "_" + ssid, Crypto.encrypt(wifiPasswordView.getText().toString(), WIFI_PASSWORD_KEY)).apply();
			}
			// Saved on every completed step, so checkConnectedWifi offers this network next time.
			preferences.getEditor().putString(LAST_WIFI_SSID, ssid).apply();
			if (cameraStepsListener != null) {
				cameraStepsListener.onStepComplete(AddCameraActivity.STEPS.WIFI_SCREEN, data);
			}
		}
	}

	private void showPassword() {
		isPasswordVisible = true;
		if (null != showHideWiFiPassword) {
            showHideWiFiPassword.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_eye_grey_off));
		}
		if (wifiPasswordView != null) {
			// Plain text class with no password variation, so the characters are visible.
			wifiPasswordView.setInputType(InputType.TYPE_CLASS_TEXT);
			// Moves the cursor to the end of the text after the input type changes.
			wifiPasswordView.setSelection(wifiPasswordView.getText() != null ? wifiPasswordView.getText().toString().length() : 0);
		}
	}

	private AlertDialog showAttentionDialog(String message, final String tag) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
		View dialogView = View.inflate(requireActivity(), R.layout.attention_alert_dialog_view, null);
		dialogBuilder.setCustomTitle(dialogView);
		final AlertDialog alertDialog = dialogBuilder.create();

		TextView attentionMineText = dialogView.findViewById(R.id.attention_mine_text);
		attentionMineText.setText(message);
		TextView okButton = dialogView.findViewById(R.id.ok_btn);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag must not be null; callers pass "" for dialogs that only inform and
				// close.
				if (tag.equals(OPEN_WIFI_SETTINGS)) {
					startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
				}
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
		// Returned so checkConnectedWifi can track whether this dialog is still showing.
		return alertDialog;
	}

	private void hidePassword() {
		isPasswordVisible = false;
		if (null != showHideWiFiPassword) {
            showHideWiFiPassword.setImageDrawable(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ic_eye_grey_on));
		}
		if (wifiPasswordView != null) {
			wifiPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			wifiPasswordView.setSelection(wifiPasswordView.getText() != null ? wifiPasswordView.getText().toString().length() : 0);
		}
	}

	private boolean is24GHz(int frequency) {
		// Both bounds are exclusive: 2412 passes, while 2400 and 2500 fail.
		return frequency > 2400 && frequency < 2500;
	}
}
