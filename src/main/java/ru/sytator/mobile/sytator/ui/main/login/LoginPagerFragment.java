/*
 * Runs the login screen: it signs the user in with login and password through
 * MobileRetrofitService, or re-enters with a stored LoginResponse. The stored response can be kept
 * in one of three modes: encrypted with a four-digit PIN, encrypted with a random key that
 * Goldfinger wraps behind a fingerprint, or kept as JSON ("saved"). The mode name lives in
 * PreferencesController as the auth type, and onCreateView and prepareData read it to choose which
 * path and which views to show. Every successful path ends in prepareToNavigateToCameras, which
 * checks the licence and then opens either a camera named by a push or the camera list.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import co.infinum.goldfinger.Goldfinger;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.List;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.helpers.Crypto;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class LoginPagerFragment extends Fragment {

    private RelativeLayout loginContainer;
    private LinearLayout fingerprintCheckBoxContainer;
    private LinearLayout pinCodeCheckBoxContainer;
    private LinearLayout saveLoginDataCheckBoxContainer;
    private LinearLayout pinContainer;
    private EditText loginField;
    private EditText passwordField;
    private EditText pinField;
    private TextView forgotView;
    private TextView pinCancel;
    private TextView fingerprintCheckBoxText;
    private TextView pinCodeCheckBoxText;
    private TextView saveLoginDataCheckBoxText;
    private CheckBox pinCodeCheckBox;
    private CheckBox fingerprintCheckBox;
    private CheckBox saveLoginDataCheckBox;

    private Button submitButton;

    /**
     * Holds the active stored-login mode: "" for plain login, or "pin", "finger" or "saved". It is
     * reloaded from preferences at several points, and each reset path sets it back to "" before
     * wiping user data.
     */
    private String authType;

    /**
     * Built in initFingerPrint. It wraps the random key under the key name "authDataFingerKey" in
     * encryptFingerDialog and unwraps it again in decryptFingerDialog.
     */
    private Goldfinger goldFinger;

    /**
     * Prompt texts shared by the fingerprint encrypt and decrypt calls, so both dialogs look the
     * same.
     */
    private Goldfinger.PromptParams params;

    /**
     * Mirrors the password field's state. showPassword returns true and hidePassword returns
     * false, and the touch listener stores that return value here.
     */
    private boolean isPasswordSeeable = false;

    /**
     * Set from Goldfinger.canAuthenticate in initFingerPrint and forced to false by
     * clearFingerPrintAuth. hidePinContainer shows the fingerprint option again only while this is
     * true.
     */
    private boolean isFingerExist;

    private final PreferencesController prefController = PreferencesController.getInstance();

    public LoginPagerFragment() {
    }

    /**
     * The bundle may carry "userEmail" and "userPassword", and fillFieldsIfNeed copies them into
     * the fields when both are non-empty.
     */
    public static LoginPagerFragment newInstance(Bundle bundle) {
        LoginPagerFragment fragment = new LoginPagerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The "saved" mode with data present skips prefilling and prepareData: it goes straight to the
     * token check and returns. With no data behind "saved", it falls back to a full reset and the
     * normal login setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager_login, container, false);

        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Read before the views exist, because the branch below must decide whether to re-enter at
        // once without showing the form.
        authType = prefController.getAuthType();

        //if locally stored data invalid, remove all data and goto login
        if (authType.equals("saved")) {
            String encryptedSavedAuthData = prefController.getSavedAuthData();
            if (!encryptedSavedAuthData.isEmpty()) {
                // The saved data is parsed directly as JSON here, and saveAuthDataAndGoToCameras
                // writes it with Gson.toJson.
                LoginResponse savedAuthData = new Gson().fromJson(encryptedSavedAuthData, LoginResponse.class);
                // The pin is "" and the random key is null because in "saved" mode the refresh
                // callback takes its "saved" branch, which needs neither.
                checkTokenExpired("", savedAuthData, null);
                viewInit(view);
                initFingerPrint();
                return view;
            } else {
                // "saved" was recorded but no data is behind it, so user data is wiped and the
                // screen drops to plain login.
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_try_with_login_and_pass, Toast.LENGTH_SHORT).show();
                authType = "";
                LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                hidePinContainer();
            }
        }

        viewInit(view);

        // Runs after viewInit because it needs loginField and passwordField to be bound.
        fillFieldsIfNeed();

        initFingerPrint();

        prepareData();

        return view;
    }

    private void fillFieldsIfNeed() {
        // Both strings must be non-null and non-empty, so a bundle with only an email leaves both
        // fields untouched.
        if (getArguments() != null
                && loginField != null && passwordField != null
                && getArguments().getString("userEmail") != null && getArguments().getString("userPassword") != null
                && !getArguments().getString("userEmail").isEmpty() && !getArguments().getString("userPassword").isEmpty()
        ) {
            loginField.setText(getArguments().getString("userEmail"));
            passwordField.setText(getArguments().getString("userPassword"));
        }
    }

    private void prepareData() {
        // A session the service already treats as authenticated skips the form and goes straight
        // to navigation, with no response to update the licence version from.
        if (MobileRetrofitService.getInstance().isAuth()) {
            prepareToNavigateToCameras(null);
        } else {
            String encryptedPinAuthData = prefController.getEncryptedPinAuthData();
            String encryptedFingerAuthData = prefController.getEncryptedFingerAuthData();

            // Stored PIN or fingerprint data decides which entry screen shows. "pin" shows the PIN
            // pad; "finger" opens the fingerprint prompt at once; any other type shows the login
            // form.
            if (!encryptedPinAuthData.isEmpty() || !encryptedFingerAuthData.isEmpty()) {
                if (authType.equals("pin")) {
                    showPinContainer();
                } else if (authType.equals("finger")) {
                    hidePinContainer();
                    fingerprintCheckBoxContainer.setVisibility(View.GONE);
                    // The stored value is the random key as Goldfinger encrypted it, and
                    // decryptFingerDialog needs the fingerprint to unwrap it.
                    String encryptedAuthDataRandomKey = prefController.getEncryptedFingerAuthDataRandomKey();
                    decryptFingerDialog(encryptedAuthDataRandomKey);
                } else {
                    hidePinContainer();
                }
            } else {
                // With no PIN or fingerprint data stored, the fingerprint option is hidden from
                // hidePinContainer from this point on.
                isFingerExist = false;
                hidePinContainer();
            }

            // Credentials passed back from registration or recovery replace any stored quick-login
            // mode. They fill the fields and clear the PIN, fingerprint and saved data, so the
            // next submit logs in with them.
            if (getActivity().getIntent().hasExtra("password_from_register_or_recover")
                    && getActivity().getIntent().hasExtra("phone_from_register_or_recover")) {
                loginField.setText(getActivity().getIntent().getStringExtra("phone_from_register_or_recover"));
                passwordField.setText(getActivity().getIntent().getStringExtra("password_from_register_or_recover"));
                hidePinContainer();
                authType = "";
                clearPinCodeAuth();
                clearFingerPrintAuth();
                clearSaveLoginDataAuth();
            }
        }
    }

    /**
     * Binds every view and installs all listeners. The three checkbox containers are bound here,
     * before any method that toggles their visibility runs.
     */
    private void viewInit(View view) {

        loginContainer = view.findViewById(R.id.login_container);
        pinContainer = view.findViewById(R.id.pin_container);
        loginField = view.findViewById(R.id.sign_in_login_field);
        passwordField = view.findViewById(R.id.sign_in_password_field);
        forgotView = view.findViewById(R.id.sign_in_forgot);
        submitButton = view.findViewById(R.id.sign_in_btn);
        pinCancel = view.findViewById(R.id.pin_cancel);

        pinField = view.findViewById(R.id.pin_field);
        initFingerprintCheckBoxContainer(view);
        initPinCheckBoxContainer(view);
        initSaveLoginDataContainer(view);

        // The pin field may be missing from the layout, so the mask and the Done handler are set
        // only when it is there.
        if (pinField != null) {
            pinField.setInputType(InputType.TYPE_CLASS_PHONE);
            // The mask "_ _ _ _" accepts four digits separated by spaces. That is why readers
            // strip spaces: a shown "1 2 3 4" becomes "1234", which has length 4.
            MaskImpl mask = MaskImpl.createTerminated(new UnderscoreDigitSlotsParser().parseSlots("_ _ _ _"));
            mask.setHideHardcodedHead(true);
            MaskFormatWatcher formatWatcher = new MaskFormatWatcher(mask);
            formatWatcher.installOn(pinField);

            // Done with four digits starts a PIN login, and Done with fewer shows a length error.
            // The listener returns true for every action, so the keyboard's own handling of other
            // actions is consumed.
            pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String pinCode = view.getText().toString().replace(" ", "");

                        if (pinCode.length() == 4) {
                            auth(pinCode);
                            MetricaManager.getInstance().sendEvent("Login.EnterWith.Pin");
                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_pin_length, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    return true;
                }
            });
        }

        if (pinCancel != null) {
            // Cancelling PIN entry drops the stored login entirely and returns to the login and
            // password form.
            pinCancel.setOnClickListener(pinCancelView -> {
                authType = "";
                LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                hidePinContainer();

                MetricaManager.getInstance().sendEvent("Login.PinContainer.Cancel");
            });
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops before any state change when offline, so no stored data is wiped on a
                // click that cannot reach the server.
                if (!Utils.isNetworkConnected(requireActivity())) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.no_internet_connect_text, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Captured before the wipe below, so the branches that follow still see the value
                // from before any removal.
                boolean isEncryptedPinAuthDataEmpty = prefController.getEncryptedPinAuthData().isEmpty();
                // PIN data with an empty auth type means the stored data belongs to no active
                // mode, so it is removed and the form shows.
                if (!isEncryptedPinAuthDataEmpty && authType.isEmpty()) {
                    LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                    hidePinContainer();
                }

                if (!isEncryptedPinAuthDataEmpty) {
                    // In PIN mode the typed PIN is the decryption key for the stored data and must
                    // be exactly four digits once the spaces are removed.
                    if (authType.equals("pin")) {
                        String pinCode = pinField.getText().toString().replace(" ", "");
                        if (pinCode.length() == 4) {
                            auth(pinCode);
                            MetricaManager.getInstance().sendEvent("Login.EnterWith.Pin");
                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_pin_length, Toast.LENGTH_SHORT).show();
                        }
                    } else if (!authType.equals("finger")) {
                        // In "finger" mode the button does nothing, because the fingerprint prompt
                        // drives that login. In any other mode it logs in with the typed login and
                        // password.
                        auth(null);
                    }
                } else {
                    // With no PIN data stored, the button always logs in with the typed fields
                    // (auth with a null PIN).
                    auth(null);
                }
            }
        });

        forgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onForgotClick();
            }
        });

        // Treats a tap-up on the right compound drawable as the show/hide toggle and lets every
        // other touch through to normal editing.
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int[] locationOnScreen = new int[2];
                    passwordField.getLocationOnScreen(locationOnScreen);
                    int x = locationOnScreen[0];
                    // Index 2 is the right drawable. For example, with a field width of 600 px and
                    // an icon width of 48 px, a touch at 552 px or more from the field's left
                    // screen edge toggles visibility.
                    if ((int) (event.getRawX() - x) >= passwordField.getWidth() - passwordField.getCompoundDrawables()[2].getBounds().width()) {
                        if (isPasswordSeeable) {
                            isPasswordSeeable = hidePassword(passwordField);
                        } else {
                            isPasswordSeeable = showPassword(passwordField);
                        }
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Called after viewInit because it hides fingerprintCheckBoxContainer when the device cannot
     * authenticate.
     */
    @SuppressLint("CheckResult")
    private void initFingerPrint() {

        goldFinger = new Goldfinger.Builder(requireActivity()).build();

        params = new Goldfinger.PromptParams.Builder(this)
                .title(R.string.used_touch_id)
                .negativeButtonText(R.string.negative_cancel)
                .description(R.string.for_video_view)
                .subtitle(R.string.ipglaz_authorization)
                .build();

        // Sets whether the fingerprint option can appear at all. clearFingerPrintAuth lowers it
        // later, and prepareData does too when nothing is stored.
        isFingerExist = goldFinger.canAuthenticate();

        if (!isFingerExist) {
            fingerprintCheckBoxContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the fingerprint option: a checkbox plus a text whose "%l" placeholder becomes a
     * tappable phrase that opens the hint dialog.
     */
    private void initFingerprintCheckBoxContainer(View view) {
        fingerprintCheckBoxContainer = view.findViewById(R.id.fingerprint_container);
        fingerprintCheckBox = view.findViewById(R.id.sign_in_fingerprint_check_box);
        fingerprintCheckBoxText = view.findViewById(R.id.sign_in_fingerprint_text);

        String touch_sign_in_text = requireActivity().getString(R.string.login_touch_start);
        String login_touch_clickable_text = requireActivity().getString(R.string.login_touch_clickable);
        touch_sign_in_text = touch_sign_in_text.replace("%l", login_touch_clickable_text);
        // The variable named end holds the start index of the clickable phrase. For example, "A %l
        // B" with the phrase "link" becomes "A link B", indexOf gives 2, and the span covers
        // indexes 2 to 6.
        int end = touch_sign_in_text.indexOf(login_touch_clickable_text);
        SpannableStringBuilder spannable = new SpannableStringBuilder(touch_sign_in_text);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openHintDialog();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour from the default span style but drops the underline.
                ds.setUnderlineText(false);
            }
        };
        spannable.setSpan(span, end, end + login_touch_clickable_text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        fingerprintCheckBoxText.setText(spannable);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        fingerprintCheckBoxText.setMovementMethod(LinkMovementMethod.getInstance());

        // Keeps the three mode checkboxes exclusive. Checking this one unchecks the other two, and
        // their listeners then run with false, which only sets them unchecked. setChecked with an
        // unchanged value does not fire the listener again, so the calls on the box itself do not
        // loop.
        fingerprintCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ((pinCodeCheckBox.isChecked() || saveLoginDataCheckBox.isChecked()) && isChecked) {
                    fingerprintCheckBox.setChecked(true);
                    pinCodeCheckBox.setChecked(false);
                    saveLoginDataCheckBox.setChecked(false);
                } else {
                    fingerprintCheckBox.setChecked(isChecked);
                }
                // Checking a mode removes the other modes' stored data at once, including the
                // stored auth type, before any login happens.
                if (isChecked) {
                    clearPinCodeAuth();
                    clearSaveLoginDataAuth();
                }
            }
        });
    }

    /**
     * Same layout as the fingerprint option: a "%l" phrase in the text opens the shared hint
     * dialog.
     */
    private void initPinCheckBoxContainer(View view) {
        pinCodeCheckBoxContainer = view.findViewById(R.id.pin_code_container);
        pinCodeCheckBox = view.findViewById(R.id.sign_in_pin_code_check_box);
        pinCodeCheckBoxText = view.findViewById(R.id.sign_in_pin_code_text);

        String pin_sign_in_text = requireActivity().getString(R.string.login_by_pin_code_start);
        String pin_sign_in_clickable_text = requireActivity().getString(R.string.login_by_pin_code_clickable);
        pin_sign_in_text = pin_sign_in_text.replace("%l", pin_sign_in_clickable_text);
        int end = pin_sign_in_text.indexOf(pin_sign_in_clickable_text);
        SpannableStringBuilder spannable = new SpannableStringBuilder(pin_sign_in_text);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openHintDialog();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        spannable.setSpan(span, end, end + pin_sign_in_clickable_text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pinCodeCheckBoxText.setText(spannable);
        pinCodeCheckBoxText.setMovementMethod(LinkMovementMethod.getInstance());

        // Checking PIN unchecks fingerprint and saved data and removes their stored data, matching
        // the other two listeners.
        pinCodeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ((fingerprintCheckBox.isChecked() || saveLoginDataCheckBox.isChecked()) && isChecked) {
                    pinCodeCheckBox.setChecked(true);
                    fingerprintCheckBox.setChecked(false);
                    saveLoginDataCheckBox.setChecked(false);
                } else {
                    pinCodeCheckBox.setChecked(isChecked);
                }
                if (isChecked) {
                    clearFingerPrintAuth();
                    clearSaveLoginDataAuth();
                }
            }
        });
    }

    /**
     * Here the whole text opens the saved-data help dialog, not a span inside it.
     */
    private void initSaveLoginDataContainer(View view) {
        saveLoginDataCheckBoxContainer = view.findViewById(R.id.save_login_data_container);
        saveLoginDataCheckBox = view.findViewById(R.id.save_login_data_check_box);
        saveLoginDataCheckBoxText = view.findViewById(R.id.save_login_data_text);

        saveLoginDataCheckBoxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelpSaveLoginDataDialog();
            }
        });
        // Checking "save login data" unchecks the other two modes and removes their stored PIN and
        // fingerprint data.
        saveLoginDataCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ((fingerprintCheckBox.isChecked() || pinCodeCheckBox.isChecked()) && isChecked) {
                    saveLoginDataCheckBox.setChecked(true);
                    fingerprintCheckBox.setChecked(false);
                    pinCodeCheckBox.setChecked(false);
                } else {
                    saveLoginDataCheckBox.setChecked(isChecked);
                }
                if (isChecked) {
                    clearFingerPrintAuth();
                    clearPinCodeAuth();
                }
            }
        });
    }

    /**
     * The pin is null for a typed-credentials login and four digits for a PIN login. The stored
     * PIN and fingerprint data decide the route: network login with the fields, local PIN
     * decryption, the fingerprint prompt, or a reset.
     */
    private void auth(String pin) {
        if (!Utils.isNetworkConnected(requireActivity())) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.no_internet_connect_text, Toast.LENGTH_SHORT).show();
            // Clears the typed PIN so the user re-enters it once connected.
            pinField.getText().clear();
            return;
        }

        // Stores the PIN for the session even when it is null.
        prefController.savePinForSession(pin);

        // Spaces are removed from the login but not from the password, so a password may contain
        // spaces.
        String loginText = loginField.getText().toString().replace(" ", "");
        String passwordText = passwordField.getText().toString();

        String encryptedPinAuthData = prefController.getEncryptedPinAuthData();
        String encryptedFingerAuthData = prefController.getEncryptedFingerAuthData();

        //не используются сохраненные данные, а берется логин и пароль из полей
        if (encryptedPinAuthData.isEmpty() && encryptedFingerAuthData.isEmpty()) {
            // This branch runs only when neither PIN nor fingerprint data is stored.
            if (loginText.isEmpty() || passwordText.isEmpty()) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_empty_fields_text, Toast.LENGTH_SHORT).show();
            } else {
                startProgress();
                // On SUCCESS the checkboxes choose what to store. "Save" wins; then a first-time
                // PIN choice opens setupPinCode; then PIN, fingerprint or nothing. On ERROR both
                // fields are cleared.
                MobileRetrofitService.getInstance().getAuthToken(loginText, passwordText, new MobileRetrofitService.OnMobileRestHandler.OnGetAuthTokenListener() {
                    @Override
                    public void onGetAuthTokenCallback(RestState state, LoginResponse loginResponse) {
                        if (state == RestState.SUCCESS) {
                            MetricaManager.getInstance().sendEvent("Login.Auth.GetToken.Success");
                            LoginActivity.removePushNotificationToken(SYTATORApplication.getAppContext());
                            // Re-read because the checkbox listeners may have removed the auth
                            // type since the screen opened.
                            authType = prefController.getAuthType();

                            if (saveLoginDataCheckBox.isChecked()) {
                                saveAuthDataAndGoToCameras(loginResponse);

                                MetricaManager.getInstance().sendEvent("Login.Auth.Save");
                            } else {
                                if (authType.isEmpty() && pinCodeCheckBox.isChecked()) {
                                    clearFingerPrintAuth();
                                    clearSaveLoginDataAuth();
                                    // The PIN dialog records the "pin" type and calls auth again
                                    // with the chosen PIN. That second login still finds no PIN
                                    // data stored, so it takes this network branch again. The type
                                    // is now non-empty, so it reaches onAuthDataReceived, which
                                    // encrypts with the PIN.
                                    setupPinCode();
                                } else {
                                    if (pinCodeCheckBox.isChecked()) {
                                        clearFingerPrintAuth();
                                        clearSaveLoginDataAuth();
                                        // Encrypts the fresh response with the PIN passed into
                                        // this call and stores it.
                                        onAuthDataReceived(loginResponse, pin);

                                        MetricaManager.getInstance().sendEvent("Login.Auth.Encrypt.Pin");
                                    } else if (fingerprintCheckBox.isChecked()) {
                                        // Stored PIN and saved data are removed before the prompt,
                                        // so only fingerprint data can be written by the callback.
                                        clearPinCodeAuth();
                                        clearSaveLoginDataAuth();
                                        encryptFingerDialog(loginResponse);

                                        MetricaManager.getInstance().sendEvent("Login.Auth.Encrypt.Finger");
                                    } else {
                                        clearFingerPrintAuth();
                                        clearPinCodeAuth();
                                        clearSaveLoginDataAuth();
                                        // No mode is chosen, so the token is used for this session
                                        // only and nothing is kept.
                                        MobileRetrofitService.getInstance().setAuthToken(loginResponse.accessToken);
                                        prepareToNavigateToCameras(loginResponse);

                                        MetricaManager.getInstance().sendEvent("Login.Auth.Encrypt.Without");
                                    }
                                }
                            }
                        } else if (state == RestState.ERROR) {
                            Toast.makeText(SYTATORApplication.getAppContext(), R.string.invalid_password, Toast.LENGTH_LONG).show();
                            stopProgress();
                            loginField.getText().clear();
                            passwordField.getText().clear();

                            MetricaManager.getInstance().sendEvent("Login.Auth.GetToken.Error");
                        }
                    }
                });
            }
        } else if ((authType = prefController.getAuthType()).equals("pin")) {
            // The PIN is the decryption key. This code treats an empty result as a wrong PIN, and
            // the user is asked again with the field cleared.
            String pinAuthDataDecrypted = Crypto.decrypt(encryptedPinAuthData, pin);
            if (pinAuthDataDecrypted.isEmpty()) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_wrong_pin, Toast.LENGTH_SHORT).show();
                pinField.getText().clear();
            } else {
                LoginResponse userLoginResponse = new Gson().fromJson(pinAuthDataDecrypted, LoginResponse.class);
                // The decrypted response may hold an expired token, so it passes the expiry check
                // before navigation. The PIN goes along so a refreshed response can be encrypted
                // again with it.
                checkTokenExpired(pin, userLoginResponse, null);
            }
        } else if (authType.equals("finger")) {
            // Re-opens the fingerprint prompt; login continues in its callback.
            String encryptedAuthDataRandomKey = prefController.getEncryptedFingerAuthDataRandomKey();
            decryptFingerDialog(encryptedAuthDataRandomKey);
        } else {
            // Stored data is present but the type is none of the known modes, so everything is
            // wiped and plain login is required.
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_try_with_login_and_pass, Toast.LENGTH_SHORT).show();
            authType = "";
            LoginActivity.removeUserData(SYTATORApplication.getAppContext());
            hidePinContainer();
        }
    }

    /**
     * Uses the stored tokens if they stay valid for more than 30 more minutes; otherwise it
     * refreshes and stores the new response in the current mode. The pin and the randomKey are
     * needed only to encrypt the refreshed response in "pin" or "finger" mode.
     */
    private void checkTokenExpired(String pin, LoginResponse loginResponse, String randomKey) {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();

        //токен истекает в ближайшие 30 минут - обновляем его через refreshToken
        if (now + 1800000 > ((long) loginResponse.expire * 1000)) {
            // expire is in seconds and is scaled to milliseconds, and 1800000 ms is 30 minutes.
            // For example, with expire = 1,000,000 s (1,000,000,000 ms) and now = 998,500,000 ms,
            // now + 1,800,000 = 1,000,300,000 is later than expire, so a refresh runs.
            startProgress();

            // The refresh call uses the refresh token held by the service, so it has to be set
            // first.
            MobileRetrofitService.getInstance().setRefreshToken(loginResponse.refreshToken);
            MobileRetrofitService.getInstance().refreshAuthToken(new MobileRetrofitService.OnMobileRestHandler.OnGetRefreshAuthTokenListener() {
                @Override
                public void onGetRefreshAuthTokenCallback(RestState state, LoginResponse refreshLoginResponse) {
                    if (state == RestState.SUCCESS) {
                        // Each mode stores the refreshed response its own way. For "pin", the PIN
                        // must be exactly four characters, so the empty PIN that the saved path
                        // passes is never used for encryption.
                        if (authType.equals("saved")) {
                            saveAuthDataAndGoToCameras(refreshLoginResponse);
                        } else if (authType.equals("pin") && pin != null && pin.length() == 4) {
                            onAuthDataReceived(refreshLoginResponse, pin);
                        } else if (authType.equals("finger")) {
                            // The refreshed response is encrypted with the same random key, so the
                            // random key the fingerprint wraps stays valid and no new prompt is
                            // needed.
                            String loginResponseString = new Gson().toJson(refreshLoginResponse);
                            String encryptedAuthData = Crypto.encrypt(loginResponseString, randomKey);
                            prefController.saveEncryptedFingerAuthData(encryptedAuthData);
                            MobileRetrofitService.getInstance().setAuthToken(refreshLoginResponse.accessToken);
                            prepareToNavigateToCameras(refreshLoginResponse);
                        }
                    } else if (state == RestState.ERROR) {
                        Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_log_authorisation_error, Toast.LENGTH_SHORT).show();
                        stopProgress();
                    }
                }
            });
        } else {
            // The tokens are still valid: both are loaded into the service and navigation
            // continues unchanged.
            MobileRetrofitService.getInstance().setAuthToken(loginResponse.accessToken);
            MobileRetrofitService.getInstance().setRefreshToken(loginResponse.refreshToken);
            prepareToNavigateToCameras(loginResponse);
        }
    }

    /**
     * Stores the response as the "saved" mode.
     */
    private void saveAuthDataAndGoToCameras(LoginResponse loginResponse) {
        // These clears remove the auth type, so they must come before saveAuthType("saved"), or
        // the new type would be wiped.
        clearFingerPrintAuth();
        clearPinCodeAuth();

        MobileRetrofitService.getInstance().setAuthToken(loginResponse.accessToken);
        String loginResponseString = new Gson().toJson(loginResponse);

        prefController.saveAuthType("saved");
        prefController.saveSavedAuthData(loginResponseString);

        prepareToNavigateToCameras(loginResponse);

        MetricaManager.getInstance().sendEvent("Login.EnterWith.Save");
    }

    /**
     * Runs after a successful password login with the fingerprint box checked. It makes a random
     * key, encrypts the response with it, and lets Goldfinger encrypt that key behind a
     * fingerprint.
     */
    @SuppressLint("CheckResult")
    private void encryptFingerDialog(LoginResponse loginResponse) {
        if (goldFinger != null && goldFinger.canAuthenticate()) {

            // SecureRandom fills 16 bytes, which encode to 24 Base64 characters. That string, not
            // the raw bytes, becomes the key for Crypto.encrypt and the value that Goldfinger
            // encrypts.
            SecureRandom rnd = new SecureRandom();
            byte[] randomBytes = new byte[16];
            rnd.nextBytes(randomBytes);
            String randomKey = Base64.encodeToString(randomBytes, Base64.DEFAULT);

            // The key name "authDataFingerKey" must match the one in decryptFingerDialog, or the
            // stored key could not be unwrapped.
            goldFinger.encrypt(params, "authDataFingerKey", randomKey, new Goldfinger.Callback() {
                @Override
                public void onResult(@NonNull Goldfinger.Result result) {
                    // Cancelling the prompt drops back to plain login with user data removed, and
                    // nothing is stored.
                    if (result.reason() == Goldfinger.Reason.NEGATIVE_BUTTON) {
                        authType = "";
                        LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                        hidePinContainer();
                        return;
                    }

                    if (result.reason() == Goldfinger.Reason.AUTHENTICATION_SUCCESS) {
                        // The result value is the random key as Goldfinger encrypted it. It and
                        // the encrypted response are both needed to log in again later.
                        if (result.value() != null && !result.value().isEmpty()) {
                            String loginResponseString = new Gson().toJson(loginResponse);
                            String encryptedAuthData = Crypto.encrypt(loginResponseString, randomKey);
                            String encryptedAuthDataRandomKey = result.value();
                            // The clears run before saveAuthType("finger") because each of them
                            // removes the stored auth type.
                            clearPinCodeAuth();
                            clearSaveLoginDataAuth();
                            prefController.saveAuthType("finger");
                            prefController.saveRandomKeyForSession(randomKey);
                            prefController.saveEncryptedFingerAuthData(encryptedAuthData);
                            prefController.saveEncryptedFingerAuthDataRandomKey(encryptedAuthDataRandomKey);
                            MobileRetrofitService.getInstance().setAuthToken(loginResponse.accessToken);
                            prepareToNavigateToCameras(loginResponse);
                        }
                    }
                }

                @Override
                public void onError(@NonNull Exception e) {
                    // The login itself succeeded, but fingerprint storage failed, so progress
                    // stops and the user stays on the form.
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.fingerprint_broken, Toast.LENGTH_SHORT).show();
                    stopProgress();
                }
            });
        }
    }

    @SuppressLint("CheckResult")
    private void decryptFingerDialog(String encryptedRandomKey) {
        // Does nothing without fingerprint hardware or a stored wrapped key.
        if (!goldFinger.canAuthenticate() || encryptedRandomKey.isEmpty())
            return;

        goldFinger.decrypt(params, "authDataFingerKey", encryptedRandomKey, new Goldfinger.Callback() {
            @Override
            public void onResult(@NonNull Goldfinger.Result result) {
                // Cancelling abandons fingerprint login. It unchecks the box, wipes user data and
                // shows the form.
                if (result.reason() == Goldfinger.Reason.NEGATIVE_BUTTON) {
                    authType = "";
                    fingerprintCheckBox.setChecked(false);
                    LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                    hidePinContainer();
                    return;
                }

                if (result.reason() == Goldfinger.Reason.AUTHENTICATION_SUCCESS) {
                    if (result.value() != null && !result.value().isEmpty()) {
                        // The decrypted value is the Base64 random key from encryptFingerDialog,
                        // which is used to decrypt the stored response.
                        String randomKey = result.value();
                        String encryptedAuthData = prefController.getEncryptedFingerAuthData();
                        String fingerAuthDataDecrypted = Crypto.decrypt(encryptedAuthData, randomKey);
                        LoginResponse userLoginResponse = new Gson().fromJson(fingerAuthDataDecrypted, LoginResponse.class);
                        // A response that cannot be parsed shows the read error and does not
                        // navigate.
                        if (userLoginResponse != null) {
                            // The random key goes along so a refreshed response can be encrypted
                            // again under the same key.
                            checkTokenExpired(null, userLoginResponse, randomKey);

                            MetricaManager.getInstance().sendEvent("Login.EnterWith.Finger");
                        } else {
                            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_read_fingerprint, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.fingerprint_broken, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The view null checks let this be called before viewInit without effect. It swaps the login
     * form for the PIN pad and hides the mode options.
     */
    private void showPinContainer() {
        if (loginContainer != null && pinContainer != null) {
            loginContainer.setVisibility(View.GONE);
            pinContainer.setVisibility(View.VISIBLE);
            pinCancel.setVisibility(View.VISIBLE);
            pinField.requestFocus();
            pinCodeCheckBoxContainer.setVisibility(View.GONE);
            fingerprintCheckBoxContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the login form. Unchecking the PIN box fires its listener with false, which removes
     * nothing.
     */
    private void hidePinContainer() {
        if (loginContainer != null && pinContainer != null) {
            loginContainer.setVisibility(View.VISIBLE);
            pinContainer.setVisibility(View.GONE);
            pinCancel.setVisibility(View.GONE);
            pinCodeCheckBoxContainer.setVisibility(View.VISIBLE);
            pinCodeCheckBox.setChecked(false);
            // The fingerprint option comes back only if the device supports it and no
            // clearFingerPrintAuth has run since.
            if (isFingerExist) fingerprintCheckBoxContainer.setVisibility(View.VISIBLE);
        }
    }

    private void onForgotClick() {
        Intent intent = new Intent(requireActivity(), WebActivity.class);
        intent.putExtra("TITLE_KEY", getString(R.string.lost_pass_title));
        // Opens the recovery form anchor of the mobile API host in the in-app browser.
        intent.putExtra("LINK_KEY", ClientBuildConfig.API_MOBILE_HOST + "#recoverform");
        startActivity(intent);

        MetricaManager.getInstance().sendEvent("Login.ClickPasswordRecovery");
    }

    /**
     * With a null PIN it only sets the token and navigates. With a PIN it encrypts the response
     * JSON with the PIN, and an empty ciphertext shows an error and stores nothing.
     */
    private void onAuthDataReceived(LoginResponse loginResponse, String pin) {
        if (pin == null) {
            MobileRetrofitService.getInstance().setAuthToken(loginResponse.accessToken);
            prepareToNavigateToCameras(loginResponse);
        } else {
            String loginResponseString = new Gson().toJson(loginResponse);
            String encryptedAuthData = Crypto.encrypt(loginResponseString, pin);
            if (encryptedAuthData.isEmpty()) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.incorrect_login_password, Toast.LENGTH_SHORT).show();
            } else {
                // The clears run before saveAuthType("pin") because each of them removes the
                // stored auth type.
                clearFingerPrintAuth();
                clearSaveLoginDataAuth();
                prefController.saveAuthType("pin");
                prefController.saveEncryptedPinAuthData(encryptedAuthData);
                MobileRetrofitService.getInstance().setAuthToken(loginResponse.accessToken);
                prepareToNavigateToCameras(loginResponse);
            }
        }
    }

    private void setupPinCode() {
        // Captures the fields when the dialog opens, so edits made while it is open are not
        // checked.
        final String login = this.loginField.getText().toString().replace(" ", "");
        final String password = this.passwordField.getText().toString();

        // The network login has finished, so the progress indicator stops while the user picks a
        // PIN.
        stopProgress();

        // inputRange(4, 4) makes the dialog accept only four-character input. The callback still
        // checks length and that the captured fields are non-empty.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(requireActivity(), R.style.MainDialogTheme);
        MaterialDialog pinDialog = new MaterialDialog.Builder(contextThemeWrapper)
                .title(R.string.setup_pin_title)
                .content(R.string.setup_pin_hint)
                .inputRange(4, 4)
                .cancelable(true)
                .input("_ _ _ _", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        if (login.isEmpty() || password.isEmpty()) {
                            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_empty_fields_text, Toast.LENGTH_SHORT).show();
                        } else if (input.length() == 4) {
                            // The clears run before saveAuthType("pin"), so the recorded type
                            // survives. auth then logs in again and takes the PIN branch shown in
                            // auth.
                            clearFingerPrintAuth();
                            clearSaveLoginDataAuth();
                            prefController.saveAuthType("pin");
                            auth(input.toString());
                        }
                    }
                }).inputType(InputType.TYPE_CLASS_NUMBER).build();
        // Colour 0 is fully transparent, so only the themed dialog content shows.
        pinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        pinDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch is on the result code. OK continues only for request 5434, while CANCELED
        // logs out whatever the request was.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // The licence screen returned OK, so navigation resumes where
                // prepareToNavigateToCameras paused.
                if (requestCode == 5434) {
                    checkFromPushAndGoToCameras();
                }
                break;
            case Activity.RESULT_CANCELED:
                // Leaving the licence screen without accepting clears the auth type, user data and
                // session.
                MetricaManager.getInstance().sendEvent("Login.BackFromNotConfirmLicense.RemoveUserData&Logout");
                authType = "";
                LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                LoginActivity.logout(SYTATORApplication.getAppContext());
                break;
        }
    }

    /**
     * The push token request is asynchronous, and navigation does not wait for it. A licence
     * version the user has not accepted opens the licence first (request 5434, see
     * onActivityResult). A null response keeps the version of the session the service holds.
     */
    private void prepareToNavigateToCameras(LoginResponse loginResponse) {
        getFCMToken();
        // A fresh response updates the licence version the service compares against. A null
        // response keeps the version the service already holds.
        if (loginResponse != null) MobileRetrofitService.getInstance().setLicenseVersion(loginResponse.licenseVersion);
        // Compares the licence version stored as accepted with the service's version. For example,
        // a stored "3" against the service's "4" opens the licence screen. When the fragment is
        // detached the call falls through, and checkFromPushAndGoToCameras then returns at once.
        if (isAdded() && !prefController.getLicense().equals(MobileRetrofitService.getInstance().getLicenseVersion()))
            requireActivity().startActivityForResult(new Intent(requireActivity(), LicenseActivity.class), 5434);
        else
            checkFromPushAndGoToCameras();
    }

    /**
     * Without intent extras, or with "fromRegister", it opens the camera list. Otherwise it loads
     * the cameras and tries to open the one named by the "devcode" extra.
     */
    private void checkFromPushAndGoToCameras() {
        // Async callbacks can arrive after the fragment is detached, and requireActivity would
        // then throw.
        if (!isAdded()) {
            return;
        }

        if (requireActivity().getIntent().getExtras() == null
                || requireActivity().getIntent().getExtras().containsKey("fromRegister")) {
            //navigate to cameras LIST
            navigateToCamerasList();
        } else {
            //navigate to cameras or cameras LIST
            startProgress();
            CamerasRepository.getInstance().getCameras(new CamerasRepository.OnGetCamerasListener() {
                @Override
                public void onGetCameras(List<CameraInfo> cameraInfoList) {
                    // An empty list has no camera to match the push, so it falls back to the list
                    // screen.
                    if (cameraInfoList.isEmpty()) {
                        navigateToCamerasList();
                    } else {
                        onGetCameraList(cameraInfoList);
                    }
                }

                @Override
                public void onFailed() {
                    Log.e("checkFromPush", "getCameras() error LoginPagerFragment");
                    // A failed camera load still leads to the list screen, so the user is not
                    // stuck on login.
                    navigateToCamerasList();
                }
            });
        }
    }

    /**
     * Compares each camera's devcode with the intent's "devcode" extra and opens each match. When
     * nothing matches, no navigation starts here and only the progress stops.
     */
    private void onGetCameraList(List<CameraInfo> cameraInfoArray) {
        String devcode = getActivity().getIntent().getExtras().getString("devcode");
        for (CameraInfo cameraInfo : cameraInfoArray) {
            if (cameraInfo.getDevcode().equals(devcode)) {
                goToCameraFromPush(cameraInfo);
            }
        }
        stopProgress();
    }

    private void goToCameraFromPush(CameraInfo cameraInfo) {
        Bundle extras = getActivity().getIntent().getExtras();
        // Only intents marked with "isFromPush" open the camera directly; others open the list.
        if (extras != null && extras.getBoolean("isFromPush", false)) {
            Bundle bundle = new Bundle();
            bundle.putInt("MobileRetrofitService.user_id", extras.getInt("MobileRetrofitService.user_id"));
            bundle.putString("devcode", extras.getString("devcode"));
            bundle.putParcelable("camera_info", cameraInfo);
            bundle.putBoolean("isFromPush", true);

            // When both extras are present, they are copied only if both are positive. For
            // example, startOf 0 with duration 30 copies neither. When either is missing, both are
            // set to 0.
            if (extras.get("startOf") != null && extras.get("duration") != null) {
                long startOf = extras.getLong("startOf");
                long duration = extras.getLong("duration");

                if (startOf > 0 && duration > 0) {
                    bundle.putLong("startOf", startOf);
                    bundle.putLong("duration", duration);
                }
            } else {
                bundle.putLong("startOf", 0);
                bundle.putLong("duration", 0);
            }

            // The bundle carries the user id, devcode, camera info and push flag that
            // CameraActivity receives.
            Intent intent = new Intent(requireActivity(), CameraActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

            MetricaManager.getInstance().sendEvent("Login.FromPush.NavigateToCamera");
        } else {
            navigateToCamerasList();
        }
    }

    private void navigateToCamerasList() {
        Intent mainIntent = new Intent(requireActivity(), MainActivity.class);
        startActivity(mainIntent);
    }

    /**
     * Runs on every navigation, but the server call happens only when the token differs from the
     * one stored.
     */
    private void getFCMToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // A failed Firebase request hands over to getHuaweiToken.
                if (!task.isSuccessful()) {
                    Log.e("PushNotificationToken", "FCM-token failed, trying to get Huawei-token");
                    getHuaweiToken();
                    return;
                }

                // The label "Firebase" is sent to the server and is also used in the analytics
                // event name.
                String token = task.getResult();
                sendPushNotificationTokenToServer(token, "Firebase");
                MetricaManager.getInstance().sendEvent("Login.SavePushToken.Firebase");
            }
        });
    }

    private void getHuaweiToken() {
    }

    /**
     * Skips the call when the token equals the one stored. The token is stored only after the
     * server accepts it, so a failed upload is tried again on the next login.
     */
    private void sendPushNotificationTokenToServer(String token, String label) {
        if (prefController.getPushNotificationToken() != null && prefController.getPushNotificationToken().equals(token))
            return;

        MobileRetrofitService.getInstance().editPushNotificationToken(token, label, new MobileRetrofitService.OnMobileRestHandler.OnPushTokenRegistered() {
            @Override
            public void onPushTokenRegistered(RestState state, String pushToken) {
                if (state == RestState.SUCCESS) {
                    prefController.savePushNotificationToken(token);
                    MetricaManager.getInstance().sendEvent("Login.SendPushToken." + label);
                    Log.e("PushNotificationToken", "SUCCESS set new PushNotificationToken");
                } else {
                    Log.e("PushNotificationToken", "ERROR set new PushNotificationToken");
                }
            }
        });
    }

    /**
     * Shows the password as plain text and sets the "eye off" icon. It returns true so the caller
     * can store the new state in isPasswordSeeable.
     */
    private boolean showPassword(EditText editText) {
        if (editText != null) {
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_grey_off, 0);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            // Changing the input type is followed by moving the cursor to the end of the text; a
            // null text moves it to 0.
            editText.setSelection(editText.getText() != null ? editText.getText().toString().length() : 0);
        }

        return true;
    }

    /**
     * Masks the password again, sets the "eye on" icon, and returns false for isPasswordSeeable.
     */
    private boolean hidePassword(EditText editText) {
        if (editText != null) {
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_grey_on, 0);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setSelection(editText.getText() != null ? editText.getText().toString().length() : 0);
        }

        return false;
    }

    /**
     * Each clear* method removes the shared auth type as well as its own data. Any code that
     * records a new type must therefore call saveAuthType after its clears.
     */
    private void clearPinCodeAuth() {
        prefController.removeAuthType();
        prefController.removeEncryptedPinAuthData();
        prefController.removePinForSession();
    }

    /**
     * Removes the session key, the encrypted response and the wrapped key.
     */
    private void clearFingerPrintAuth() {
        prefController.removeAuthType();
        prefController.removeRandomKeyForSession();
        prefController.removeEncryptedFingerAuthData();
        prefController.removeEncryptedFingerAuthDataRandomKey();
        // Keeps hidePinContainer from showing the fingerprint option again once its data has been
        // removed.
        isFingerExist = false;
    }

    /**
     * Removes the "saved" response along with the auth type.
     */
    private void clearSaveLoginDataAuth() {
        prefController.removeAuthType();
        prefController.removeSavedAuthData();
    }

    /**
     * Mentions fingerprint in the PIN help only when the fingerprint option is on screen.
     */
    private void openHintDialog() {
        AlertDialog.Builder builderPinHelp = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View root = View.inflate(requireActivity(), R.layout.alert_dialog_pin_help, null);
        builderPinHelp.setCustomTitle(root);

        AlertDialog alertDialogPinHelp = builderPinHelp.create();

        String fingerText = fingerprintCheckBoxContainer.getVisibility() == View.VISIBLE ? getString(R.string.or_finger) : "";
        TextView pinHelpTitle = root.findViewById(R.id.pin_help_title);
        // The extra text is passed with a leading space, so with no fingerprint the format
        // argument is a single space.
        pinHelpTitle.setText(getString(R.string.pin_help_text, " " + fingerText));

        TextView okBtn = root.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogPinHelp.dismiss();
            }
        });

        alertDialogPinHelp.show();
    }

    /**
     * Same text logic as openHintDialog, but for the saved-login-data help layout.
     */
    private void openHelpSaveLoginDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        View root = View.inflate(requireActivity(), R.layout.alert_dialog_save_login_data_help, null);
        builder.setCustomTitle(root);

        AlertDialog alertDialog = builder.create();

        String fingerText = fingerprintCheckBoxContainer.getVisibility() == View.VISIBLE ? getString(R.string.or_finger) : "";
        TextView saveLoginDataTitle = root.findViewById(R.id.save_login_data_title);
        saveLoginDataTitle.setText(getString(R.string.save_login_data_text, " " + fingerText));

        TextView okBtn = root.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shows the progress animation only when hosted by LoginActivity; in any other activity this
     * does nothing.
     */
    private void startProgress() {
        FragmentActivity activity = getActivity();
        if (activity instanceof LoginActivity) ((LoginActivity) activity).startProgressFlicker();
    }

    /**
     * Hides the animation only when hosted by LoginActivity; with any other host this does
     * nothing.
     */
    private void stopProgress() {
        FragmentActivity activity = getActivity();
        if (activity instanceof LoginActivity) ((LoginActivity) activity).stopProgressFlicker();
    }
}
